/*
 * Lists saved search conditions. onCreateView prepares the RecyclerView, and onStart calls reload,
 * which builds a new adapter from the stored queries each time the fragment starts. The Edit/Done
 * menu item toggles isEditMode, which goes to the current adapter and to each adapter that reload
 * builds later. The adapter calls back through reloadSavedData and showSearchResult, and the
 * latter opens SearchResultActivity with the chosen condition bundle.
 */
package jp.co.obroto.hwsearch;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.Interfaces.SavedSearchAdapterCallback;
import jp.co.obroto.hwsearch.model.FavoriteQuery;

/**
 * 保存検索一覧を表示するFragment
 */
public class SavedSearchFragment extends Fragment implements SavedSearchAdapterCallback {

    private SavedSearchRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Kept in the fragment so edit mode survives the adapter being replaced by reload.
     */
    private boolean isEditMode = false;

    // ふっつーのフラグメント初期化メソッド
    public static SavedSearchFragment newInstance() {
        return new SavedSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_search_list, container, false);

        mRecyclerView = view.findViewById(R.id.saved_search_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start shows the current stored queries after the user returns from
        // another screen.
        reload();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_saved_search, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mAdapter != null && item.getItemId() == R.id.action_edit) {

            // The mode is read from the item's current title: the Edit title switches to edit mode
            // and shows Done; any other title switches back.
            if (TextUtils.equals(item.getTitle(), getString(R.string.action_edit))) {
                item.setTitle(getString(R.string.action_done));
                isEditMode = true;
            } else {
                item.setTitle(getString(R.string.action_edit));
                isEditMode = false;
            }
            mAdapter.changeEditMode(isEditMode);
            // Rows are redrawn so they reflect the new mode.
            mAdapter.notifyDataSetChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter's ad view is released together with the fragment's views.
        if (mAdapter != null) {
            mAdapter.destroyAdView();
        }
    }

    /**
     * This rebuilds the adapter from a fresh copy of all stored queries instead of updating the
     * old one, whose ad view is released first. It must run after onCreateView, because it uses
     * mRecyclerView and requireContext().
     */
    public void reload() {
        if (mAdapter != null) {
            mAdapter.destroyAdView();
        }
        // A new ArrayList gives the adapter its own list rather than the one getAllFavoriteQueries
        // returned.
        ArrayList<FavoriteQuery> savedData = new ArrayList<>(FavoriteQuery.getAllFavoriteQueries());
        mAdapter = new SavedSearchRecyclerViewAdapter(requireContext(), savedData, this, isEditMode);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void reloadSavedData() {
        // An adapter request is answered by rebuilding the whole list.
        reload();
    }

    @Override
    public void showSearchResult(Bundle searchCondition) {
        Intent intent = new Intent(requireContext(), SearchResultActivity.class);
        // The chosen condition bundle is passed unchanged as the extras of the result screen.
        intent.putExtras(searchCondition);
        startActivity(intent);
    }
}
