/*
 * Defines four menu modes with ids 0 to 3; getType maps an id back to a constant.
 */
package jp.co.obroto.hwsearch.data;

public enum WebViewMenuType {
    NORMAL(0),
    SIMPLE(1),
    BROWSER(2),
    BROWSE_STANDBY(3),
    ;

    private final int id;
    WebViewMenuType(int id){
        this.id = id;
    }
    public int getId(){
        return id;
    }

    /**
     * Any unmatched id, such as -1 or 4, falls back to NORMAL, so the result is never null.
     */
    public static WebViewMenuType getType(int id) {
        for(WebViewMenuType type : WebViewMenuType.values()) {
            if (type.getId() == id){
                return type;
            }
        }
        return NORMAL;
    }
}
