/*
 * Carries the five values of a login request, each copied from the constructor argument of the
 * same name without checks, so null strings are kept as given.
 */
package jp.co.obroto.hwsearch.model;

public class PwAuthLogInApiRequest {

    public String uid;
    public String pid;
    public String osType;
    public String pushNotificationKey;
    public boolean isLoginRemindPushEnabled;

    public PwAuthLogInApiRequest(String uid, String pid, String osType, String pushNotificationKey, boolean isLoginRemindPushEnabled) {
        this.uid = uid;
        this.pid = pid;
        this.osType = osType;
        this.pushNotificationKey = pushNotificationKey;
        this.isLoginRemindPushEnabled = isLoginRemindPushEnabled;
    }
}
