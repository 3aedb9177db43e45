/*
 * Builds the comparison tab: onCreateView inflates fragment_compare and flags the fragment as
 * having a menu, after which the host calls onCreateOptionsMenu to add menu_compare's items.
 */
package jp.co.obroto.hwsearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * 比較タブのFragment
 */
public class CompareFragment extends Fragment {

    public static CompareFragment newInstance() {
        return new CompareFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag the host never calls onCreateOptionsMenu, so menu_compare would not
        // appear.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_compare, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_compare, menu);
    }
}
