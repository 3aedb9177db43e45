package jp.co.obroto.hwsearch.model;

/**
 * One entry of the offer count response: the number of offers matching the sent conditions.
 */
public class JobCount {

    /**
     * Defaults to 0, which reads as no matching offers when nothing sets it.
     */
    private int count = 0;

    public int getCount() {
        return count;
    }
}
