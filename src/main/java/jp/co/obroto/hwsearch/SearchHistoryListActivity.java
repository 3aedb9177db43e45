/*
 * Shows the stored search history in a RecyclerView and serves as the adapter's callback for
 * opening and deleting entries. Each onStart reloads every History record into mHistories and
 * installs a new adapter that carries the current edit mode. An Edit/Done menu item flips that
 * mode on the existing adapter. Tapping a row starts SearchResultActivity with the entry's query
 * Bundle, while deleting removes the entry from the list, updates the adapter and deletes it from
 * storage.
 */
package jp.co.obroto.hwsearch;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.co.obroto.hwsearch.Interfaces.SearchHistoryAdapterCallback;
import jp.co.obroto.hwsearch.model.History;

public class SearchHistoryListActivity extends AppCompatActivity
        implements SearchHistoryAdapterCallback {

    private RecyclerView mRecyclerView;
    /**
     * Cleared and refilled in place by loadData, so the list object never changes.
     */
    private final ArrayList<History> mHistories = new ArrayList<>();
    private SearchHistoryRecyclerViewAdapter mAdapter;
    private boolean isEditMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_history_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("履歴一覧");
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        mRecyclerView = findViewById(R.id.search_history_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so the list and adapter are rebuilt each time the activity becomes
        // visible again.
        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // mAdapter is null until the first loadData, so the menu falls through to the default
        // handling until then.
        if (mAdapter != null) {
            if (item.getItemId() == R.id.action_edit) {
                // The current mode is read from the item's title: a title equal to action_edit
                // means edit mode is being turned on.
                if (TextUtils.equals(item.getTitle(), getString(R.string.action_edit))) {
                    item.setTitle(getString(R.string.action_done));
                    isEditMode = true;
                } else {
                    item.setTitle(getString(R.string.action_edit));
                    isEditMode = false;
                }
                mAdapter.changeEditMode(isEditMode);
                mAdapter.notifyDataSetChanged();

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void didTapHistory(int row) {
        // Out-of-range rows are ignored rather than throwing.
        if (mHistories.size() > row && row >= 0) {
            History history = mHistories.get(row);
            Bundle bundle = history.createQuery();
            Intent intent = new Intent(this, SearchResultActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    public void deleteHistory(int row) {
        if (row < 0 || mHistories.size() <= row) {
            return;
        }

        // The entry is fetched before removal because it must still be deleted from storage
        // afterward.
        History history = mHistories.get(row);
        mHistories.remove(row);
        mAdapter.notifyItemRemoved(row);
        history.delete();

        // An empty list triggers loadData, which installs a fresh adapter. Otherwise the rows from
        // the deleted one to the end are rebound with their new positions: deleting row 1 of 5
        // leaves 4, so rows 1 to 3 (count 3) are notified.
        if (mHistories.size() == 0) {
            loadData();
        } else {
            mAdapter.notifyItemRangeChanged(row, mHistories.size() - row);
        }
    }

    public void loadData() {
        mHistories.clear();
        List<History> histories = History.getAllHistories();
        mHistories.addAll(histories);

        // Passing isEditMode lets the current mode survive the reload.
        mAdapter = new SearchHistoryRecyclerViewAdapter(this, mHistories, this, isEditMode);
        mRecyclerView.setAdapter(mAdapter);
    }
}
