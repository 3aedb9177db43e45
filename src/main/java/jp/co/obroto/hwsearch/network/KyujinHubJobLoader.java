/*
 * Loads Kyujin Hub offers in the background over HttpURLConnection, sending the JSON conditions as
 * the request body and parsing the reply into a KyujinHubApiResult. The last result is kept in
 * mResult, and the lifecycle methods reuse it. A successful result is redelivered on start, any
 * other state starts a new load, and stopping or resetting cancels a load in progress.
 */
package jp.co.obroto.hwsearch.network;

import android.content.Context;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.model.KyujinHubApiResult;
import jp.co.obroto.hwsearch.model.KyujinHubOffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KyujinHubJobLoader extends AsyncTaskLoader<KyujinHubApiResult> {
    private KyujinHubApiResult mResult;
    private Context mContext;
    private String mJsonConditions;
    private int mOffset;

    public KyujinHubJobLoader(@NonNull Context context, String jsonConditions, int offset) {
        super(context);
        mContext = context;
        mJsonConditions = jsonConditions;
        mOffset = offset;
    }

    @Nullable
    @Override
    public KyujinHubApiResult loadInBackground() {
        // A fresh result is created on every load, and it is returned even on failure, carrying
        // the status that matches the exception.
        mResult = new KyujinHubApiResult();
        try {
            URL url = new URL(System.getProperty("hwsearch.kyujinhub.url", "https://api.glit-ads.io/destination/"));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestProperty("Accept-Language", "jp");
            urlConnection.setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(mContext));
            // The conditions are written to the body before connect, and the writer is closed so
            // the body is complete.
            OutputStreamWriter wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(mJsonConditions);
            wr.close();
            urlConnection.connect();
            // On any status other than 200, the code falls through to return mResult without
            // setting a task result here.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                InputStream is = urlConnection.getInputStream();
                InputStreamReader reader = new InputStreamReader(is);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String str;
                // Lines are joined with no separator, which does not change the meaning of the
                // JSON.
                while(null != (str = bufferedReader.readLine())) {
                    sb.append(str);
                }
                bufferedReader.close();
                reader.close();
                is.close();
                String results = sb.toString();

                JSONObject jsonObject = new JSONObject(results);
                if (jsonObject.has("search_id")) {
                    String searchId = jsonObject.getString("search_id");
                    mResult.setSearchId(searchId);
                }

                // SUCCESS is set only when "offers" is present. A 200 reply without it keeps any
                // search id but is not a success, so the next start loads again.
                if (jsonObject.has("offers")) {
                    // The offers value is read as a string and parsed again as an array, and each
                    // element becomes one KyujinHubOffer.
                    String offers = jsonObject.getString("offers");
                    JSONArray jsonArray = new JSONArray(offers);
                    ArrayList<KyujinHubOffer> offerList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        offerList.add(new KyujinHubOffer(jsonArray.getJSONObject(i)));
                    }
                    mResult.setTaskResult(TaskResult.SUCCESS);
                    mResult.setOffers(offerList);
                }
                return mResult;
            }
        } catch (MalformedURLException e) {
            // A bad URL counts as a plain ERROR, network failures as NETWORK_ERROR, and unparsable
            // JSON as RESPONSE_ERROR.
            e.printStackTrace();
            mResult.setTaskResult(TaskResult.ERROR);
        } catch (IOException e) {
            e.printStackTrace();
            mResult.setTaskResult(TaskResult.NETWORK_ERROR);
        } catch (JSONException e) {
            e.printStackTrace();
            mResult.setTaskResult(TaskResult.RESPONSE_ERROR);
        }
        return mResult;
    }

    @Override
    public void deliverResult(@Nullable KyujinHubApiResult data) {
        // Results that arrive after a reset are dropped, and they are delivered only while the
        // loader is started.
        if (isReset()) {
            return;
        }

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached success is handed back at once, without a new request.
        if (mResult != null && mResult.getTaskResult() == TaskResult.SUCCESS) {
            deliverResult(mResult);
        }

        // A reload happens after a content change, before any load, or when the last attempt did
        // not succeed.
        if (takeContentChanged() || mResult == null || mResult.getTaskResult() != TaskResult.SUCCESS) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Stopping cancels any load in progress, so its result is not delivered.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // A reset also cancels any load in progress through onStopLoading.
        onStopLoading();
    }

}
