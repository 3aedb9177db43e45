/*
 * Defines three list filters with persisted int ids 0 to 2, a display title and a source value
 * string for each.
 */
package jp.co.obroto.hwsearch.data;

public enum KeepListFilterType {
    ALL(0),
    HW_ONLY(1),
    STANDBY_ONLY(2);
    private final int id;
    KeepListFilterType(int id){
        this.id = id;
    }
    public int getId(){
        return id;
    }

    /**
     * Scans values() and falls back to ALL for any unmatched id, so the result is never null.
     */
    public static KeepListFilterType getType(int id) {
        for(KeepListFilterType type : KeepListFilterType.values()) {
            if (type.getId() == id){
                return type;
            }
        }
        return ALL;
    }

    public String getTitle() {
        switch (this){
            case HW_ONLY:
                return "ハローワークの求人のみ";
            case STANDBY_ONLY:
                return "一般の求人のみ";
            default:
                return "すべて";
        }
    }

    /**
     * ALL has no source value and returns null, so callers must handle null; for example
     * getType(9) gives ALL, whose getSourceValue() is null.
     */
    public String getSourceValue() {
        switch (this){
            case HW_ONLY:
                return "hw";
            case STANDBY_ONLY:
                return "standby";
            default:
                return null;
        }
    }
}
