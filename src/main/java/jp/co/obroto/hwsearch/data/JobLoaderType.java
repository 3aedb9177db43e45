/*
 * Gives each of three loader modes a countdown number: 3, 4, or 6 for ALL.
 */
package jp.co.obroto.hwsearch.data;

public enum JobLoaderType {
    ALL,
    HW_AND_STANBY,
    STANBY_ONLY;

    public int getCountDownNum(){
        switch (this){
            case HW_AND_STANBY: return 3;
            case STANBY_ONLY: return 4;
            default: return 6;
        }
    }
}
