/*
 * Carries the uid, push notification key and reminder flag for an init request, stored from the
 * constructor without any checks.
 */
package jp.co.obroto.hwsearch.model;

public class PwInitApiRequest {

    public String uid;
    public String pushNotificationKey;
    public boolean isLoginRemindPushEnabled;

    public PwInitApiRequest(String uid, String pushNotificationKey, boolean isLoginRemindPushEnabled) {
        this.uid = uid;
        this.pushNotificationKey = pushNotificationKey;
        this.isLoginRemindPushEnabled = isLoginRemindPushEnabled;
    }

}
