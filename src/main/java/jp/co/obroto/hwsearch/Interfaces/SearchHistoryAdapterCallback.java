package jp.co.obroto.hwsearch.Interfaces;

/**
 * Row actions the search history adapter reports back to its host, by row index.
 */
public interface SearchHistoryAdapterCallback {
    /**
     * Rows are passed as indexes, so the host must keep the same list order as the adapter.
     */
    void didTapHistory(int row);
    void deleteHistory(int row);
}
