/*
 * Holds one process-wide `SelfAdManager` that caches the self-ad list fetched from the server and
 * hands out random ads from it. `getAdJson` starts an asynchronous fetch, and its callback stores
 * the result. `getAd` picks from the stored result, so it returns null until a fetch has
 * succeeded. `sendAdImpressionToServer` posts an impression with the current user's id and the
 * ad's id and ignores the response.
 */
package jp.co.obroto.hwsearch.helper;

import android.content.Context;

import java.util.Map;
import java.util.Random;

import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.model.Query;
import jp.co.obroto.hwsearch.model.SelfAd;
import jp.co.obroto.hwsearch.model.SelfAdApiResult;
import jp.co.obroto.hwsearch.model.SelfAdImpressionsApiRequest;
import jp.co.obroto.hwsearch.server.ApiCallback;
import jp.co.obroto.hwsearch.server.ApiCallbackInterface;
import jp.co.obroto.hwsearch.server.Apis;

public class SelfAdManager {

    /**
     * SINGLETON
     */
    private static SelfAdManager instance =  new SelfAdManager();
    /**
     * Replaced only by a non-null fetch result, so a failed fetch keeps the previous list.
     */
    public SelfAdApiResult selfAdApiResult;

    private String mAppId = "";
    /**
     * Keeps the callback referenced until the response arrives; the callback clears it itself.
     */
    private ApiCallbackInterface<SelfAdApiResult> getApiDelegate;

    private SelfAdManager() {
    }

    public static SelfAdManager getInstance(){
        return instance;
    }

    public void setAppId(Context context) {
        this.mAppId = context.getPackageName();
    }
    public String getAppId() { return this.mAppId; }

    public void getAdJson() {
        Map<String, String> params = Query.getSelfAdParams();

        getApiDelegate = (TaskResult taskResult, SelfAdApiResult model) -> {
            if (model != null) {
                selfAdApiResult = model;
            }

            //レシーバーからコールバックされたものを消す
            SelfAdManager.this.getApiDelegate = null;
        };

        // Enqueued asynchronously, so `selfAdApiResult` is not yet updated when this method
        // returns.
        Apis.selfAdService().fetchAdList(params).enqueue(new ApiCallback<>(getApiDelegate));
    }
    public SelfAd getAd() {
        // The size check is required, because `Random.nextInt` throws on a bound of 0.
        if(selfAdApiResult != null && selfAdApiResult.getSelfAds() != null && selfAdApiResult.getSelfAds().size() > 0) {
            Random rand = new Random();
            int selfAdsSize = selfAdApiResult.getSelfAds().size();
            int randomIndex = rand.nextInt(selfAdsSize);
            return selfAdApiResult.getSelfAds().get(randomIndex);
        } else {
            return null;
        }
    }

    public void sendAdImpressionToServer(SelfAd selfAd) {

            // `selfAd` must be non-null because its `getAdId()` is called; the empty callback
            // discards the result.
            Apis.selfAdService()
                    .postImpression(new SelfAdImpressionsApiRequest("YOUR_SELF_AD_API_KEY","jp.co.obroto.hwsearch",
                            HwAuthManager.getInstance().uid(), selfAd.getAdId())).enqueue(new ApiCallback<>((taskResult, adTokenApiResult) -> { }));
    }
}
