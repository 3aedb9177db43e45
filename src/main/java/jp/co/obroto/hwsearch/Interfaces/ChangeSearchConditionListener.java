package jp.co.obroto.hwsearch.Interfaces;

import android.os.Bundle;

/**
 * Lets a result tab tell its host activity that the search conditions changed; currentItem is the
 * index of the tab that changed them.
 */
public interface ChangeSearchConditionListener {
    /**
     * query is a condition Bundle under the keys Query reads.
     */
    void didChangeQuery(Bundle query, int currentItem);
}
