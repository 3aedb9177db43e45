/*
 * Declares the self-ad endpoints for fetching ad lists and reporting impressions, with query maps
 * sent as given.
 */
package jp.co.obroto.hwsearch.server;

import java.util.Map;

import jp.co.obroto.hwsearch.model.ApiResult;
import jp.co.obroto.hwsearch.model.SelfAdApiResult;
import jp.co.obroto.hwsearch.model.SelfAdImpressionsApiRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

public interface SelfAdApiService {
    @GET("v1/sa/lt")
    Call<SelfAdApiResult> fetchAdList(@QueryMap Map<String, String> params);

    /**
     * Takes the same kind of query map as fetchAdList but uses the dynamic-list path.
     */
    @GET("v1/sa/lt/dync")
    Call<SelfAdApiResult> fetchDynamicAdList(@QueryMap Map<String, String> options);

    /**
     * Reports shown ads; the reply is a generic ApiResult with no ad data.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("v1/sa/im")
    Call<ApiResult> postImpression(@Body SelfAdImpressionsApiRequest body);
}
