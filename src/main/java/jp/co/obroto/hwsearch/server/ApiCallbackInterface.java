/*
 * Receives a call's TaskResult together with its parsed body, if any.
 */
package jp.co.obroto.hwsearch.server;

import jp.co.obroto.hwsearch.data.TaskResult;

public interface ApiCallbackInterface<T> {
    void onResult(TaskResult result, T response);
}
