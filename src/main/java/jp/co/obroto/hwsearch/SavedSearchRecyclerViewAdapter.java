/*
 * Shows the user's saved search conditions (FavoriteQuery) in a RecyclerView, one row per query,
 * or a single placeholder row with an AdMob banner when the list is empty. onBindViewHolder turns
 * each query's fields into display strings, joining items with "、" and putting the other
 * conditions under bracketed headings, one heading per line. The isEditMode flag, set through
 * changeEditMode and applied on the next bind, chooses the row's behavior. In normal mode a row
 * tap passes the query's Bundle to the callback. In edit mode a delete icon asks for confirmation,
 * deletes the query and asks the callback to reload. destroyAdView releases the banner made for
 * the empty state.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.obroto.hwsearch.Interfaces.SavedSearchAdapterCallback;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.model.FavoriteQuery;
import jp.co.obroto.hwsearch.model.Query;

public class SavedSearchRecyclerViewAdapter extends
        RecyclerView.Adapter<SavedSearchRecyclerViewAdapter.ViewHolder> {

    private final Context mContext;
    private final ArrayList<FavoriteQuery> mFavoriteQueries;
    private final SavedSearchAdapterCallback mCallback;
    /**
     * Assigned only when onCreateViewHolder inflates the empty-state layout; stays null for a
     * non-empty list and is set back to null by destroyAdView.
     */
    private AdView mAdMobBanner;
    /**
     * Read on every bind, so a change through changeEditMode shows up only after the rows are
     * bound again.
     */
    private boolean isEditMode = false;

    /**
     * Caches the row's views once per holder so binding does no repeated lookups; the fields are
     * used only when a real query row is bound.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNumber;
        public final TextView mKeywords;
        public final TextView mChingin;
        public final TextView mEmploymentStatus;
        public final TextView mKodawari;
        public final TextView mAge;
        public final TextView mOtherCond;
        public final ImageView mImageView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNumber = view.findViewById(R.id.number);
            mKeywords = view.findViewById(R.id.keywords);
            mChingin = view.findViewById(R.id.chingin);
            mEmploymentStatus = view.findViewById(R.id.employment_status);
            mKodawari = view.findViewById(R.id.kodawari);
            mAge = view.findViewById(R.id.age);
            mOtherCond = view.findViewById(R.id.other_cond);
            // The delete button, which is visible and clickable only in edit mode.
            mImageView = view.findViewById(R.id.button_delete);
        }
    }

    public SavedSearchRecyclerViewAdapter(Context context,
                                          ArrayList<FavoriteQuery> favoriteQueries,
                                          SavedSearchAdapterCallback callback,
                                          boolean isEditMode) {
        mContext = context;
        mFavoriteQueries = favoriteQueries;
        mCallback = callback;
        changeEditMode(isEditMode);
    }

    /**
     * Detaches the banner from its parent before destroying it, then clears the field. A second
     * call, or a call when no empty layout was ever inflated, returns at once.
     */
    public void destroyAdView() {
        if (mAdMobBanner == null) {
            return;
        }
        if (mAdMobBanner.getParent() != null) {
            ((ViewGroup) mAdMobBanner.getParent()).removeView(mAdMobBanner);
        }
        mAdMobBanner.destroy();
        mAdMobBanner = null;
    }

    @Override
    public SavedSearchRecyclerViewAdapter.ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {
        View view;
        // The empty case pairs with getItemCount returning 1, so exactly one holder is made with
        // the placeholder layout, and a new ad request is made each time it is inflated.
        if (mFavoriteQueries == null || mFavoriteQueries.size() <= 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_saved_search_empty, parent, false);

            // バナー広告を作成
            mAdMobBanner = view.findViewById(R.id.admob_banner_saved_search);
            // 広告リクエストを作成
            AdRequest adRequest = new AdRequest.Builder().build();
            // 広告読み込み
            mAdMobBanner.loadAd(adRequest);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.search_history, parent, false);
        }
        return new SavedSearchRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SavedSearchRecyclerViewAdapter.ViewHolder holder,
                                 int position) {

        // The placeholder row has no query to show, and this early return also skips
        // setupEditMode/setupNormalMode, so it gets no click listeners.
        if (mFavoriteQueries == null || mFavoriteQueries.size() <= 0) {
            return;
        }

        // The position is stored as a tag on both clickable views so their listeners look up the
        // query at click time; setting it on every bind keeps it current after a rebind.
        holder.mView.setTag(position);
        holder.mImageView.setTag(position);
        holder.mNumber.setVisibility(View.GONE); // 保存条件ではいらない

        // FavoriteQuery設定
        if (position < mFavoriteQueries.size()) {
            FavoriteQuery favoriteQuery = mFavoriteQueries.get(position);

            // Keyword and place are joined only when both are non-empty: keyword "A" and place "B"
            // give "A、B", an empty keyword gives "B", and an empty place leaves "A".
            String keywordPlace = favoriteQuery.getKeyword();
            if (!keywordPlace.isEmpty() && !favoriteQuery.getPlace().isEmpty()) {
                keywordPlace += "、" + favoriteQuery.getPlace();
            } else if (keywordPlace.isEmpty() && !favoriteQuery.getPlace().isEmpty()) {
                keywordPlace += favoriteQuery.getPlace();
            }
            holder.mKeywords.setText(keywordPlace); // キーワード、勤務地

            String salary = Query.convertSalaryType(favoriteQuery.getSalaryType());
            // Formats with the device locale's grouping, so a minimum of 180000 becomes
            // "180,000円以上" where the comma is the separator; it is appended only when the minimum
            // is above 0.
            String salaryMin = String.format(Locale.getDefault(), "%,d",
                    favoriteQuery.getSalaryMin()) + "円以上";
            if (!salary.isEmpty() && favoriteQuery.getSalaryMin() > 0) {
                salary += "、" + salaryMin;
            } else if (salary.isEmpty() && favoriteQuery.getSalaryMin() > 0) {
                salary += salaryMin;
            }
            holder.mChingin.setText(salary); // 賃金タイプ、賃金最低値

            String jobType = Query.convertJobType(favoriteQuery.getJobType());
            holder.mEmploymentStatus.setText(jobType);// 雇用形態

            // Each step appends the next text, with "、" only when both the text so far and the
            // next text are non-empty. For example, empty no-age text, then "X", then "Y" build
            // "X、Y", and empty texts are skipped.
            String kodawari = favoriteQuery.getNoAgeText();
            kodawari += !kodawari.isEmpty() && !favoriteQuery.getNoAcademicText().isEmpty()
                    ? "、" + favoriteQuery.getNoAcademicText() : favoriteQuery.getNoAcademicText();
            kodawari += !kodawari.isEmpty() && !favoriteQuery.getNoExpText().isEmpty()
                    ? "、" + favoriteQuery.getNoExpText() : favoriteQuery.getNoExpText();
            kodawari += !kodawari.isEmpty() && !favoriteQuery.getNoLicenseText().isEmpty()
                    ? "、" + favoriteQuery.getNoLicenseText() : favoriteQuery.getNoLicenseText();
            kodawari += !kodawari.isEmpty() && !favoriteQuery.getMyCarText().isEmpty()
                    ? "、" + favoriteQuery.getMyCarText() : favoriteQuery.getMyCarText();
            kodawari += !kodawari.isEmpty() && !favoriteQuery.getNoOvertimeText().isEmpty()
                    ? "、" + favoriteQuery.getNoOvertimeText() : favoriteQuery.getNoOvertimeText();
            kodawari += !kodawari.isEmpty() && !favoriteQuery.getBonusText().isEmpty()
                    ? "、" + favoriteQuery.getBonusText() : favoriteQuery.getBonusText();
            kodawari += !kodawari.isEmpty() && !favoriteQuery.getNoTransferText().isEmpty()
                    ? "、" + favoriteQuery.getNoTransferText() : favoriteQuery.getNoTransferText();
            kodawari += !kodawari.isEmpty() && !favoriteQuery.getLiveInText().isEmpty()
                    ? "、" + favoriteQuery.getLiveInText() : favoriteQuery.getLiveInText();
            holder.mKodawari.setText(kodawari); // こだわり条件

            // Zero means no bound: min 20 and max 0 give "20才以上", min 0 and max 40 give "40才以下",
            // and both give "20才以上、40才以下".
            String age = "";
            if (favoriteQuery.getAgeMin() > 0) {
                age += String.valueOf(favoriteQuery.getAgeMin()) + "才以上";
            }
            // Built unconditionally but used only when the maximum is above 0.
            String ageMax = String.valueOf(favoriteQuery.getAgeMax()) + "才以下";
            if (!age.isEmpty() && favoriteQuery.getAgeMax() > 0) {
                age += "、" + ageMax;
            } else if (age.isEmpty() && favoriteQuery.getAgeMax() > 0) {
                age += ageMax;
            }
            holder.mAge.setText(age); // 年齢範囲

            // Collects sections such as "【選考方法】…". Each section is added only if its items are
            // non-empty, items within it are joined with "、", and sections are separated by "\n".
            String option = ""; // その他条件
            // 選考方法
            String method = "";
            if (!favoriteQuery.getInterviewRequiredText().equals("")) {
                method += favoriteQuery.getInterviewRequiredText();
            }
            if (!favoriteQuery.getEsRequiredText().equals("")) {
                method += method.isEmpty() ? "" : "、";
                method += favoriteQuery.getEsRequiredText();
            }
            if (!favoriteQuery.getExamRequiredText().equals("")) {
                method += method.isEmpty() ? "" : "、";
                method += favoriteQuery.getExamRequiredText();
            }
            if (!method.equals("")) {
                option += "【選考方法】" + method;
            }
            // 契約更新可能有無
            String renew = "";
            if (!favoriteQuery.getKRenewableText().equals("")) {
                // Only the presence of the renewable text matters; the displayed words come from
                // the string resource, not from the query.
                renew += mContext.getString(R.string.k_renewable_display);
            }
            // 契約更新回数
            if (!favoriteQuery.getKRenewText().equals("")) {
                renew += renew.isEmpty() ? "" : "、";
                renew += favoriteQuery.getKRenewText();
            }
            // 更新条件
            if (!favoriteQuery.getKRenewCondText().equals("")) {
                renew += renew.isEmpty() ? "" : "、";
                renew += favoriteQuery.getKRenewCondText();
            }
            if (!renew.equals("")) {
                // A newline is added only when an earlier section exists, so the text never starts
                // with a blank line.
                option += option.isEmpty() ? "" : "\n";
                option += "【契約更新の可能性】" + renew;
            }
            // 社会保険
            String insurance = "";
            if (!favoriteQuery.getKoyoInsuranceText().equals("")) {
                insurance += favoriteQuery.getKoyoInsuranceText();
            }
            if (!favoriteQuery.getRosaiInsuranceText().equals("")) {
                insurance += insurance.isEmpty() ? "" : "、";
                insurance += favoriteQuery.getRosaiInsuranceText();
            }
            if (!favoriteQuery.getKosaiInsuranceText().equals("")) {
                insurance += insurance.isEmpty() ? "" : "、";
                insurance += favoriteQuery.getKosaiInsuranceText();
            }
            if (!favoriteQuery.getKenkoInsuranceText().equals("")) {
                insurance += insurance.isEmpty() ? "" : "、";
                insurance += favoriteQuery.getKenkoInsuranceText();
            }
            if (!favoriteQuery.getKoseiInsuranceText().equals("")) {
                insurance += insurance.isEmpty() ? "" : "、";
                insurance += favoriteQuery.getKoseiInsuranceText();
            }
            if (!favoriteQuery.getZkInsuranceText().equals("")) {
                insurance += insurance.isEmpty() ? "" : "、";
                insurance += favoriteQuery.getZkInsuranceText();
            }
            // 企業年金
            if (!favoriteQuery.getCorporatePensionText().equals("")) {
                insurance += insurance.isEmpty() ? "" : "、";
                insurance += favoriteQuery.getCorporatePensionText();
            }
            // 退職金
            if (!favoriteQuery.getRetirementFeeText().equals("")) {
                insurance += insurance.isEmpty() ? "" : "、";
                insurance += favoriteQuery.getRetirementFeeText();
            }
            // 退職給付金
            if (!favoriteQuery.getRetirementAidText().equals("")) {
                insurance += insurance.isEmpty() ? "" : "、";
                insurance += favoriteQuery.getRetirementAidText();
            }
            if (!insurance.equals("")) {
                option += option.isEmpty() ? "" : "\n";
                option += "【加入保険等】" + insurance;
            }
            // 休日
            String daysOff = "";
            // 月曜日
            if (!favoriteQuery.getMondayOffText().equals("")) {
                daysOff += favoriteQuery.getMondayOffText();
            }
            // 火曜日
            if (!favoriteQuery.getTuesdayOffText().equals("")) {
                daysOff += daysOff.isEmpty() ? "" : "、";
                daysOff += favoriteQuery.getTuesdayOffText();
            }
            // 水曜日
            if (!favoriteQuery.getWednesdayOffText().equals("")) {
                daysOff += daysOff.isEmpty() ? "" : "、";
                daysOff += favoriteQuery.getWednesdayOffText();
            }
            // 木曜日
            if (!favoriteQuery.getThursdayOffText().equals("")) {
                daysOff += daysOff.isEmpty() ? "" : "、";
                daysOff += favoriteQuery.getThursdayOffText();
            }
            // 金曜日
            if (!favoriteQuery.getFridayOffText().equals("")) {
                daysOff += daysOff.isEmpty() ? "" : "、";
                daysOff += favoriteQuery.getFridayOffText();
            }
            // 土曜日
            if (!favoriteQuery.getSaturdayOffText().equals("")) {
                daysOff += daysOff.isEmpty() ? "" : "、";
                daysOff += favoriteQuery.getSaturdayOffText();
            }
            // 日曜日
            if (!favoriteQuery.getSundayOffText().equals("")) {
                daysOff += daysOff.isEmpty() ? "" : "、";
                daysOff += favoriteQuery.getSundayOffText();
            }
            // 国民の祝日
            if (!favoriteQuery.getNationalHolidayOffText().equals("")) {
                daysOff += daysOff.isEmpty() ? "" : "、";
                daysOff += favoriteQuery.getNationalHolidayOffText();
            }
            // その他
            if (!favoriteQuery.getOtherDayOffText().equals("")) {
                daysOff += daysOff.isEmpty() ? "" : "、";
                daysOff += favoriteQuery.getOtherDayOffText();
            }
            if (!daysOff.equals("")) {
                option += option.isEmpty() ? "" : "\n";
                option += "【希望する休日】" + daysOff;
            }
            // 週休二日制
            String fiveDay = "";
            if (!favoriteQuery.getFiveDayWeekCycleText().equals("")) {
                fiveDay += favoriteQuery.getFiveDayWeekCycleText();
            }
            if (!fiveDay.equals("")) {
                option += option.isEmpty() ? "" : "\n";
                option += "【週休二日】" + fiveDay;
            }
            // 入居可能住宅
            String habitation = "";
            if (!favoriteQuery.getSingleResidenceText().equals("")) {
                habitation += favoriteQuery.getSingleResidenceText();
            }
            if (!favoriteQuery.getFamilyResidenceText().equals("")) {
                habitation += habitation.isEmpty() ? "" : "、";
                habitation += favoriteQuery.getFamilyResidenceText();
            }
            if (!habitation.equals("")) {
                option += option.isEmpty() ? "" : "\n";
                option += "【入居可能住宅】" + habitation;
            }

            // Empty when the query has none of these conditions set.
            holder.mOtherCond.setText(option);

        }

        // Both branches reset the other mode's listener and icon visibility, because a holder
        // bound in one mode can be bound again after the mode changes.
        if (isEditMode) {
            setupEditMode(holder);
        } else {
            setupNormalMode(holder);
        }
    }

    @Override
    public int getItemCount() {
        int resultSize;
        // Returns 1 for an empty list so the placeholder row from onCreateViewHolder is displayed.
        if (mFavoriteQueries.size() > 0) {
            resultSize = mFavoriteQueries.size();
        } else {
            resultSize = 1;
        }
        return resultSize;
    }

    /**
     * Only stores the flag; the caller must notify the adapter so rows are bound again with the
     * new mode.
     */
    public void changeEditMode(boolean isEditMode) {
        this.isEditMode = isEditMode;
    }

    private void setupEditMode(final SavedSearchRecyclerViewAdapter.ViewHolder holder) {

        holder.mImageView.setVisibility(View.VISIBLE);
        // Clears the row tap so rows don't open search results while in edit mode.
        holder.mView.setOnClickListener(null);
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The index comes from the tag set at bind time on the clicked icon.
                int tag = (Integer) view.getTag();
                final FavoriteQuery favoriteQuery = mFavoriteQueries.get(tag);

                // Uses the same keyword/place formatting as the row, so the dialog names the
                // condition as it is displayed.
                String keywordPlace = favoriteQuery.getKeyword();
                if (!keywordPlace.isEmpty() && !favoriteQuery.getPlace().isEmpty()) {
                    keywordPlace += "、" + favoriteQuery.getPlace();
                } else if (keywordPlace.isEmpty() && !favoriteQuery.getPlace().isEmpty()) {
                    keywordPlace += favoriteQuery.getPlace();
                }

                // The cancel button has no listener, so it only dismisses the dialog.
                new AlertDialog.Builder(mContext)
                        .setTitle("保存条件の削除")
                        .setMessage(keywordPlace + " を削除します")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the stored query, then asks the callback to reload;
                                // mFavoriteQueries itself is not changed here. The event is logged
                                // even when there is no callback.
                                favoriteQuery.delete();
                                if (mCallback != null) {
                                    mCallback.reloadSavedData();
                                }
                                FirebaseLogging.getInstance().send(FirebaseEventType.SAVED_CONDITION_DELETED);
                            }
                        })
                        .setNegativeButton("キャンセル", null)
                        .show();
            }
        });
    }

    private void setupNormalMode(final SavedSearchRecyclerViewAdapter.ViewHolder holder) {

        // Hides the delete icon and removes its listener so a holder last bound in edit mode no
        // longer deletes.
        holder.mImageView.setVisibility(View.GONE);
        holder.mImageView.setOnClickListener(null);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tag = (Integer) view.getTag();
                FavoriteQuery favoriteQuery = mFavoriteQueries.get(tag);
                // The event is logged only when a callback exists to show results, unlike the
                // delete path, which logs either way.
                Bundle bundle = favoriteQuery.createQueryBundle();
                if (mCallback != null) {
                    mCallback.showSearchResult(bundle);
                    FirebaseLogging.getInstance().send(FirebaseEventType.SEARCH_SAVED_CONDITION_CLICKED);
                }
            }
        });
    }

    /**
     * Returning the position gives every position its own view type, so RecyclerView reuses a
     * holder only for the same position, and onCreateViewHolder runs for each new position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
