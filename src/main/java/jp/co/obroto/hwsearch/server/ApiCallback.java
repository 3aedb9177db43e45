/*
 * Adapts Retrofit's callback pair into a single onResult(TaskResult, body) call on a weakly held
 * delegate, mapping HTTP and transport outcomes to TaskResult codes.
 */
package jp.co.obroto.hwsearch.server;

import java.lang.ref.WeakReference;

import jp.co.obroto.hwsearch.data.TaskResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiCallback<T> implements Callback<T> {

    /**
     * Weak, so a pending call does not keep the delegate alive; once it is collected, results are
     * dropped silently.
     */
    private final WeakReference<ApiCallbackInterface<T>> delegateRef;

    public ApiCallback(ApiCallbackInterface<T> delegate) {
        delegateRef = new WeakReference<>(delegate);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        ApiCallbackInterface<T> delegate = delegateRef.get();
        if (delegate == null) return;

        if (!response.isSuccessful()) {
            delegate.onResult(TaskResult.ERROR, null);
            return;
        }
        // A 2xx reply with no body, such as 204, reports RESPONSE_ERROR with a null body.
        delegate.onResult(response.body() == null ? TaskResult.RESPONSE_ERROR : TaskResult.SUCCESS, response.body());
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        t.printStackTrace();
        ApiCallbackInterface<T> delegate = delegateRef.get();
        if (delegate == null) return;

        delegate.onResult(TaskResult.NETWORK_ERROR, null);
    }
}
