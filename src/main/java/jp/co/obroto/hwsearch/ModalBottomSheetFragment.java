/*
 * Bottom sheet that lists the entries of a LinkedHashMap as tappable rows plus a cancel button,
 * and reports the tapped key or the cancel to a ModalBottomSheetCallback. newInstance stores the
 * map and the callback directly in fields. onViewCreated then builds the list through
 * ModalBottomSheetRecyclerViewAdapter, so the rows follow the map's insertion order. Neither a tap
 * nor the cancel button dismisses the sheet in this code.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.LinkedHashMap;

import jp.co.obroto.hwsearch.Interfaces.ModalBottomSheetCallback;

public class ModalBottomSheetFragment extends BottomSheetDialogFragment {

    static String TAG = "ModalBottomSheetFragment";

    private RecyclerView mRecyclerView;
    private ModalBottomSheetRecyclerViewAdapter mAdapter;
    private Button mCancelButton;

    /**
     * Starts as an empty map, so a sheet made through the no-argument constructor has no rows to
     * show.
     */
    private LinkedHashMap<String, String> values = new LinkedHashMap<>();
    ModalBottomSheetCallback mCallback;

    public ModalBottomSheetFragment() {
    }

    public static ModalBottomSheetFragment newInstance(LinkedHashMap<String, String> values, ModalBottomSheetCallback mCallback) {
        ModalBottomSheetFragment fragment = new ModalBottomSheetFragment();
        // Values and callback are kept only in fields, not in arguments, so after recreation by
        // the system both are defaults and the sheet closes itself (see onViewCreated).
        fragment.values = values;
        fragment.mCallback = mCallback;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.modal_bottom_sheet_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.modal_bottom_sheet_recycler_view);
        mCancelButton = view.findViewById(R.id.modal_bottom_sheet_cancel_button);

        Context context = getContext();
        // Without a callback (a sheet the system recreated) there is no one to report a choice
        // or a cancel to, so the sheet closes.
        if (context != null && mCallback != null) {

            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The divider is added each time a view is created, and a new RecyclerView comes with
            // each new view.
            DividerItemDecoration decoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            mRecyclerView.addItemDecoration(decoration);
            mAdapter = new ModalBottomSheetRecyclerViewAdapter(values, mCallback);
            mRecyclerView.setAdapter(mAdapter);

            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the callback is told; the sheet stays open unless the callback closes
                    // it.
                    mCallback.didTapCancel();
                }
            });
        } else {
            dismiss();
        }
    }
}
