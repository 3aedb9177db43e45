/*
 * Gives each of three result list kinds a lowercase string returned by getName.
 */
package jp.co.obroto.hwsearch.data;

public enum SearchResultListType {
    HELLOWORK("hellowork"),
    OTHERS("others"),
    RECOMMENDATION("recommendation");

    private final String name;
    SearchResultListType(String name){
        this.name = name;
    }
    public String getName(){
        return name;
    }
}
