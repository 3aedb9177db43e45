package jp.co.obroto.hwsearch.Interfaces;

import android.content.Intent;

/**
 * Implemented by the activity hosting a result list: opens a job and sends analytics events.
 */
public interface SearchResultListener {
    /**
     * Opening goes through the host, so the activity, not the list, starts the intent.
     */
    void showJobDetail(Intent intent);
    void sendGoogleAnalyticsEvent(String category, String action, String label);
}
