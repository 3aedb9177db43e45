package jp.co.obroto.hwsearch.data;

/**
 * Intent extra keys that carry a notification's data from StartActivity on to MainActivity.
 */
public enum ExtraType {
    /**
     * Extras are looked up by these strings, so the sender and receiver must both go through
     * getKey.
     */
    NOTIFICATION_TYPE_ID("notificationTypeId"),
    INITIAL_TAB_ITEM_ID("initialTabItemId"),
    IS_RECOMMENDED_JOB_NOTIFICATION("isRecommendedJobNotification"),
    NOTIFICATION_SCHEDULE_ID("notificationScheduleId"),
    NOTIFICATION_BUNDLE_QUERY("notificationBundleQuery"),
    ;

    private final String key;
    ExtraType(String key){
        this.key = key;
    }
    public String getKey(){
        return key;
    }
}
