/*
 * Holds an init response and derives taskResult from the call outcome and the body's maintenance
 * and success flags, the same way the auth result does.
 */
package jp.co.obroto.hwsearch.model;

import jp.co.obroto.hwsearch.data.TaskResult;

public class PwInitApiResult {

    // 以下はAPIレスポンスにて取得する項目

    public TaskResult taskResult = TaskResult.UNDEFINED;   // 本アプリ固定（実際のAPIレスポンスボディには無い項目）
    public boolean maintenance = false;     // メンテナンス/障害の場合 true　それ以外は false
    public boolean success = false;         // 成功 true 失敗 false
    public String uid = "";
    public String epw = "";
    public String eiv = "";

    /**
     * Call after the body is filled: the uid argument replaces any uid from the body, even when
     * null, and the flags then pick the result. For example, maintenance true gives MAINTENANCE
     * whatever the argument.
     */
    public void setResult(TaskResult taskResult, String uid) {

        // 引数のuidを保持する
        this.uid = uid;

        // メンテナンスフラグを優先し、APIを呼び出した結果が成功なら success フラグを確認する
        if (this.maintenance) {
            this.taskResult = TaskResult.MAINTENANCE;
        } else if (taskResult == TaskResult.SUCCESS && !this.success) {
            this.taskResult = TaskResult.ERROR;
        } else {
            this.taskResult = taskResult;
        }

    }
}
