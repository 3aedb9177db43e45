/*
 * Binds a list of code and label pairs to rows that show the text, with a checkmark on the row
 * whose code equals mSelectedCd. A row tap calls the callback with that code, then moves the
 * checkmark there and redraws the list.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ProfileSelectionListViewAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final ProfileSelectionAdapterCallback mCallback; // コールバック
    private final List<Pair<String, String>> mData; // データリスト
    /**
     * Stays empty when the given code is null or empty, which matches the row with an empty code.
     */
    private String mSelectedCd = "";


    public ProfileSelectionListViewAdapter(Context context, ProfileSelectionAdapterCallback callback, List<Pair<String, String>> data, String selectedCd) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallback = callback;
        // Keeps the caller's list itself, so getCount and getView see the same entries as the
        // activity.
        mData = data;
        if (!TextUtils.isEmpty(selectedCd)) {
            mSelectedCd = selectedCd;
        }
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileSelectionHolder holder;

        // Inflates a row only when there is none to recycle; recycled rows keep their holder in
        // the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.activity_profile_selection_item_list, parent, false);

            holder = new ProfileSelectionHolder();
            holder.textView = convertView.findViewById(R.id.selection_title);
            convertView.setTag(holder);
        } else {
            holder = (ProfileSelectionHolder) convertView.getTag();
        }

        final Pair<String, String> pair = mData.get(position);
        // A pair with code A and label B shows as "A : B"; an empty code shows the label alone.
        String title = !TextUtils.isEmpty(pair.first) ? pair.first + " : " + pair.second : pair.second;
        holder.textView.setText(title);

        // pair.first must not be null, since equals is called on it.
        boolean isChecked = pair.first.equals(mSelectedCd);
        ImageView imageView = convertView.findViewById(R.id.selection_image_view);
        imageView.setVisibility(isChecked ? View.VISIBLE : View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // コールバックがnullでないなら
                if (mCallback != null) {
                    // Nothing happens when no callback was given; otherwise the callback runs
                    // before the checkmark moves.
                    mCallback.didSelectCd(pair.first);
                    mSelectedCd = pair.first;
                    notifyDataSetChanged();
                }
            }
        });

        return convertView;
    }

    static class ProfileSelectionHolder {
        private TextView textView;
    }
}
