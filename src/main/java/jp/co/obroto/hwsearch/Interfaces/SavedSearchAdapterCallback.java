package jp.co.obroto.hwsearch.Interfaces;

import android.os.Bundle;

/**
 * Row actions the saved search adapter reports back to its host.
 */
public interface SavedSearchAdapterCallback {
    /**
     * Asks the host to reload its list after a saved condition changed.
     */
    void reloadSavedData();
    void showSearchResult(Bundle searchCondition);
}
