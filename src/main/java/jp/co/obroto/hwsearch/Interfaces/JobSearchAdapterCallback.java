package jp.co.obroto.hwsearch.Interfaces;

import android.os.Bundle;

/**
 * Lets the recent search history list start a search and report its measured height.
 */
public interface JobSearchAdapterCallback {
    void showSearchResult(Bundle params);
    /**
     * Called after layout so the host can size the list to its content.
     */
    void didFinishLayoutWithContentHeight(int viewContentHeight);
}
