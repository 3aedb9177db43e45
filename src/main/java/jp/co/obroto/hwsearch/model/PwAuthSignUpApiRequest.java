/*
 * Carries uid and pid for a sign-up request, stored exactly as given.
 */
package jp.co.obroto.hwsearch.model;

public class PwAuthSignUpApiRequest {

    public String uid;
    public String pid;

    public PwAuthSignUpApiRequest(String uid, String pid) {
        this.uid = uid;
        this.pid = pid;
    }

}
