package jp.co.obroto.hwsearch.Interfaces;

import android.os.Bundle;

/**
 * Lets the result activity hand new search conditions to a result tab.
 */
public interface SearchConditionListener {
    /**
     * With shouldSearch false the query is only stored; executeNewQueryIfNeeded can run it later.
     */
    void changeQuery(Bundle query, boolean shouldSearch);
    void executeNewQueryIfNeeded();
}
