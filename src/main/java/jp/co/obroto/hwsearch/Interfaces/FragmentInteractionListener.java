package jp.co.obroto.hwsearch.Interfaces;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Lets a fragment hand soft keyboard events to its host activity.
 */
public interface FragmentInteractionListener {
    void fragmentShowSoft();
    void fragmentHideSoft();
    /**
     * imm and view come from the fragment; focus tells whether view gains focus.
     */
    void fragmentSoftKeyboardFocus(InputMethodManager imm, View view, boolean focus);
}
