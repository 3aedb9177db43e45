/*
 * Each constant pairs a fixed int id with its analytics event name, grouped by screen or feature
 * under the Japanese headings. getType turns an id read back from an int extra into its constant
 * by scanning values(), while getId and getString give the two halves of the pair. The ids run
 * from 1 to 60 without gaps in declaration order, so each constant's id is its ordinal plus one.
 */
package jp.co.obroto.hwsearch.data;

/**
 * Analytics events sent through FirebaseLogging. The string is the event name (at most 40
 * characters). The ids start at 1 and are unique: notifications carry them as int extras, where 0
 * means none.
 */
public enum FirebaseEventType {
    // 起動・認証
    SIGNUP_ERROR(1, "signup_error"),
    LOGIN_ERROR(2, "login_error"),
    LOGIN_PUSHKEY_ERROR(3, "login_pushkey_error"),
    MIGRATION_V260_ERROR(4, "migration_v260_error"),
    // チュートリアル
    TUTORIAL_SKIPPED(5, "tutorial_skipped"),
    TUTORIAL_READ(6, "tutorial_read"),
    // 通知許可
    PUSH_GRANTED(7, "push_granted"),
    PUSH_REFUSED(8, "push_refused"),
    PUSH_GRANTED_A13(9, "push_granted_a13"),
    PUSH_REFUSED_A13(10, "push_refused_a13"),
    // 通知の表示・開封
    NORMAL_NOTIFICATION_DISPLAYED(11, "normal_notification_displayed"),
    NORMAL_NOTIFICATION_OPENED(12, "normal_notification_opened"),
    JOB_COUNT_NOTIFICATION_DISPLAYED(13, "job_count_notification_displayed"),
    JOB_COUNT_NOTIFICATION_OPENED(14, "job_count_notification_opened"),
    KEEPLIST_NOTIFICATION_DISPLAYED(15, "keeplist_notification_displayed"),
    KEEPLIST_NOTIFICATION_OPENED(16, "keeplist_notification_opened"),
    NEW_JOB_COUNT_NOTIFICATION_DISPLAYED(17, "new_job_count_notification_displayed"),
    NEW_JOB_COUNT_NOTIFICATION_OPENED(18, "new_job_count_notification_opened"),
    /**
     * The event name ends in "shown", not "displayed" as the other display events do, so it is
     * logged under that name.
     */
    NEW_RECOMMENDED_JOB_NOTIFICATION_DISPLAYED(19, "new_recommended_job_notification_shown"),
    NEW_RECOMMENDED_JOB_NOTIFICATION_OPENED(20, "new_recommended_job_notification_opened"),
    // 検索
    SEARCH_NORMAL_BUTTON_CLICKED(21, "search_normal_button_clicked"),
    SEARCH_DETAIL_BUTTON_CLICKED(22, "search_detail_button_clicked"),
    SEARCH_DETAIL_FILTERED(23, "search_detail_filtered"),
    SEARCH_FILTER_NEW_OFFER_DATE(24, "search_filter_new_offer_date"),
    SEARCH_FILTER_EXPIRE_DATE(25, "search_filter_expire_date"),
    SEARCH_RECENT_HISTORY_CLICKED(26, "search_recent_history_clicked"),
    SEARCH_HISTORY_LIST_CLICKED(27, "search_history_list_clicked"),
    SEARCH_SAVED_CONDITION_CLICKED(28, "search_saved_condition_clicked"),
    SEARCH_PROFILE_RECOMMEND_CLICKED(29, "search_profile_recommend_clicked"),
    // ホーム
    HOME_SELECT_KEYWORD_RANKING(30, "home_select_keyword_ranking"),
    HOME_SELECT_POPULAR_CONDITION(31, "home_select_popular_condition"),
    HOME_PROFILE_REGISTRATION_CLICKED(32, "home_profile_registration_clicked"),
    // 保存した条件
    SAVED_CONDITION_SCREEN_OPENED(33, "saved_condition_screen_opened"),
    SAVED_CONDITION_ADDED(34, "saved_condition_added"),
    SAVED_CONDITION_DELETED(35, "saved_condition_deleted"),
    SAVED_CONDITION_ALL_DELETED(36, "saved_condition_all_deleted"),
    // キープリスト
    KEEP_LIST_SCREEN_OPENED(37, "keep_list_screen_opened"),
    KEEP_LIST_HW_ADDED(38, "keep_list_hw_added"),
    KEEP_LIST_STANDBY_ADDED(39, "keep_list_standby_added"),
    KEEP_LIST_HW_DELETED(40, "keep_list_hw_deleted"),
    KEEP_LIST_STANDBY_DELETED(41, "keep_list_standby_deleted"),
    KEEP_LIST_ALL_DELETED(42, "keep_list_all_deleted"),
    // 求人詳細
    HW_DETAIL_OPENED_FROM_SEARCH_RESULT(43, "hw_detail_opened_from_search_result"),
    HW_DETAIL_OPENED_FROM_KEEP_LIST(44, "hw_detail_opened_from_keep_list"),
    STANDBY_DETAIL_OPENED_FROM_HW_TAB(45, "standby_detail_opened_from_hw_tab"),
    STANDBY_DETAIL_OPENED_FROM_STANDBY_TAB(46, "standby_detail_opened_from_standby_tab"),
    STANDBY_DETAIL_OPENED_FROM_KEEP_LIST(47, "standby_detail_opened_from_keep_list"),
    KYUJINBOX_DETAIL_OPENED_FROM_HW_TAB(48, "kyujinbox_detail_opened_from_hw_tab"),
    KYUJINBOX_DETAIL_OPENED_FROM_STANBY_TAB(49, "kyujinbox_detail_opened_from_stanby_tab"),
    KYUJIN_HUB_DETAIL_OPENED_FROM_HW_TAB(50, "kyujin_hub_detail_opened_from_hw_tab"),
    KYUJIN_HUB_DETAIL_OPENED_FROM_STANBY_TAB(51, "kyujin_hub_detail_opened_from_stanby_tab"),
    SELFAD_DETAIL_OPENED_FROM_HW_TAB(52, "selfad_detail_opened_from_hw_tab"),
    // 広告
    AD_CLICK_STANDBY(53, "ad_click_stanby"),
    AD_CLICK_KYUJINBOX(54, "ad_click_kyujinbox"),
    AD_CLICK_KYUJIN_HUB(55, "ad_click_kyujin_hub"),
    AD_IMPRESSION_PARTNER_KYUJINBOX(56, "ad_impression_partner_kyujinbox"),
    AD_IMPRESSION_PARTNER_KYUJIN_HUB(57, "ad_impression_partner_kyujin_hub"),
    // アンケート
    SURVEY_POSITIVE(58, "survey_positive"),
    SURVEY_NEGATIVE(59, "survey_negative"),
    // プロフィール
    VALID_PROFILE_CREATED(60, "valid_profile_created"),
    /**
     * The lone semicolon ends the constant list; a new constant goes above it, and the next free
     * id is 61.
     */
    ;

    private final int id;
    private final String string;
    /**
     * Nothing here checks that ids are unique; with a repeated id, getType would return only the
     * constant declared first.
     */
    FirebaseEventType(int id, String string){
        this.id = id;
        this.string = string;
    }

    /**
     * Returns null for an unknown id (e.g. 0 when a launch came from no notification), and
     * FirebaseLogging sends nothing for null.
     */
    public static FirebaseEventType getType(int id) {
        // values() returns a new array on each call, so a lookup walks up to 60 constants; with
        // unique ids the first match is the only one.
        for(FirebaseEventType type : FirebaseEventType.values()) {
            if (type.getId() == id){
                return type;
            }
        }
        // Reached for 0, for negative ids and for any id above 60.
        return null;
    }

    /**
     * The int that notifications carry as an extra; passing it to getType gives this constant
     * back.
     */
    public int getId() {
        return id;
    }

    /**
     * The name this event is logged under.
     */
    public String getString() {
        return string;
    }
}
