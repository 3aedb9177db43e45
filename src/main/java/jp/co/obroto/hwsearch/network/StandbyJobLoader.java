/*
 * Fetches one page of job ads by POSTing caller-supplied JSON search conditions to an ads endpoint
 * on a loader background thread. It parses the reply's counts and "jobs" array into a
 * StandbyApiResult. The result is kept in mStandbyResult, so onStartLoading can hand a successful
 * result straight back, for example after a rotation, and reload in every other case. Network, URL
 * and JSON failures are caught and turned into TaskResult codes, so loadInBackground still returns
 * a result object.
 */
package jp.co.obroto.hwsearch.network;

import android.content.Context;
import android.webkit.WebSettings;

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
import jp.co.obroto.hwsearch.model.StandbyApiResult;
import jp.co.obroto.hwsearch.model.StandbyJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandbyJobLoader extends AsyncTaskLoader<StandbyApiResult> {

    // Standby ads
    private static final String BASE_ADS_URL = "https://ads.stanby.com/v5/publisher/js/ads";

    /**
     * Held for WebSettings.getDefaultUserAgent, which needs a Context to build the User-Agent
     * header.
     */
    private Context mContext;
    /**
     * Written to the request body exactly as given; this class neither builds nor checks it.
     */
    private String mJsonConditions;
    /**
     * Never sent to the server; it is only copied onto the result so the receiver knows which page
     * the jobs belong to.
     */
    private int mOffset;

    /**
     * Shared by loadInBackground, which replaces it on every load, and onStartLoading, which reads
     * it to decide between redelivering and reloading.
     */
    private StandbyApiResult mStandbyResult;

    public StandbyJobLoader(Context context, String jsonConditions, int offset) {
        super(context);
        mContext = context;
        mJsonConditions = jsonConditions;
        mOffset = offset;
    }

    @Override
    public StandbyApiResult loadInBackground() {

        // A fresh object per load means an early return, such as a non-200 reply, yields no jobs
        // and whatever TaskResult the model starts with, not the previous result.
        mStandbyResult = new StandbyApiResult();

        try {
            // APIのURLを生成
            URL url = new URL(System.getProperty("hwsearch.standby.url", BASE_ADS_URL));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Required before getOutputStream, or writing the POST body fails.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept-Language", "jp");
            // The WebView default user agent with the app tag appended.
            String userAgent = WebSettings.getDefaultUserAgent(mContext) + " hw_android_search Android 2.49.0";
            connection.setRequestProperty("User-Agent", userAgent);

            OutputStreamWriter osw = new OutputStreamWriter(connection.getOutputStream());
            osw.write(mJsonConditions);
            // Closing the writer flushes the JSON body, which must be fully sent before the
            // response code is read.
            osw.close();

            connection.connect();

            // 200以外のレスポンスは失敗とみなす
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return mStandbyResult;
            }

            // レスポンスを返す
            StringBuilder sb = new StringBuilder();
            InputStream is = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String str = null;
            // readLine strips line breaks, which is harmless for JSON because newlines outside
            // strings are only whitespace.
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }

            br.close();
            isr.close();
            is.close();

            String response = sb.toString();

            // Set before parsing, so the offset is on the result even when the JSON later fails to
            // parse.
            mStandbyResult.setOffset(mOffset);

            // JSONのパースを行う
            JSONObject json = new JSONObject(response);

            if (json.has("totalHits")) {
                // getString also accepts a numeric value; for example "totalHits": 120 becomes
                // "120" and then 120.
                String totalHitsStr = json.getString("totalHits");
                int totalHits = Integer.parseInt(totalHitsStr);
                mStandbyResult.setTotalHits(totalHits);
            }
            if (json.has("hits")) {
                String hitsStr = json.getString("hits");
                int hits = Integer.parseInt(hitsStr);
                mStandbyResult.setHits(hits);
            }
            if (json.has("limit")) {
                String limitStr = json.getString("limit");
                int limit = Integer.parseInt(limitStr);
                mStandbyResult.setLimit(limit);
            }

            // 広告JSONにアクセスする
            if (json.has("jobs")) {
                // The array is read back as JSON text and parsed again into a JSONArray.
                String adsStr = json.getString("jobs");
                JSONArray adsJsonArray = new JSONArray(adsStr);
                ArrayList<StandbyJob> jobList = new ArrayList<>();
                for (int i = 0; i < adsJsonArray.length(); i++) {
                    // Every element must be a JSON object; any other element throws JSONException,
                    // which is reported as RESPONSE_ERROR.
                    JSONObject jobJson = adsJsonArray.getJSONObject(i);
                    StandbyJob job = new StandbyJob(jobJson);
                    jobList.add(job);
                }

                // SUCCESS is set only when "jobs" is present; an empty array still counts as
                // success, with an empty list.
                mStandbyResult.setTaskResult(TaskResult.SUCCESS);
                mStandbyResult.setStandbyJobs(jobList);

                // AsyncTaskLoaderのonLoadInBackground()で処理後の引数が次の処理のdeliverResult(data)のdataとなります
            }

        } catch(MalformedURLException e) {
            e.printStackTrace();
            mStandbyResult.setTaskResult(TaskResult.ERROR);
        } catch(IOException e) {
            e.printStackTrace();
            mStandbyResult.setTaskResult(TaskResult.NETWORK_ERROR);
        } catch(JSONException e) {
            e.printStackTrace();
            mStandbyResult.setTaskResult(TaskResult.RESPONSE_ERROR);
        }

        return mStandbyResult;
    }

    // onStartLoading()で loadInBackground()が呼ばれます
    @Override
    public void deliverResult(StandbyApiResult standbyResult) {

        // A reset loader drops the result; a loader that is stopped but not reset also skips
        // delivery because isStarted is false.
        if (isReset()) { // The Loaderがリセットされている場合のチェック
            return;
        }

        if (isStarted()) { // The Loaderが開始されている場合のチェック
            super.deliverResult(standbyResult);
        }
    }

    @Override
    protected void onStartLoading() {
        // 既に結果が作られている場合(Fragmentの回転など)
        if ((mStandbyResult != null) && (mStandbyResult.getTaskResult() == TaskResult.SUCCESS)) {
            // その結果を直接出す
            deliverResult(mStandbyResult);
        }

        // A pending content-change flag forces a fresh load even right after a cached success was
        // delivered.
        if ((takeContentChanged()) || (mStandbyResult == null) || (mStandbyResult.getTaskResult() != TaskResult.SUCCESS)) { // データが変更された場合、または成功した結果がない場合
            forceLoad(); // データをロードする
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Reset also cancels any running load; mStandbyResult is left as is.
        onStopLoading();
    }
}
