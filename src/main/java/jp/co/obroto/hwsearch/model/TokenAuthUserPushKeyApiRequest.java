package jp.co.obroto.hwsearch.model;

/**
 * Request body for the push key update; it sends only the key.
 */
public class TokenAuthUserPushKeyApiRequest {

    public String pushNotificationKey;

    /**
     * The key is sent under the name pushNotificationKey, the same name the login request uses.
     */
    public TokenAuthUserPushKeyApiRequest(String pushNotificationKey) {
        this.pushNotificationKey = pushNotificationKey;
    }
}
