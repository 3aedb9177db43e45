package jp.co.obroto.hwsearch.model;

/**
 * Request body for token login; the field names here are the keys sent in it.
 */
public class TokenAuthLogInApiRequest {

    /**
     * These keys are camelCase, such as osType, unlike the snake_case keys of the other requests.
     */
    public String uid;
    public String osType;
    public String pushNotificationKey;
    /**
     * This is a boolean, so it is sent as true or false, not as a string.
     */
    public boolean isLoginRemindPushEnabled;

    public TokenAuthLogInApiRequest(String uid, String osType, String pushNotificationKey, boolean isLoginRemindPushEnabled) {
        this.uid = uid;
        this.osType = osType;
        this.pushNotificationKey = pushNotificationKey;
        this.isLoginRemindPushEnabled = isLoginRemindPushEnabled;
    }
}
