package jp.co.obroto.hwsearch.Interfaces;

/**
 * Starts the search again after a network error row was tapped.
 */
public interface SearchRetryListener {
    /**
     * Called from the network error row to run the search again.
     */
    void retry();
}
