package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

import jp.co.obroto.hwsearch.data.TaskResult;

public class TokenAuthApiResult {

    // 以下はAPIレスポンスにて取得する項目

    public TaskResult taskResult = TaskResult.UNDEFINED;       // 本アプリ固定（実際のAPIレスポンスボディには無い項目）
    public boolean maintenance = false;         // メンテナンス/障害の場合 true　それ以外は false
    public boolean success = false;             // 成功 true 失敗 false
    public String token = "";
    @SerializedName("auth_valid")
    public boolean authValid = false;
    @SerializedName("token_expired")
    public boolean tokenExpired = false;        // トークンの期限切れ
    @SerializedName("token_empty")
    public boolean tokenEmpty = false;          // トークンが無い

    /**
     * Maintenance takes precedence over the call result; a call that reports SUCCESS with success
     * false becomes ERROR; any other result is copied as given.
     */
    public void setResult(TaskResult taskResult) {

        // メンテナンスフラグを優先し、APIを呼び出した結果が成功なら success フラグを確認する
        if (this.maintenance) {
            this.taskResult = TaskResult.MAINTENANCE;
        } else if (taskResult == TaskResult.SUCCESS && !this.success) {
            this.taskResult = TaskResult.ERROR;
        } else {
            this.taskResult = taskResult;
        }

    }

    /**
     * Marks the result as an auth error for a missing token, without calling the API, so the
     * caller's re-login path runs.
     */
    public void updateAsTokenEmpty() {
        this.authValid = false;
        this.tokenEmpty = true;
        this.taskResult = TaskResult.ERROR;
    }
}
