/*
 * Sends analytics events and one user property to Firebase Analytics through a shared instance.
 * Every method first gets the application context from HWApplication and does nothing when it is
 * null. The ad methods build a Bundle saying where a click or impression happened, and logPurchase
 * reports an ad click's charge as a purchase event in yen.
 */
package jp.co.obroto.hwsearch.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.firebase.analytics.FirebaseAnalytics;

import jp.co.obroto.hwsearch.data.AdSponsor;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SearchResultListType;
import jp.co.obroto.hwsearch.model.Query;

public class FirebaseLogging {

    private static final FirebaseLogging ourInstance = new FirebaseLogging();

    public static FirebaseLogging getInstance() {
        return ourInstance;
    }

    private FirebaseLogging() {}

    /**
     * Logs the event with no parameters. A null eventType is ignored, the same as a missing
     * context.
     */
    public void send(FirebaseEventType eventType) {
        Context context = HWApplication.getAppContext();
        if(eventType == null || context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventType.getString(), null);
    }

    /**
     * Static, unlike send, so it can be called without getInstance. The params Bundle is passed to
     * logEvent unchanged.
     */
    public static void sendWithParams(FirebaseEventType eventType, Bundle params) {
        Context context = HWApplication.getAppContext();
        if(eventType == null || context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(eventType.getString(), params);
    }

    /**
     * @brief ユーザがスタンバイの広告をクリックしたというイベントを送信
     */
    public void sendAdClickStanby(SearchResultListType resultListType) {
        Context context = HWApplication.getAppContext();
        if(context == null) {
            return;
        }
        Bundle params = new Bundle();
        // resultListType must be non-null, because its name is read without a check.
        params.putString("where_ad_click_stanby", resultListType.getName());
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseEventType.AD_CLICK_STANDBY.getString(), params);
    }

    /**
     * @brief ユーザが求人ボックスの広告をクリックしたというイベントを送信
     */
    public void sendAdClickKyujinBox(SearchResultListType resultListType) {
        Context context = HWApplication.getAppContext();
        if(context == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("where_ad_click_kyujinbox", resultListType.getName());
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseEventType.AD_CLICK_KYUJINBOX.getString(), params);
    }

    /**
     * @brief ユーザが求人Hubの広告をクリックしたというイベントを送信
     */
    public void sendAdClickKyujinHub(SearchResultListType resultListType, Query.KyujinHubSearchType searchType) {
        Context context = HWApplication.getAppContext();
        if(context == null) {
            return;
        }
        Bundle params = new Bundle();
        // Maps the list type to a tab value: HELLOWORK becomes hw, RECOMMENDATION becomes
        // recommendation and OTHERS becomes general. Any other type sends the event without a tab.
        // A null type throws, because switching on a null enum raises NullPointerException.
        switch (resultListType) {
            case HELLOWORK:  params.putString("tab", "hw");             break;
            case RECOMMENDATION: params.putString("tab", "recommendation"); break;
            case OTHERS:     params.putString("tab", "general");        break;
            default:                                                    break;
        }
        params.putString("kyujin_hub_search_type", searchType.getValue());
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseEventType.AD_CLICK_KYUJIN_HUB.getString(), params);
    }

    /**
     * @brief 求人ボックスの広告の表示回数をカウント
     *
     */
    public void sendAdImpressionKyujinBox() {
        Context context = HWApplication.getAppContext();
        if(context == null) {
            return;
        }
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseEventType.AD_IMPRESSION_PARTNER_KYUJINBOX.getString(), null);
    }

    /**
     * @brief 求人Hubの広告の表示回数をカウント
     */
    public void sendAdImpressionKyujinHub(SearchResultListType resultListType, Query.KyujinHubSearchType searchType) {
        Context context = HWApplication.getAppContext();
        if(context == null) {
            return;
        }
        Bundle params = new Bundle();
        // Same tab mapping as sendAdClickKyujinHub, so both need the same change when list types
        // are added.
        switch (resultListType) {
            case HELLOWORK:  params.putString("tab", "hw");             break;
            case RECOMMENDATION: params.putString("tab", "recommendation"); break;
            case OTHERS:     params.putString("tab", "general");        break;
            default:                                                    break;
        }
        params.putString("kyujin_hub_search_type", searchType.getValue());
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseEventType.AD_IMPRESSION_PARTNER_KYUJIN_HUB.getString(), params);
    }

    public void setUserPropertyForProfileStatus(boolean status) {
        Context context = HWApplication.getAppContext();
        if (context == null) return;
        // Firebase user properties take string values, so the boolean is sent as the text true or
        // false.
        String valueString = status ? "true" : "false";
        FirebaseAnalytics.getInstance(context)
                .setUserProperty("profile_status", valueString);
    }

    /**
    * @brief 求人広告クリック時クリック課金額更新イベントを送信
    *
    * 外部求人広告クリック時、当該求人広告のクリック課金額をイベントパラメータとして送信する。
    */
    public void logPurchase(AdSponsor adSponsor) {
        Context context = HWApplication.getAppContext();
        if(context == null) {
            return;
        }
        // adSponsor must be non-null. A click value of 0 returns early, so clicks without a charge
        // log nothing.
        int val = adSponsor.getClickValue();
        // 課金額0の場合送信しない
        if (val == 0) return;
        // 商品情報作成
        Bundle product1 = new Bundle();
        product1.putString(FirebaseAnalytics.Param.ITEM_NAME, adSponsor.getName());
        product1.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "ad_click");
        // パラメータ作成
        Bundle params = new Bundle();
        params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[] { product1 });
        params.putString(FirebaseAnalytics.Param.AFFILIATION, adSponsor.getAffiliation());
        // The int value goes in as a double, so 30 becomes 30.0, and it is paired with the JPY
        // currency below.
        params.putDouble(FirebaseAnalytics.Param.VALUE, val);
        params.putString(FirebaseAnalytics.Param.CURRENCY, "JPY");
        // Uses Firebase's standard purchase event rather than a FirebaseEventType, with the
        // sponsor as the only item.
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.PURCHASE, params);
    }
}
