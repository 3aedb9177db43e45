/*
 * Declares the main backend's Retrofit endpoints, grouped by how they authenticate. Calls in the
 * first two groups carry the HW-AUTHENTICATION-TOKEN and HW-APP-ID headers. Search, count and
 * lookup calls carry no auth headers. The last group authenticates with the app id alone or with
 * an access key. Every method returns an unstarted Call that the caller runs, for example with
 * enqueue and an ApiCallback.
 */
package jp.co.obroto.hwsearch.server;

import java.util.ArrayList;
import java.util.Map;

import jp.co.obroto.hwsearch.model.AppApiResult;
import jp.co.obroto.hwsearch.model.JobCount;
import jp.co.obroto.hwsearch.model.JobOfferApiResult;
import jp.co.obroto.hwsearch.model.KyujinBoxAdApiResult;
import jp.co.obroto.hwsearch.model.PlaceApiResult;
import jp.co.obroto.hwsearch.model.Profile;
import jp.co.obroto.hwsearch.model.PwAuthApiResult;
import jp.co.obroto.hwsearch.model.PwAuthLogInApiRequest;
import jp.co.obroto.hwsearch.model.PwAuthSignUpApiRequest;
import jp.co.obroto.hwsearch.model.PwInitApiRequest;
import jp.co.obroto.hwsearch.model.PwInitApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthCreateKeepListApiRequest;
import jp.co.obroto.hwsearch.model.TokenAuthDeleteKeepListApiRequest;
import jp.co.obroto.hwsearch.model.TokenAuthKeepListsApiResult;
import jp.co.obroto.hwsearch.model.TokenAuthLogInApiRequest;
import jp.co.obroto.hwsearch.model.TokenAuthNotificationOpenedApiRequest;
import jp.co.obroto.hwsearch.model.TokenAuthSearchParamsApiRequest;
import jp.co.obroto.hwsearch.model.TokenAuthUserPushKeyApiRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface HwApiService {

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v2/users/pf")
    Call<TokenAuthApiResult> saveUserProfile(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId,
            @Body Profile body
    );

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v2/notifications/search_params")
    Call<TokenAuthApiResult> saveSearchParams(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId,
            @Body TokenAuthSearchParamsApiRequest body
    );

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v2/notifications/opened")
    Call<TokenAuthApiResult> markNotificationAsOpened(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId,
            @Body TokenAuthNotificationOpenedApiRequest body
    );

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v2/users/lwt")
    Call<TokenAuthApiResult> tokenLogIn(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId,
            @Body TokenAuthLogInApiRequest body
    );

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v2/users/pnk")
    Call<TokenAuthApiResult> updateUserPushKey(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId,
            @Body TokenAuthUserPushKeyApiRequest body
    );

    /////////////////////////////

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v2/keep-lists")
    Call<TokenAuthApiResult> createKeepList(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId,
            @Body TokenAuthCreateKeepListApiRequest body
    );

    /**
     * Shares its path with fetchAllKeepLists; only the query parameters differ, and a null url is
     * omitted from the query string.
     */
    @GET("v2/keep-lists")
    Call<TokenAuthKeepListsApiResult> fetchKeepLists(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId,
            @Query("url") String url
    );

    /**
     * The page parameter is an int, so it is always sent, even as 0.
     */
    @GET("v2/keep-lists")
    Call<TokenAuthKeepListsApiResult> fetchAllKeepLists(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId,
            @Query("source") String source,
            @Query("page") int page
    );

    @HTTP(method = "DELETE", path = "v2/keep-lists", hasBody = true)
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<TokenAuthApiResult> deleteKeepList(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId,
            @Body TokenAuthDeleteKeepListApiRequest body
    );

    /**
     * Sends no body, so the JSON Content-Type header describes no content.
     */
    @DELETE("v2/keep-lists")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<TokenAuthApiResult> deleteAllKeepLists(
            @Header("HW-AUTHENTICATION-TOKEN") String token,
            @Header("HW-APP-ID") String appId
    );

    /////////////////////////////

    @GET("v1/offers")
    Call<JobOfferApiResult> searchOffers(@QueryMap Map<String, String> options);

    /**
     * The reply is a bare JSON array and is parsed straight into a list of JobCount.
     */
    @GET("v1/offers/count")
    Call<ArrayList<JobCount>> searchOfferCount(@QueryMap Map<String, String> options);

    /**
     * The User-Agent is passed per call and replaces OkHttp's default agent for this request.
     */
    @GET("v1/po/kb")
    Call<KyujinBoxAdApiResult> searchKyujinBoxAds(@Header("User-Agent") String userAgent, @QueryMap Map<String, String> options);

    @GET("v1/apps")
    Call<AppApiResult> fetchAppInfo(@Query("app_id") String appId);

    /**
     * The place string goes as a single query value; the page number is always included.
     */
    @GET("v1/places")
    Call<PlaceApiResult> fetchPlaces(@Query("place") String places, @Query("page") int page);

    /////////////////////////////

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v2/users/sp")
    Call<PwAuthApiResult> signUp(
            @Header("HW-APP-ID") String appId,
            @Body PwAuthSignUpApiRequest body
    );

    /**
     * Authenticates with a password body rather than a token, so no HW-AUTHENTICATION-TOKEN header
     * is sent.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v2/users/lip")
    Call<PwAuthApiResult> pwLogIn(
            @Header("HW-APP-ID") String appId,
            @Body PwAuthLogInApiRequest body
    );

    /**
     * Uses HW-ACCESS-KEY in place of the authentication token used by the other v2 user calls.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v2/users/ipw")
    Call<PwInitApiResult> initUserPw(
            @Header("HW-ACCESS-KEY") String accessKey,
            @Header("HW-APP-ID") String appId,
            @Body PwInitApiRequest body
    );
}
