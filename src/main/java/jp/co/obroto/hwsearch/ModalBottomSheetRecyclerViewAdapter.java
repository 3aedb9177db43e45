/*
 * RecyclerView adapter for the bottom sheet that shows one button per map entry, with the entry's
 * value as the text, and reports the entry's key on a tap. The key for a row comes from turning
 * the map's key set into an array and indexing it by position. Rows therefore follow the map's
 * iteration order, which is insertion order for a LinkedHashMap.
 */
package jp.co.obroto.hwsearch;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import jp.co.obroto.hwsearch.Interfaces.ModalBottomSheetCallback;

public class ModalBottomSheetRecyclerViewAdapter extends RecyclerView.Adapter<ModalBottomSheetRecyclerViewAdapter.ViewHolder> {

    private Map<String, String> values;
    private final ModalBottomSheetCallback mCallback;

    public ModalBottomSheetRecyclerViewAdapter(Map<String, String> values, ModalBottomSheetCallback callback) {
        this.values = values;
        mCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.modal_bottom_sheet_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // With a null or empty map the holder is left unbound, although getItemCount already
        // yields no rows in those cases.
        if (values != null && values.size() != 0) {
            // Example: for keys a, b and c, position 1 gives b; every bind copies the whole key
            // set, so the cost grows with the size of the map.
            String key = (String)values.keySet().toArray()[position];

            // The position is stored as the button's tag and read back on click, not captured by
            // the listener.
            holder.mItemButton.setTag(Integer.valueOf(position));
            holder.mItemButton.setText(values.get(key));
            holder.mItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (int)view.getTag();
                    if (mCallback != null && values != null && position <= values.size()) {
                        // The key is looked up again at click time, so the map contents at that
                        // moment decide what is reported.
                        String key = (String)values.keySet().toArray()[position];
                        mCallback.didTapItem(key);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView never reuses one row's view for
        // another position.
        return position;
    }

    @Override
    public int getItemCount() {
        if (values == null) { return 0; }
        else { return values.size(); }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final Button mItemButton;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // The holder keeps both the row view and its button, so binding does no view lookups.
            mItemButton = view.findViewById(R.id.modal_bottom_sheet_list_item_button);
        }
    }
}
