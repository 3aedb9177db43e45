package jp.co.obroto.hwsearch.Interfaces;

import jp.co.obroto.hwsearch.model.JobOfferApiResult;
import jp.co.obroto.hwsearch.model.KyujinBoxAdApiResult;
import jp.co.obroto.hwsearch.model.KyujinHubApiResult;
import jp.co.obroto.hwsearch.model.SelfAdApiResult;
import jp.co.obroto.hwsearch.model.StandbyApiResult;

/**
 * Receives one page of results from JobLoaderService; a source the loader type did not start is
 * null.
 */
public interface JobLoaderServiceCallback {
    /**
     * Kyujin Hub is searched once for each Query.KyujinHubSearchType, so its FULL and NOT_FULL
     * pages arrive separately. Any of these arguments may be null.
     */
    void showLoaderResults(JobOfferApiResult jobOfferResult,
                           StandbyApiResult standbyResult,
                           KyujinBoxAdApiResult kyujinBoxAdResult,
                           SelfAdApiResult selfAdResult,
                           KyujinHubApiResult kyujinHubResultForFull,
                           KyujinHubApiResult kyujinHubResultForNotFull);
}
