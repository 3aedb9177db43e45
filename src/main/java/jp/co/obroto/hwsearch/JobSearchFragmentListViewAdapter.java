/*
 * Lists at most the first two History entries from a RealmResults as rows. Tapping a row sends
 * that history's query Bundle to the callback and logs a Firebase event. When a row is first laid
 * out, its measured height is stored and the callback receives the height times the row count, so
 * the host can size the list.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.realm.RealmResults;

import jp.co.obroto.hwsearch.Interfaces.JobSearchAdapterCallback;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.model.History;

public class JobSearchFragmentListViewAdapter extends BaseAdapter {

    private final JobSearchAdapterCallback mCallback;
    private final LayoutInflater mInflater;
    private final RealmResults<History> mHistories;
    private int itemHeight;

    JobSearchFragmentListViewAdapter(Context context, JobSearchAdapterCallback callback, RealmResults<History> histories) {
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mCallback = callback;
        this.mHistories = histories;
    }

    /**
     * Stays 0 until a row has been measured. For example, with two rows measured at 48 px each, it
     * returns 96.
     */
    int getContentHeight() {
        return this.itemHeight * getCount();
    }

    @Override
    public int getCount() {
        // Caps the row count at two: 5 histories give 2 rows, 1 gives 1 and an empty result gives
        // 0.
        return Math.min(this.mHistories.size(), 2);
    }

    @Override
    public Object getItem(int position) {
        return this.mHistories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View v;
        HistoryHolder holder;
        if (convertView == null) {
            v = mInflater.inflate(R.layout.fragment_job_search_recent_history_list, parent, false);
            holder = new HistoryHolder();
            holder.text = v.findViewById(R.id.search_history_title);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (HistoryHolder) v.getTag();
        }
        // Checks the live result size before get, so a result that shrank since getCount was
        // called binds nothing instead of reading past the end.
        if (this.mHistories.size() > position) {
            final History history = this.mHistories.get(position);
            if (history != null) {
                String title = history.displayString();
                holder.text.setText(title);
                final Bundle query = history.createQuery();
                // The click listener is replaced on every bind, so a recycled row opens the query
                // of the history it now shows. The query is built once at bind time and captured.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mCallback != null && query != null) {
                            mCallback.showSearchResult(query);
                            FirebaseLogging.getInstance().send(FirebaseEventType.SEARCH_RECENT_HISTORY_CLICKED);
                        }

                    }
                });
            }
        }

        // Registers only while no height is known. The listener removes itself on its first global
        // layout, so each registration reports once. Rows bound before that first layout each
        // register and each report.
        if (this.itemHeight == 0) {
            v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    itemHeight = v.getMeasuredHeight();
                    if (mCallback != null) {
                        mCallback.didFinishLayoutWithContentHeight(getContentHeight());
                    }
                }
            });
        }
        return v;
    }

    /**
     * Holds the title TextView so that recycled rows skip findViewById.
     */
    private static class HistoryHolder {
        private TextView text;
    }
}
