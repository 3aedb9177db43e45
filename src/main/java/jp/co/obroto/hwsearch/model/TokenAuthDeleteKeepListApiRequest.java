package jp.co.obroto.hwsearch.model;

/**
 * Request body for deleting one keep list; the job is identified by its URL only.
 */
public class TokenAuthDeleteKeepListApiRequest {

    public String url;

    /**
     * The URL has to equal the one the create request sent, because it is the only thing that
     * identifies the keep list.
     */
    public TokenAuthDeleteKeepListApiRequest(String url) {
        this.url = url;
    }
}
