/*
 * Defines three sort orders, each with a lowercase string returned by getString.
 */
package jp.co.obroto.hwsearch.data;

public enum StandbySort {
    RELATION("relation"),
    LATEST("latest"),
    SALARY("salary");

    private final String text;

    StandbySort(String text){
        this.text = text;
    }

    public String getString(){
        return text;
    }
}
