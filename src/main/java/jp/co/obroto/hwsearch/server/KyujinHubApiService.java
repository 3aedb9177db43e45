/*
 * Declares a single search endpoint, which is resolved against the base URL built in Apis.
 */
package jp.co.obroto.hwsearch.server;

import java.util.List;
import java.util.Map;

import jp.co.obroto.hwsearch.model.KyujinHubApiResult;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface KyujinHubApiService {
    /**
     * Each id in the list becomes its own employment_type_ids[] pair; for example, [1, 2] yields
     * employment_type_ids[]=1&employment_type_ids[]=2.
     */
    @GET("offers/search")
    Call<KyujinHubApiResult> search(
            @QueryMap Map<String, String> options,
            @Query("employment_type_ids[]") List<Integer> employmentTypeIds,
            @Header("Glit-Ads-Api-Version") String version,
            @Header("Glit-Ads-Api-Key") String apiKey
    );
}
