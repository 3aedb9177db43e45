/*
 * Builds the rows of the kept-jobs list in a RecyclerView from a list of FavoriteJob entries. A
 * null or empty list is shown as one placeholder row, whose holder loads an AdMob banner that the
 * adapter keeps until destroyAdView releases it. Otherwise each job's source picks the full or the
 * standby layout, and onBindViewHolder fills that holder's text views and, for "hw" jobs, an
 * expiry label. Each bind stores the row position as a tag on the row and on its delete button,
 * and the listeners set up for edit or normal mode read that tag back to find the job for the
 * callback. changeEditMode only sets a flag, so rows switch mode when they are next bound.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import jp.co.obroto.hwsearch.Interfaces.KeepListAdapterCallback;
import jp.co.obroto.hwsearch.model.FavoriteJob;

/**
 * Adapter for the keep list.
 */
public class KeepListFragmentRecyclerViewAdapter extends RecyclerView.Adapter<KeepListFragmentRecyclerViewAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<FavoriteJob> mFavoriteJobs;
    private final KeepListAdapterCallback mCallback;
    /**
     * Read on every bind; changing it does not rebind existing rows by itself.
     */
    private boolean isEditMode = false;
    /**
     * Set only when the empty-row layout is inflated, and cleared again by destroyAdView.
     */
    private AdView mAdMobBanner;

    public KeepListFragmentRecyclerViewAdapter(Context context, ArrayList<FavoriteJob> favoriteJobs, KeepListAdapterCallback callback, boolean isEditMode) {
        mContext = context;
        mFavoriteJobs = favoriteJobs;
        mCallback = callback;
        changeEditMode(isEditMode);
    }

    public void destroyAdView() {
        // AdView の切断
        if (mAdMobBanner == null) {
            return;
        } else {
            // Detaching from the parent before destroy() keeps a destroyed banner out of the view
            // tree, and nulling the field makes any later call return at once.
            if (mAdMobBanner.getParent() != null) {
                ((ViewGroup) mAdMobBanner.getParent()).removeView(mAdMobBanner);
            }
            mAdMobBanner.destroy();
            mAdMobBanner = null;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // ここではまだ View の中身は設定されていない
        View view;
        if (viewType != R.layout.fragment_keep_list_empty) {

            // viewType is the layout that getItemViewType picked from the job's source. "hw" jobs
            // get the full layout, and all others get the standby layout.
            if (viewType == R.layout.fragment_keep_list) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_keep_list, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_keep_list_standby, parent, false);
            }

        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_keep_list_empty, parent, false);

            // 広告のロード
            mAdMobBanner = view.findViewById(R.id.admob_banner_keep_list);
            // The ad is requested when the empty holder is created, not at bind, so rebinding the
            // same empty row does not reload it.
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdMobBanner.loadAd(adRequest);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The placeholder row gets no tags and no listeners, so tapping it does nothing.
        if (mFavoriteJobs == null || mFavoriteJobs.size() <= 0) {
            return;
        }

        // 位置と紐づけ
        holder.mView.setTag(position);
        // Tags are rewritten on every bind, so a reused holder always reports the position of the
        // row it now shows.
        holder.mDeleteView.setTag(position);

        // 要素の設定
        if (position < mFavoriteJobs.size()) {
            FavoriteJob favoriteJob = mFavoriteJobs.get(position);
            // Uses the same source test as getItemViewType, so "hw" jobs are bound into the full
            // layout that holds the kjno and expired_flag views.
            if (favoriteJob.getJobSource().equals("hw")) {
                holder.setText("companyName", favoriteJob.getCompanyName());
                holder.setText("jobTitle", favoriteJob.getJobTitle());
                holder.setText("expireDate", favoriteJob.getExpireDate());
                String url = favoriteJob.getUrl();
                // The shown number is the last 14 characters of the URL, e.g. a 50-character URL
                // gives substring(36). The URL must have at least 14 characters, or substring
                // throws.
                holder.setText("kjno", url.substring(url.length() - 14));

                holder.setUIPartsBasedOnExpireDate(favoriteJob);
            } else {
                // Fields with no matching view in the standby layout are mapped to null and
                // skipped by setText.
                holder.setText("companyName", favoriteJob.getCompanyName());
                holder.setText("jobTitle", favoriteJob.getJobTitle());
                holder.setText("openDate", favoriteJob.getOpenDate());
                holder.setText("siteName", favoriteJob.getSiteName());
            }

        }

        // 編集モード対応
        if (isEditMode) {
            // Both branches reset visibility and listeners, because a reused holder keeps whatever
            // its previous row set.
            setupEditMode(holder);
        } else {
            setupNormalMode(holder);
        }

    }

    @Override
    public int getItemCount() {
        // Reports one row when there are no jobs so the placeholder and its ad still show, e.g. 0
        // jobs gives 1 and 3 jobs gives 3.
        return mFavoriteJobs != null && mFavoriteJobs.size() > 0 ? mFavoriteJobs.size() : 1;
    }

    // 編集モードのレイアウト変更のために呼ばれる
    public void changeEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    // 編集モード時のイベント設定
    private void setupEditMode(final ViewHolder holder) {

        holder.mDeleteView.setVisibility(View.VISIBLE);
        // Row taps are cleared so that in edit mode only the delete button reacts.
        holder.mView.setOnClickListener(null);

        holder.mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the tag set in onBindViewHolder; the size check skips
                // taps on a row whose job has been removed from the list since that bind.
                int position = (Integer) v.getTag();
                if (mFavoriteJobs != null && position < mFavoriteJobs.size() && mCallback != null) {
                    FavoriteJob favoriteJob = mFavoriteJobs.get(position);
                    mCallback.didTapDelete(favoriteJob);
                }
            }
        });
    }

    // 通常モード時のイベント設定
    private void setupNormalMode(ViewHolder holder) {

        holder.mDeleteView.setVisibility(View.GONE);
        // Clearing the delete listener matters because the button is only hidden, and a reused
        // holder may carry the edit-mode listener.
        holder.mDeleteView.setOnClickListener(null);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                if (mFavoriteJobs != null && position < mFavoriteJobs.size() && mCallback != null) {
                    FavoriteJob favoriteJob = mFavoriteJobs.get(position);
                    mCallback.showSearchResult(favoriteJob);
                }
            }
        });
    }


    /**
     * An inner class because it needs the adapter's mContext to look up view ids by name.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final LinearLayout mKeepItemLayout; // 単一のアイテムView
        public final TextView mKjno;
        public final ImageView mDeleteView;
        public final TextView mExpiredFlag;
        /**
         * Maps each name in FavoriteJob.fields to the view in this layout whose id has the same
         * name.
         */
        public final HashMap<String, TextView> mPartView = new HashMap<>();// 単一のアイテムViewの一部

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mKeepItemLayout = view.findViewById(R.id.keep_item_layout);
            mKjno = view.findViewById(R.id.kjno);
            mDeleteView = view.findViewById(R.id.button_delete);
            mExpiredFlag = view.findViewById(R.id.expired_flag);
            // Ids are resolved by name at run time, once per field for each new holder, so a field
            // is only filled if the layout has a view id spelled exactly like its name.
            for (int i = 0; i < FavoriteJob.fields.size(); i++) {
                mPartView.put(FavoriteJob.fields.get(i),
                        view.findViewById(
                                mContext.getResources().getIdentifier(FavoriteJob.fields.get(i), "id", mContext.getPackageName())
                        )
                );
            }
        }

        /**
         * Values for fields whose view is absent from this layout are dropped without error.
         */
        public void setText(String fieldName, String fieldValue) {
            // 求人番号は HashMap を使わず mKjno に直接設定
            if (fieldName.equals("kjno")) {
                if (mKjno != null) {
                    mKjno.setText(fieldValue);
                }
            } else {
                // TextView の取得
                TextView partView = mPartView.get(fieldName);
                // 文字列の更新
                if (partView != null) {
                    partView.setText(fieldValue);
                }
            }
        }

        public void setUIPartsBasedOnExpireDate(FavoriteJob job) {
            // 掲載期限切れFLAGの設定
            if (mExpiredFlag == null) {
                return;
            }
            // Formatting today and parsing it back drops the time of day, so both dates fall at
            // midnight in the default time zone and the difference is a whole number of days.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(
                    "yyyy\u5e74MM\u6708dd\u65e5",
                    Locale.getDefault()
            );
            String expiredFlag = "";
            Date today = null;
            Date expireDate;
            try {
                today = dateFormatter.parse(dateFormatter.format(new Date()));
                expireDate = dateFormatter.parse(job.getExpireDate());
                if (today != null && expireDate != null) {
                    // Example: an expiry three days after today gives 3 and a countdown label; one
                    // two days past gives -2 and the ended label.
                    long diff = (expireDate.getTime() - today.getTime()) / (1000 * 60 * 60 * 24); // 差分の日数 = 残り時間(ミリ秒) / (1日の時間(ミリ秒))
                    if (diff < 0) {
                        expiredFlag = "\u7d42\u4e86"; // 終了表示
                        mExpiredFlag.setTextColor(mContext.getResources().getColor(R.color.colorNormalTextColor));
                    } else if (diff == 0) {
                        expiredFlag = "\u672c\u65e5\u307e\u3067"; // 本日まで表示
                        mExpiredFlag.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    } else if (diff <= 7) {
                        expiredFlag = "\u3042\u3068" + diff + "\u65e5\u3067\u7d42\u4e86";
                        mExpiredFlag.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                    }
                    // Setting the text even when empty clears a label left by the holder's
                    // previous row; the text color is left as it was in that case.
                    mExpiredFlag.setText(expiredFlag);
                }
            } catch (ParseException e) {
                // On a date that cannot be parsed the label keeps whatever it showed before.
                e.printStackTrace();
            }
        }
    }


    // 行のレイアウトを返す
    @Override
    public int getItemViewType(int position) {
        // The view type is the row's layout, so a holder is only reused for a row with the same
        // layout, also after the list changes from empty to jobs or back.
        if (mFavoriteJobs == null || mFavoriteJobs.size() <= 0) {
            return R.layout.fragment_keep_list_empty;
        }
        // Reads the job source directly, so every job must have a non-null source.
        return mFavoriteJobs.get(position).getJobSource().equals("hw") ? R.layout.fragment_keep_list : R.layout.fragment_keep_list_standby;
    }

}
