package jp.co.obroto.hwsearch.model;

import android.os.Bundle;

import java.util.Map;

/**
 * Request body carrying a search's offer parameters, the same ones the count API takes, so the
 * server can notify the user of new offers for them.
 */
public class TokenAuthSearchParamsApiRequest {

    public Map<String, String> params;

    public TokenAuthSearchParamsApiRequest(Bundle query) {
        // Only the query is given, and the other arguments are null or 0. The map therefore holds
        // what getJobOfferParams takes from the query alone.
        this.params = Query.getJobOfferParams(query, null, null, 0, 0, null);
    }
}
