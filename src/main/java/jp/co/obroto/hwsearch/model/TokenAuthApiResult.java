package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

import jp.co.obroto.hwsearch.data.TaskResult;

/**
 * Result of the token-authenticated v2 calls: the password-auth result's fields and status rules,
 * plus the server's reasons for refusing a token.
 */
public class TokenAuthApiResult extends PwAuthApiResult {

    /**
     * Both flags stay false unless the server sends them or updateAsTokenEmpty sets them.
     */
    @SerializedName("token_expired")
    public boolean tokenExpired = false;        // トークンの期限切れ
    @SerializedName("token_empty")
    public boolean tokenEmpty = false;          // トークンが無い

    /**
     * Marks the result as an auth error for a missing token, without calling the API, so the
     * caller's re-login path runs.
     */
    public void updateAsTokenEmpty() {
        // All three are set together, so a caller that checks authValid, tokenEmpty or taskResult
        // sees the same error.
        this.authValid = false;
        this.tokenEmpty = true;
        this.taskResult = TaskResult.ERROR;
    }
}
