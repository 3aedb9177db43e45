/*
 * Shows a list of Place names in a ListView and reports taps through
 * ProfilePlaceInputAdapterCallback. The activity owns the lists; changeMode swaps which list is
 * shown and whether rows act as selectable search results or as chosen places with a remove icon.
 * Rows are recycled through a holder kept in the view tag, so getView sets both the row and remove
 * listeners for the current mode on every call.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.model.Place;

public class ProfilePlaceInputListViewAdapter  extends BaseAdapter {
    /**
     * Not a copy: the list belongs to the activity, and its changes show after
     * notifyDataSetChanged.
     */
    private ArrayList<Place> mData;
    private final LayoutInflater mInflater;
    private final ProfilePlaceInputAdapterCallback mCallback;
    /**
     * In edit mode rows are search results to pick; otherwise they are chosen places that can be
     * removed.
     */
    private boolean mIsEditMode;

    static class ProfilePlaceHolder {
        private TextView textView;
        private ImageView removeImageView;
    }

    public ProfilePlaceInputListViewAdapter(Context context,
                                     ProfilePlaceInputAdapterCallback callback,
                                     ArrayList<Place> data,
                                     boolean isEditMode) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallback = callback;
        mData = data;
        mIsEditMode = isEditMode;
    }

    public void changeMode(ArrayList<Place> data, boolean isEditMode) {
        // Replaces the list reference and the mode together, then redraws so no row keeps the old
        // mode's listeners.
        mData = data;
        mIsEditMode = isEditMode;
        notifyDataSetChanged();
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
        // Positions double as ids, so an id does not stay with a place when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfilePlaceHolder holder;
        // A new row is inflated only when no recycled view is offered; its child views are looked
        // up once and cached in the tag.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.activity_profile_place_input_item_list, parent, false);
            holder = new ProfilePlaceHolder();
            holder.textView = convertView.findViewById(R.id.place_title_view);
            holder.removeImageView = convertView.findViewById(R.id.remove_image_view);
            convertView.setTag(holder);
        } else {
            holder = (ProfilePlaceHolder) convertView.getTag();
        }

        final Place place = mData.get(position);
        holder.textView.setText(place.name);
        // The remove icon shows only outside edit mode.
        holder.removeImageView.setVisibility(mIsEditMode ? View.GONE : View.VISIBLE);

        if (mIsEditMode) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        mCallback.didSelectPlace(place.id);
                        // Redraws after the callback, which may have changed the list or switched
                        // mode.
                        notifyDataSetChanged();
                    }
                }
            });
            // Clears a remove listener left on a recycled view from normal mode. The other branch
            // clears the row click listener set here in the same way.
            holder.removeImageView.setOnClickListener(null);
        } else {
            convertView.setOnClickListener(null);
            holder.removeImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        // After a removal the shared list already has one item fewer when it is
                        // redrawn.
                        mCallback.didRemovePlace(place.id);
                        notifyDataSetChanged();
                    }
                }
            });
        }
        return convertView;
    }
}
