/*
 * Holds one ranked keyword from the server. Both fields are set only by the constructor and have
 * no setters, so they do not change afterwards.
 */
package jp.co.obroto.hwsearch.model;

import java.io.Serializable;

/**
 * Entity model for keyword rankings received from server.
 */

public class KeywordRanking implements Serializable{

    private int ranking;
    private String k1;

    public int getRanking() {
        return ranking;
    }

    public String getK1() {
        return k1;
    }

    public KeywordRanking(int ranking, String k1) {
        this.ranking = ranking;
        this.k1 = k1;
    }
}
