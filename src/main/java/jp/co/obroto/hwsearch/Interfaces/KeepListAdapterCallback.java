package jp.co.obroto.hwsearch.Interfaces;

import jp.co.obroto.hwsearch.model.FavoriteJob;

/**
 * Row actions the keep list adapter reports back to its host.
 */
public interface KeepListAdapterCallback {
    void showSearchResult(FavoriteJob favoriteJob);
    /**
     * The adapter only reports the tapped job; deleting it is left to the host.
     */
    void didTapDelete(FavoriteJob favoriteJob);
}
