/*
 * Models one job ad from the API as nine String fields, filled either by the JSON constructor or
 * by other code that sets the fields and then calls adjustUpdateDate. Both paths turn the raw
 * update timestamp into a Japanese-style date through convertTimeStampToJpDate. getValue reads the
 * fields back by key, for code that walks the names in fields. requestKyujinBoxImpression sends a
 * fire-and-forget GET to the ad's tracking URL and ignores the reply.
 */
package jp.co.obroto.hwsearch.model;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KyujinBoxAd implements Serializable {

    // getValue で参照できるフィールド名の一覧
    public static final List<String> fields = Arrays.asList(
            "url",
            "title",
            "company",
            "jt",
            "st",
            "area",
            "snippet",
            "update",
            "tracking");

    /**
     * All nine fields stay null when built through the no-argument constructor, or when the JSON
     * constructor catches an exception; otherwise the JSON constructor stores an empty string for
     * each absent key.
     */
    private String url;
    private String title;
    private String company;
    private String jt;
    private String st;
    private String area;
    private String snippet;
    private String update;
    private String tracking;

    // region Getter
    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    public String getJt() {
        return jt;
    }

    public String getSt() {
        return st;
    }

    public String getArea() {
        return area;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getUpdate() {
        return update;
    }

    public String getTracking() {
        return tracking;
    }
    // endregion Getter

    // region Setter
    public void setUrl(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setJt(String jt) {
        this.jt = jt;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public void setTracking(String tracking) {
        this.tracking = tracking;
    }
    // endregion Setter

    public KyujinBoxAd() {
    }

    /**
     * このインスタンスの生成時に、フィールドに値を詰める
     *
     * @param objKyujinBox JSON
     */
    public KyujinBoxAd(JSONObject objKyujinBox) {
        // Values are read into locals and assigned only after every read succeeds, so a
        // JSONException from any key leaves every field null rather than partly filled.
        try {
            String webUrl = objKyujinBox.has("url") ? objKyujinBox.getString("url") : "";
            String title = objKyujinBox.has("title") ? objKyujinBox.getString("title") : "";
            String company = objKyujinBox.has("company") ? objKyujinBox.getString("company") : "";
            String jt = objKyujinBox.has("jt") ? objKyujinBox.getString("jt") : "";
            String st = objKyujinBox.has("st") ? objKyujinBox.getString("st") : "";
            String area = objKyujinBox.has("area") ? objKyujinBox.getString("area") : "";
            String snippet = objKyujinBox.has("snippet") ? objKyujinBox.getString("snippet") : "";
            // update is converted here, so calling adjustUpdateDate on an instance built this way
            // re-parses the converted text, which fails and sets update to an empty string.
            String update = objKyujinBox.has("update") ? convertTimeStampToJpDate(objKyujinBox.getString("update")) : "";
            String tracking = objKyujinBox.has("tracking") ? objKyujinBox.getString("tracking") : "";

            this.setUrl(webUrl);
            this.setTitle(title);
            this.setCompany(company);
            this.setJt(jt);
            this.setSt(st);
            this.setArea(area);
            this.setSnippet(snippet);
            this.setUpdate(update);
            this.setTracking(tracking);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新日のフォーマットを変換する
     */
    public void adjustUpdateDate() {
        // Expects update to still hold the raw timestamp; a null update makes split throw inside
        // the conversion, which is caught and gives an empty string.
        this.setUpdate(convertTimeStampToJpDate(this.update));
    }

    /**
     * Accepts exactly the names in fields, so the list and these cases must change together. Any
     * other name gives an empty string, a known name returns null for a field never set, and a
     * null fieldName throws NullPointerException from the switch.
     */
    public String getValue(String fieldName) {
        String value;
        switch (fieldName) {
            case "url":
                value = this.getUrl();
                break;
            case "title":
                value = this.getTitle();
                break;
            case "company":
                value = this.getCompany();
                break;
            case "jt":
                value = this.getJt();
                break;
            case "st":
                value = this.getSt();
                break;
            case "area":
                value = this.getArea();
                break;
            case "snippet":
                value = this.getSnippet();
                break;
            case "update":
                value = this.getUpdate();
                break;
            case "tracking":
                value = this.getTracking();
                break;
            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * 求人ボックスのトラッキングURLにリクエストを送信する
     *
     * @param context context
     */
    public void requestKyujinBoxImpression(Context context) {
        // Does nothing without a context or when tracking is null or empty, so an ad lacking a
        // tracking key never sends a request.
        if (context != null && !TextUtils.isEmpty(this.tracking)) {
            // 送信先URL
            String url = this.tracking;
            // リクエストを送信する
            StringRequest request = new StringRequest(Request.Method.GET
                    , url
                    , new Response.Listener<String>() {
                // Both listeners are empty, so the response body and any network error are dropped
                // without notice to the caller.
                @Override
                public void onResponse(String result) {
                }
            }
                    , new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headerParams = new HashMap<String, String>();
                    // Starts from the headers the base request would send, then adds the Referer;
                    // put replaces any Referer already present.
                    headerParams.putAll(super.getHeaders());
                    headerParams.put("Referer", "https://www.jobfinder.example");
                    return headerParams;
                }
            };
            // A new request queue is created on every call and stopped once its request has
            // finished, so its dispatcher threads end.
            RequestQueue queue = Volley.newRequestQueue(context);
            queue.addRequestFinishedListener(finished -> queue.stop());
            queue.add(request);
        }
    }

    /**
     * 求人ボックスの掲載日を取得後、日本式の表示形式に変換する
     *
     * @param timeStamp APIからの戻り値として取得したタイムスタンプ
     * @return フォーマット変換後の文字列
     */
    private String convertTimeStampToJpDate(String timeStamp) {
        // The pattern leaves month and day unpadded, so 2021-09-01 prints month 9 and day 1, not
        // 09 and 01.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy\u5E74M\u6708d\u65E5");
        String dateStr = "";

        try {
            // "T"を区切りに日付はsplitArray[0]に格納されている
            String[] splitArray = timeStamp.split("T");
            SimpleDateFormat isoDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            // Example: "2021-09-01T10:00:00+09:00" splits to "2021-09-01", which parses to that
            // day. A string with no T is parsed whole, and parse ignores text after a valid
            // leading date.
            Date timeStampInJD = isoDateFormatter.parse(splitArray[0]);
            if (timeStampInJD == null) {
                return dateStr;
            }
            dateStr = dateFormatter.format(timeStampInJD);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dateStr;
    }
}
