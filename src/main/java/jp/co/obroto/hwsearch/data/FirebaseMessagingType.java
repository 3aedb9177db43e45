/*
 * Defines three message kinds, each keyed by an integer id, and maps each kind to a
 * FirebaseEventType for "displayed", another for "opened", and an R.id menu item id. getType turns
 * an incoming id back into a constant by scanning values(). The three switch methods then choose
 * the analytics event and the tab to select for that kind.
 */
package jp.co.obroto.hwsearch.data;

import jp.co.obroto.hwsearch.R;

public enum FirebaseMessagingType {
    KEEP_LISTS_REMINDER(1),
    NEW_JOB_COUNT(2),
    NEW_RECOMMENDED_JOB(5),
    ;
    /**
     * Ids are 1, 2 and 5, not contiguous, so getType(3) or getType(4) also yields null.
     */
    private final int id;
    FirebaseMessagingType(int id){
        this.id = id;
    }
    /**
     * Returns null for an unknown id, unlike KeepListFilterType and WebViewMenuType, which fall
     * back to a default, so callers must check before using the result.
     */
    public static FirebaseMessagingType getType(int id) {
        for(FirebaseMessagingType type : FirebaseMessagingType.values()) {
            if (type.getId() == id){
                return type;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    /**
     * The default branch returns null only for a constant added later without its own case here.
     */
    public FirebaseEventType getDisplayEvent() {
        switch (this) {
            case NEW_RECOMMENDED_JOB:
                return FirebaseEventType.NEW_RECOMMENDED_JOB_NOTIFICATION_DISPLAYED;
            case KEEP_LISTS_REMINDER:
                return FirebaseEventType.KEEPLIST_NOTIFICATION_DISPLAYED;
            case NEW_JOB_COUNT:
                return FirebaseEventType.NEW_JOB_COUNT_NOTIFICATION_DISPLAYED;
            default:
                return null;
        }
    }

    /**
     * Pairs with getDisplayEvent; a new constant needs a case in both switches.
     */
    public FirebaseEventType getOpenEvent() {
        switch (this) {
            case NEW_RECOMMENDED_JOB:
                return FirebaseEventType.NEW_RECOMMENDED_JOB_NOTIFICATION_OPENED;
            case KEEP_LISTS_REMINDER:
                return FirebaseEventType.KEEPLIST_NOTIFICATION_OPENED;
            case NEW_JOB_COUNT:
                return FirebaseEventType.NEW_JOB_COUNT_NOTIFICATION_OPENED;
            default:
                return null;
        }
    }

    /**
     * NEW_RECOMMENDED_JOB and NEW_JOB_COUNT share the search item; 0 comes back only for a
     * constant without a case.
     */
    public int getMainTabId() {
        switch (this){
            case NEW_RECOMMENDED_JOB:
            case NEW_JOB_COUNT:
                return R.id.nav_search_item;
            case KEEP_LISTS_REMINDER:
                return R.id.nav_keeplist_item;
            default:
                return 0;
        }
    }
}
