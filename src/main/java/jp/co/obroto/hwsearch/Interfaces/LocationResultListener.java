package jp.co.obroto.hwsearch.Interfaces;

/**
 * Receives the progress and the address found by HWLocationManager.getLocation.
 */
public interface LocationResultListener {
    /**
     * show tells the listener whether to display a progress indicator.
     */
    void onProgress(boolean show);
    void onAddressResult(String address);
}
