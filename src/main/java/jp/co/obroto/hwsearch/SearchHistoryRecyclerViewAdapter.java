/*
 * Renders each saved search as a list row and turns row taps into callbacks. onBindViewHolder
 * rebuilds a Bundle from each History through createQuery, then joins the values it finds into one
 * string per section: keywords, wage, employment status, preference flags, age range and a
 * multi-line block of other conditions. The edit-mode flag decides, at bind time, whether the row
 * body or the delete icon gets the click listener. Both handlers read the row index from the view
 * tag set during binding and pass it to the SearchHistoryAdapterCallback, and deletion first asks
 * for confirmation in a dialog.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.obroto.hwsearch.Interfaces.SearchHistoryAdapterCallback;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.model.History;

public class SearchHistoryRecyclerViewAdapter extends RecyclerView.Adapter<SearchHistoryRecyclerViewAdapter.ViewHolder>
{
    private final Context mContext;
    /**
     * Static, so the list passed to the latest constructor call is the one every instance reads
     * for counts, binding and click lookups.
     */
    private static ArrayList<History> mHistories;
    /**
     * May be null; both click handlers check it before calling, so a null callback makes taps do
     * nothing.
     */
    private final SearchHistoryAdapterCallback mCallback;
    private boolean isEditMode = false;

    public SearchHistoryRecyclerViewAdapter(Context context, ArrayList<History> histories, SearchHistoryAdapterCallback callback, boolean editMode)
    {
        mContext = context;
        mHistories = histories;
        mCallback = callback;
        // Only records the flag; rows pick up the mode when they are bound.
        changeEditMode(editMode);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is still passed so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // The click handlers read this tag instead of capturing the position, since a recycled
        // holder gets a new index each time it is bound.
        holder.mView.setTag(position);
        holder.mImageView.setTag(position);

        // Each section below checks containsKey before reading, so an absent key leaves its part
        // of the row out instead of adding a null.
        Bundle bundle = mHistories.get(position).createQuery();

        // A 1-based label, so position 2 shows as "3.".
        String text = String.valueOf(position + 1) + ".";
        holder.mNumber.setText(text);

        // The "、" separator is added only when k1 already gave text, so a bundle with only k2
        // shows that value alone.
        text = "";
        text += (bundle.containsKey("k1")) ? bundle.getString("k1") : "";
        if (bundle.containsKey("k2"))
        {
            text += (!text.isEmpty()) ? "、" : "";
            text += bundle.getString("k2");
        }
        // Every section sets its text even when it is empty, so a recycled row never keeps text
        // from the search it showed before.
        holder.mKeywords.setText(text);

        text = "";
        text += (bundle.containsKey("ct")) ? bundle.getString("ct") : "";
        if (bundle.containsKey("cn"))
        {
            text += (!text.isEmpty()) ? "、" : "";
            // "cn" must hold a decimal integer string, or parseInt throws while binding. The value
            // is grouped by the default locale, so "200000" shows as "200,000円以上" where the comma
            // is that locale's separator.
            text += String.format(Locale.getDefault(), "%,d", Integer.parseInt(bundle.getString("cn")));
            text += "円以上";
        }
        holder.mChingin.setText(text);

        text = "";
        text += (bundle.containsKey("es")) ? bundle.getString("es") : "";
        holder.mEmploymentStatus.setText(text);

        // Preference flags appear in this fixed key order, from nf to live_in, joined with "、",
        // whatever order they were stored in.
        text = "";
        if (bundle.containsKey("nf"))
        {
            text += (text.isEmpty()) ? "" : "";
            text += bundle.getString("nf");
        }
        if (bundle.containsKey("gf"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("gf");
        }
        if (bundle.containsKey("kf"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("kf");
        }
        if (bundle.containsKey("mf"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("mf");
        }
        if (bundle.containsKey("mc"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("mc");
        }
        if (bundle.containsKey("ot"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("ot");
        }
        if (bundle.containsKey("bonus"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("bonus");
        }
        if (bundle.containsKey("no_transfer"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("no_transfer");
        }
        if (bundle.containsKey("live_in"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("live_in");
        }
        holder.mKodawari.setText(text);

        // Either end of the range may be missing; an="20" with ax="35" gives "20才以上、35才以下", and ax
        // alone gives "35才以下".
        String age = "";
        if (bundle.containsKey("an"))
        {
            age += bundle.getString("an") + "才以上";
        }
        if (bundle.containsKey("ax"))
        {
            age += (age.isEmpty()) ? "" : "、";
            age += bundle.getString("ax") + "才以下";
        }
        holder.mAge.setText(age);

        // The selection-method values are gathered first and only become the first section of
        // otherCond if at least one key is present.
        text = "";
        if (bundle.containsKey("int_req"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("int_req");
        }
        if (bundle.containsKey("es_req"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("es_req");
        }
        if (bundle.containsKey("exam_req"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("exam_req");
        }
        // otherCond stacks each non-empty section as a bracketed heading plus its values, one
        // section per line. For example int_req="面接" and sat_off="土" give "【選考方法】面接\n【希望する休日】土".
        String otherCond = "";
        otherCond += (!text.equals("")) ? "【選考方法】" + text : "";

        // For k_renewable only the key's presence counts: the row shows the string resource, not
        // the stored value.
        text = "";
        if (bundle.containsKey("k_renewable"))
        {
            text += (text.isEmpty()) ? "" : "";
            text += mContext.getString(R.string.k_renewable_display);
        }
        if (bundle.containsKey("k_renew"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("k_renew");
        }
        if (bundle.containsKey("k_renew_cond"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("k_renew_cond");
        }
        if (!text.equals(""))
        {
            // A newline goes in only when an earlier section was already added, so the block never
            // starts with a blank line.
            otherCond += (otherCond.isEmpty()) ? "" : "\n";
            otherCond += "【契約更新の可能性】" + text;
        }

        // The insurance and retirement keys are joined in this fixed order under one heading.
        text = "";
        if (bundle.containsKey("koyo_ins"))
        {
            text += (text.isEmpty()) ? "" : "";
            text += bundle.getString("koyo_ins");
        }
        if (bundle.containsKey("rosai_ins"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("rosai_ins");
        }
        if (bundle.containsKey("kosai_ins"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("kosai_ins");
        }
        if (bundle.containsKey("kenko_ins"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("kenko_ins");
        }
        if (bundle.containsKey("kosei_ins"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("kosei_ins");
        }
        if (bundle.containsKey("zk_ins"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("zk_ins");
        }
        if (bundle.containsKey("c_pension"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("c_pension");
        }
        if (bundle.containsKey("ret_fee"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("ret_fee");
        }
        if (bundle.containsKey("ret_aid"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("ret_aid");
        }
        if (!text.equals(""))
        {
            otherCond += (otherCond.isEmpty()) ? "" : "\n";
            otherCond += "【加入保険等】" + text;
        }

        // The day-off keys run from Monday to Sunday, then holidays and other, so the listed days
        // keep that order.
        text = "";
        if (bundle.containsKey("mon_off"))
        {
            text += (text.isEmpty()) ? "" : "";
            text += bundle.getString("mon_off");
        }
        if (bundle.containsKey("tue_off"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("tue_off");
        }
        if (bundle.containsKey("wed_off"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("wed_off");
        }
        if (bundle.containsKey("thu_off"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("thu_off");
        }
        if (bundle.containsKey("fri_off"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("fri_off");
        }
        if (bundle.containsKey("sat_off"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("sat_off");
        }
        if (bundle.containsKey("sun_off"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("sun_off");
        }
        if (bundle.containsKey("holiday_off"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("holiday_off");
        }
        if (bundle.containsKey("other_off"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("other_off");
        }
        if (!text.equals(""))
        {
            otherCond += (otherCond.isEmpty()) ? "" : "\n";
            otherCond += "【希望する休日】" + text;
        }

        // five_day_week is a single value, but it follows the same pattern so that its heading
        // appears only when the key is set.
        text = "";
        if (bundle.containsKey("five_day_week"))
        {
            text += (text.isEmpty()) ? "" : "";
            text += bundle.getString("five_day_week");
        }
        if (!text.equals(""))
        {
            otherCond += (otherCond.isEmpty()) ? "" : "\n";
            otherCond += "【週休二日】" + text;
        }

        // Single and family housing share one heading, in that order.
        text = "";
        if (bundle.containsKey("sgl_res"))
        {
            text += (text.isEmpty()) ? "" : "";
            text += bundle.getString("sgl_res");
        }
        if (bundle.containsKey("fam_res"))
        {
            text += (text.isEmpty()) ? "" : "、";
            text += bundle.getString("fam_res");
        }
        if (!text.equals(""))
        {
            otherCond += (otherCond.isEmpty()) ? "" : "\n";
            otherCond += "【入居可能住宅】" + text;
        }

        holder.mOtherCond.setText(otherCond);

        // The mode is read at each bind, so calling changeEditMode alone doesn't change rows
        // already on screen until they are bound again.
        if (isEditMode)
        {
            setupEditMode(holder);
        }
        else
        {
            setupNormalMode(holder);
        }
    }

    @Override
    public int getItemCount()
    {
        // The row count comes straight from the shared list, so it has to match the list's size at
        // the moment RecyclerView asks.
        return mHistories.size();
    }

    public void changeEditMode(boolean enabled)
    {
        isEditMode = enabled;
    }

    /**
     * Shows the delete icon and makes only that icon clickable; the row body stops reacting so a
     * tap can't open a search while editing.
     */
    private void setupEditMode(ViewHolder holder)
    {
        holder.mImageView.setVisibility(View.VISIBLE);

        // Clearing the listener matters because the holder may have been set up in normal mode
        // earlier.
        holder.mView.setOnClickListener(null);

        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index comes from the tag written in onBindViewHolder and is used both for
                // the lookup and for the callback.
                int position = (Integer)v.getTag();
                History history = mHistories.get(position);
                // The dialog names the entry by keyword and place joined with "、", leaving out
                // whichever is empty; with both empty only the number is shown.
                String text = history.getKeyword().isEmpty() ? "" : history.getKeyword();
                text = text + (history.getPlace().isEmpty() ? "" : (!text.isEmpty() ? "、" : "") + history.getPlace());
                new AlertDialog.Builder(mContext)
                        .setTitle("検索履歴削除")
                        .setMessage(String.valueOf(position + 1) + ". " + text + " を削除します")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback is only called after OK; Cancel just closes the
                                // dialog and nothing is removed.
                                if (mCallback != null)
                                {
                                    mCallback.deleteHistory(position);
                                }
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        });
    }

    /**
     * Mirror of setupEditMode: the icon is hidden and loses its listener, and the whole row
     * becomes the tap target.
     */
    private void setupNormalMode(ViewHolder holder)
    {
        // GONE rather than INVISIBLE, so the hidden icon takes no space in the row's layout.
        holder.mImageView.setVisibility(View.GONE);

        holder.mImageView.setOnClickListener(null);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the row's tag, set together with the icon's tag during
                // binding.
                int position = (Integer)v.getTag();
                if (mCallback != null)
                {
                    mCallback.didTapHistory(position);

                    // The analytics event is sent only after a tap has gone to a non-null
                    // callback, so taps that do nothing are not counted.
                    FirebaseLogging.getInstance().send(FirebaseEventType.SEARCH_HISTORY_LIST_CLICKED);
                }
            }
        });
    }

    /**
     * Looks up the row's views once when the holder is created, so binding only sets text,
     * visibility and listeners.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public final View mView;
        public final TextView mNumber;
        public final TextView mKeywords;
        public final TextView mChingin;
        public final TextView mEmploymentStatus;
        public final TextView mKodawari;
        public final TextView mAge;
        public final TextView mOtherCond;
        public final ImageView mImageView;

        public ViewHolder(View view)
        {
            super(view);
            mView = view;
            mNumber = view.findViewById(R.id.number);
            mKeywords = view.findViewById(R.id.keywords);
            mChingin = view.findViewById(R.id.chingin);
            mEmploymentStatus = view.findViewById(R.id.employment_status);
            mKodawari = view.findViewById(R.id.kodawari);
            mAge = view.findViewById(R.id.age);
            mOtherCond = view.findViewById(R.id.other_cond);
            // The delete control is this ImageView; its visibility and listener are switched by
            // the edit and normal setup methods.
            mImageView = view.findViewById(R.id.button_delete);
        }
    }
}
