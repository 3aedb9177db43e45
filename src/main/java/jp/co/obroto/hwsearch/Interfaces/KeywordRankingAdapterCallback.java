package jp.co.obroto.hwsearch.Interfaces;

import android.os.Bundle;

/**
 * Lets the keyword ranking list start a search and report its measured height.
 */
public interface KeywordRankingAdapterCallback {
    void showSearchResult(Bundle params);
    /**
     * The height method has a different name from the one in JobSearchAdapterCallback, so one host
     * can implement both.
     */
    void didFinishLayoutWithContentHeightForKeywordRanking(int viewContentHeight);
}
