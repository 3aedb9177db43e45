/*
 * Wraps a single FirebaseRemoteConfig in a singleton and converts its raw values into the types
 * the app uses. fetch must run first (HWApplication.onCreate calls it): it assigns the Firebase
 * instance, sets a one-hour minimum fetch interval and the in-app defaults, and starts an
 * asynchronous fetch-and-activate. Getters read whatever values are active at call time, so before
 * that fetch completes they return the defaults. Each getter that reads a value uses the field set
 * by fetch, so calling one before fetch throws NullPointerException.
 */
package jp.co.obroto.hwsearch.helper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.obroto.hwsearch.R;

import org.json.JSONArray;
import org.json.JSONException;

public class HWRemoteConfig
{
    /**
     * Created eagerly when the class loads; the constructor does no work.
     */
    private static final HWRemoteConfig ourInstance = new HWRemoteConfig();

    public static HWRemoteConfig getInstance()
    {
        return ourInstance;
    }

    /**
     * Null until fetch assigns it.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    private HWRemoteConfig( )
    {}

    public void fetch( ) {

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600) // Remote Configの取得を試みる最小間隔（秒）
                .build();

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Settings and defaults are applied asynchronously, and the fetch below is not chained to
        // them.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Fetched values are activated as soon as the fetch completes, so getters may return
        // different values later in the same session.
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        task.getResult();
                    }
                });
    }

    public int getStanbyClickValue( ) {
        // The long value is narrowed by a cast, so values outside the int range wrap around.
        return (int) mFirebaseRemoteConfig.getLong("stanby_click_value");
    }

    public int getKyujinboxClickValue( ) {
        return (int) mFirebaseRemoteConfig.getLong("kyujinbox_click_value");
    }

    public int getKyujinHubOfferCountFullInGeneralTab( ) {
        return (int) mFirebaseRemoteConfig.getLong("android_kyujin_hub_offer_count_full_in_general_tab");
    }

    public int getKyujinHubOfferCountNotFullInGeneralTab( ) {
        return (int) mFirebaseRemoteConfig.getLong("android_kyujin_hub_offer_count_not_full_in_general_tab");
    }

    public boolean getRequirePlaceInSearching( ) {
        return mFirebaseRemoteConfig.getBoolean("android_require_place_in_searching");
    }

    public void debugSetRequirePlaceInSearching( boolean isRequired ) {
    }

    public boolean getUseHwJobClassLarge2( ) {
        return mFirebaseRemoteConfig.getBoolean("use_hw_job_class_large2");
    }

    public JSONArray getHwSearchResultListBody( )
    {
        String jsonString = mFirebaseRemoteConfig.getString("android_hw_search_result_list_body");

        JSONArray jsonArray;

        try {
            // Malformed or empty JSON gives an empty array instead of an exception; the two
            // getters below follow the same rule.
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    public JSONArray getGeneralSearchResultListBody( )
    {
        String jsonString = mFirebaseRemoteConfig.getString("android_general_search_result_list_body");

        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    public JSONArray getRecommendSearchResultListBody( )
    {
        String jsonString = mFirebaseRemoteConfig.getString("android_recommend_search_result_list_body");

        JSONArray jsonArray;

        try {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            jsonArray = new JSONArray();
        }

        return jsonArray;
    }

    public ArrayList<String> getKeywordRankings( )
    {
        String keywordRankingsString = mFirebaseRemoteConfig.getString("android_keyword_rankings");

        // An empty value gives an empty list; splitting "" would otherwise produce one empty
        // string.
        if ( keywordRankingsString.isEmpty() ) {
            return new ArrayList<>();
        }

        // Splits on bare commas with no trimming: "a, b" gives "a" and " b", and trailing empties
        // are dropped, so "a,b," gives two items.
        List<String> keywordsArray = Arrays.asList(keywordRankingsString.split(","));

        // Copied because Arrays.asList has a fixed size, so callers can add to or remove from the
        // returned list.
        return new ArrayList<>(keywordsArray);
    }

    public ArrayList<String> getPopularConditions( )
    {
        String popularConditionsString = mFirebaseRemoteConfig.getString("android_popular_conditions");

        if ( popularConditionsString.isEmpty() ) {
            return new ArrayList<>();
        }

        List<String> conditionsArray = Arrays.asList(popularConditionsString.split(","));

        return new ArrayList<>(conditionsArray);
    }

    public static ArrayList<String> kyujinHubTargetJobTypes( ) {
        // A fixed list that is not read from Remote Config, built anew on each call.
        return new ArrayList<String>(Arrays.asList("パート", "アルバイト", "派遣", "派遣社員", "契約社員", "契約社員など"));
    }

}
