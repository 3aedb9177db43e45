/*
 * Lists each stored setting as a constant carrying the string key that keyString returns; callers
 * read and write values through these strings.
 */
package jp.co.obroto.hwsearch.data;

/**
 *  端末に保持させたい情報の定義
 *
 */

public enum SharedPreferencesKeyType {
    FIRST_INIT("firstInit"),
    SAVED_SEARCH("savedSearch"),
    VIEWED_COUNT("viewedCount"),
    SURVEY_SHOWED("surveyShowed"),
    PUSH_STATUS("pushStatus"),
    MIGRATION_FOR_V220("migrationForV220"),
    MIGRATION_FOR_V260("migrationForV260"),
    MIGRATION_FOR_V2175("migrationForV2175"),
    MIGRATION_FOR_V2181("migrationForV2181"),
    MIGRATION_FOR_V2350("migrationForV2350"),
    FIREBASE_UID("firebaseUid"),
    FIREBASE_UID_OLD("firebaseUidOld"),
    IS_NEW_PUSH_KEY_SENT_TO_SERVER("isNewPushKeySentToServer"),
    APP_VERSIONS("appVersions"),
    UID("uid"),
    IS_HW_AUTH_ENABLED("isHwAuthEnabled"),
    HW_PW_IV("hwPwIv"),
    HW_PW_EC("hwPwEc"),
    REQUESTED_NOTIFICATION_PERMISSION("requestedNotificationPermission"),
    LATEST_SEARCH_KEYWORD("latestSearchKeyword"),
    LATEST_SEARCH_PLACE("latestSearchPlace"),
    ;

    /**
     * The key is this string, not the constant's name, so a constant can be renamed freely, but
     * changing its string means values saved under the old string are no longer found through this
     * constant. FIREBASE_UID and FIREBASE_UID_OLD use separate strings, so both can be held at
     * once.
     */
    private final String text;
    SharedPreferencesKeyType(String text){
        this.text = text;
    }
    public String keyString() {
        return this.text;
    }
}
