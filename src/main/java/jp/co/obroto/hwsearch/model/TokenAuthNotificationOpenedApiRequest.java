package jp.co.obroto.hwsearch.model;

import com.google.gson.annotations.SerializedName;

/**
 * Request body telling the server which scheduled notification was opened.
 */
public class TokenAuthNotificationOpenedApiRequest {

    /**
     * The field is camelCase, but the key sent is schedule_id.
     */
    @SerializedName("schedule_id")
    public String scheduleId;

    public TokenAuthNotificationOpenedApiRequest(String scheduleId) {
        this.scheduleId = scheduleId;
    }
}
