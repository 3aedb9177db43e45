/*
 * Turns a caller-owned map from row position to an item map into RecyclerView rows for job search
 * results. Each item map carries one entry whose key ("standby", "kyujinBox", "selfAd",
 * "kyujinHub", or otherwise "hw") makes getItemViewType return a layout id. onCreateViewHolder
 * inflates that layout id, and onBindViewHolder fills TextViews by field name and sets a click
 * handler that hands an Intent to the listener and logs Firebase events. With an empty map a
 * single placeholder row is shown, chosen by taskResult, and while loading a footer row is
 * appended. The flags mIsLoading and taskResult are shared between getItemCount, getItemViewType
 * and binding, so callers change them through the setters and notify methods.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.obroto.hwsearch.Interfaces.SearchResultListener;
import jp.co.obroto.hwsearch.Interfaces.SearchRetryListener;
import jp.co.obroto.hwsearch.data.AdSponsor;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SearchResultListType;
import jp.co.obroto.hwsearch.data.TaskResult;
import jp.co.obroto.hwsearch.data.WebViewMenuType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.helper.SelfAdManager;
import jp.co.obroto.hwsearch.model.JobOffer;
import jp.co.obroto.hwsearch.model.KyujinBoxAd;
import jp.co.obroto.hwsearch.model.KyujinHubOffer;
import jp.co.obroto.hwsearch.model.Query;
import jp.co.obroto.hwsearch.model.SelfAd;
import jp.co.obroto.hwsearch.model.StandbyJob;

/**
 * Row types are layout resource ids, apart from TYPE_FOOTER, so getItemViewType and
 * onCreateViewHolder must agree on the same set of layouts.
 */
public class SearchResultFragmentRecyclerViewAdapter extends RecyclerView.Adapter<SearchResultFragmentRecyclerViewAdapter.ViewHolder> {
    /**
     * Search query bundle, read only when a self ad builds its click URL.
     */
    private final Bundle mQuery;
    /**
     * Stored by reference, not copied, so the caller's later edits show up only after a notify
     * call; keys are used as row positions.
     */
    private final Map<Integer, Map<String, Object>> mJobOffers;
    private final SearchResultListener mListener;
    private final SearchRetryListener mRetryListener;
    /**
     * Last parent given to onCreateViewHolder; ViewHolder construction and click handlers take
     * their Context from it.
     */
    private ViewGroup mParent;
    /**
     * Set each time an empty-result row is created, so it points at the most recently inflated
     * banner.
     */
    private AdView mAdMobBanner;
    private AdRequest mAdRequest;
    /**
     * Consulted only while the map is empty, where NETWORK_ERROR selects the no-network layout.
     */
    private TaskResult taskResult = TaskResult.UNDEFINED;
    /**
     * When true and the map has items, one extra footer row follows the last item.
     */
    private boolean mIsLoading = false;
    /**
     * Negative, so it differs from every layout resource id used as a view type.
     */
    public static final int TYPE_FOOTER = -1;
    private final SearchResultListType mTabType;

    public SearchResultFragmentRecyclerViewAdapter(
            Bundle query,
            Map<Integer, Map<String, Object>> items,
            SearchResultListener listener,
            SearchRetryListener searchRetryListener,
            SearchResultListType tabType
    ){
        mQuery = query;
        mJobOffers = items;
        mListener = listener;
        mRetryListener = searchRetryListener;
        mTabType = tabType;
    }

    /**
     * Does nothing until an empty-result row has been created and has set both the banner and its
     * request.
     */
    public void loadAd(){
        if (mAdMobBanner != null && mAdRequest != null) {
            mAdMobBanner.loadAd(mAdRequest);
        }
    }

    /**
     * After this, loadAd is a no-op until a new empty-result row finds a banner again.
     */
    public void destroyAdView(){
        if (mAdMobBanner == null) return;

        // Detach the banner from its parent, if it has one.
        if(mAdMobBanner.getParent() != null) {
            ((ViewGroup) mAdMobBanner.getParent()).removeView(mAdMobBanner);
        }

        // destroy the Admob banner.
        mAdMobBanner.destroy();

        mAdMobBanner = null;
    }

    public void setTaskResult(TaskResult res) {
        taskResult = res;
    }

    /**
     * A full refresh is used because the row count changes by one when items exist.
     */
    public void showProgressBar() {
        mIsLoading = true;
        notifyDataSetChanged();
    }

    public void dismissProgressBar() {
        mIsLoading = false;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.loading_recycler_view_footer, parent, false);
            return new ViewHolder(view);
        } else {
            // viewType is the layout that getItemViewType picked for the row.
            view = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            // Only the empty-result layout holds the banner; the request is built here but sent
            // later by loadAd.
            if (viewType == R.layout.fragment_search_result_empty) {
                mAdMobBanner = view.findViewById(R.id.admob_banner_search_result);
                mAdRequest = new AdRequest.Builder().build();
            }
        }
        // ViewHolder looks up its view ids through mParent's context
        mParent = parent;

        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int pos) {
        // The view type is the row's layout, so a holder is only reused for a row with the same
        // layout, also after the data set or taskResult changes.
        if (mIsLoading && mJobOffers.size() > 0 && mJobOffers.size() == pos) {
            return TYPE_FOOTER;
        }
        // Keys of mJobOffers are expected to be the positions 0..size()-1; a missing key gives
        // null and falls through to the hellowork layout.
        Map<String, Object> item = mJobOffers.get(pos);

        // With an empty map pos is 0, the placeholder row, and the layout depends on taskResult.
        if (mJobOffers.size() > 0) {
            // The keys are checked in this order, so the first tag found in the item decides the
            // layout.
            if (item != null && item.containsKey("standby")) {
                return R.layout.fragment_standby_result;
            } else if(item != null && item.containsKey("kyujinBox")){
                return R.layout.view_kyujinbox_result;
            } else if(item != null && item.containsKey("selfAd")){
                return R.layout.self_ad;
            } else if(item != null && item.containsKey("kyujinHub")){
                return R.layout.view_kyujin_hub_result;
            } else {
                return R.layout.fragment_search_result;
            }
        } else if (taskResult == TaskResult.NETWORK_ERROR) {
            return R.layout.fragment_search_result_no_network;
        } else {
            return R.layout.fragment_search_result_empty;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Placeholder row: only a layout that contains a retry button gets a handler, which
        // forwards to the retry listener.
        if (mJobOffers.size() <= 0) {
            Button retryButton = holder.mView.findViewById(R.id.retry_button);
            if (retryButton != null) {
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mRetryListener != null) {
                            mRetryListener.retry();
                        }
                    }
                });
            }
            return;
        }

        // For the footer position the lookup finds no item under that key, so nothing is bound.
        final Map<String, Object> item = mJobOffers.get(position);

        if (item == null) {
            return;
        }

        // The row remembers its position in its tag, refreshed on every bind.
        holder.mView.setTag(position);

        if (item.containsKey("standby")) {
            // standbyの場合の処理
            final StandbyJob job = (StandbyJob) item.get("standby");

            if (job == null) {
                return;
            }

            for (int i = 0; i < StandbyJob.fields.size(); i++) {
                String key = StandbyJob.fields.get(i);

                // These keys have no text view to fill; siteName is set by initSponsorInfo
                // instead.
                if (key.equals("adUrl") || key.equals("standbyDocumentID") || key.equals("standbyDocumentUrl") || key.equals("siteName")) {
                    continue;
                }

                TextView textView = holder.mPartView.get(key);
                if (textView != null) {
                    textView.setText(job.getValue(key));
                }
            }

            // Holders are reused across rows, so the sponsor label and its toggle are reset before
            // the click handler is attached.
            holder.initSponsorInfo();
            if (holder.mSponsorInfoView != null) {
                holder.mSponsorInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.clickSponsorInfo(R.string.stanby);
                    }
                });
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener == null) {
                        return;
                    }
                    // The Intent is only built here; the listener decides how to start it.
                    Intent intent = new Intent(mParent.getContext(), WebViewActivity.class);

                    intent.putExtra("url", job.getAdUrl());
                    intent.putExtra("menuType", WebViewMenuType.BROWSE_STANDBY.getId());
                    intent.putExtra("isStandby", true);
                    intent.putExtra("standbyDocumentID", job.getStandbyDocumentID());
                    intent.putExtra("standbyJob", job);


                    // GA
                    String eventLabel = job.getStandbyDocumentID();
                    // The event label is the document ID of the clicked job.
                    mListener.sendGoogleAnalyticsEvent("Standby API Android", "Click AD Android", eventLabel);

                    mListener.showJobDetail(intent);
                    FirebaseLogging.getInstance().sendAdClickStanby(mTabType);
                    FirebaseLogging.getInstance().send(FirebaseEventType.STANDBY_DETAIL_OPENED_FROM_HW_TAB);
                    FirebaseLogging.getInstance().logPurchase(AdSponsor.STANBY);
                }
            });
        } else if (item.containsKey("kyujinBox")) {
            final KyujinBoxAd job = (KyujinBoxAd) item.get("kyujinBox");

            if (job == null) {
                return;
            }

            for (int i = 0; i < KyujinBoxAd.fields.size(); i++) {
                String key = KyujinBoxAd.fields.get(i);
                // Link and tracking data are not shown as text, so these keys are skipped.
                if (key.equals("url")
                        || key.equals("snippet")
                        || key.equals("tracking")) {
                    continue;
                }

                TextView textView = holder.mPartView.get(key);

                if (textView != null) {
                    textView.setText(job.getValue(key));
                }
            }

            holder.initSponsorInfo();
            if (holder.mSponsorInfoView != null) {
                holder.mSponsorInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.clickSponsorInfo(R.string.kyujin_box);
                    }
                });
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener == null) {
                        return;
                    }
                    Intent intent = new Intent(mParent.getContext(), WebViewActivity.class);

                    intent.putExtra("url", job.getUrl());
                    intent.putExtra("menuType", WebViewMenuType.BROWSER.getId());
                    intent.putExtra("referer","https://www.job-portal.example");

                    mListener.showJobDetail(intent);
                    FirebaseLogging.getInstance().sendAdClickKyujinBox(mTabType);
                    FirebaseLogging.getInstance().send(FirebaseEventType.KYUJINBOX_DETAIL_OPENED_FROM_HW_TAB);
                    FirebaseLogging.getInstance().logPurchase(AdSponsor.KYUJINBOX);
                }
            });

            // Logged on each bind, so a row that scrolls back into view is counted again.
            FirebaseLogging.getInstance().sendAdImpressionKyujinBox();
        } else if (item.containsKey("selfAd")) {
            final SelfAd selfAd = (SelfAd) item.get("selfAd");

            if (selfAd == null) {
                return;
            }

            for (int i = 0; i < SelfAd.fields.size(); i ++) {
                String key = SelfAd.fields.get(i);
                // Only these three text fields are shown for a self ad.
                if (key.equals("mainText") || key.equals("subText") || key.equals("prText")) {
                    TextView textView = holder.mPartView.get(key);
                    if (textView != null) {
                        textView.setText(selfAd.getValue(key));
                    }
                }
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener == null) return;

                    // The destination URL is built from the ad together with the current search
                    // query.
                    Uri uri = Uri.parse(selfAd.getServerUrlForClickAndDestination(mQuery));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    mListener.showJobDetail(intent);
                    FirebaseLogging.getInstance().send(FirebaseEventType.SELFAD_DETAIL_OPENED_FROM_HW_TAB);
                }
            });

            // As with the other ads, the impression is sent on each bind of the row.
            SelfAdManager.getInstance().sendAdImpressionToServer(selfAd);
        } else if (item.containsKey("kyujinHub")) {
            final KyujinHubOffer job = (KyujinHubOffer) item.get("kyujinHub");

            if (job == null) return;

            Query.KyujinHubSearchType type = Query.KyujinHubSearchType.NOT_FULL;

            // An offer whose employment types include "正社員" counts as FULL, and any other as
            // NOT_FULL; the value is reused for both click and impression logging.
            if (job.getEmploymentTypes().contains("正社員")) {
                type = Query.KyujinHubSearchType.FULL;
            }

            for (int i = 0; i < KyujinHubOffer.fields.size(); i++) {
                String key = KyujinHubOffer.fields.get(i);
                TextView textView = holder.mPartView.get(key);

                if (textView != null) {
                    // The start date is shown in its formatted form rather than its raw value.
                    if (key.equals("startDate")) {
                        textView.setText(job.getStartDateJPFormat());
                    } else {
                        textView.setText(job.getValue(key));
                    }
                }
            }

            holder.initSponsorInfo();
            if (holder.mSponsorInfoView != null) {
                holder.mSponsorInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.clickSponsorInfo(R.string.kyujin_hub);
                    }
                });
            }

            // A final copy so the anonymous click handler can capture it.
            final Query.KyujinHubSearchType searchType = type;
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener == null) return;

                    Intent intent = new Intent(mParent.getContext(), WebViewActivity.class);

                    intent.putExtra("url", job.getDetailUrl());
                    intent.putExtra("menuType", WebViewMenuType.BROWSER.getId());

                    mListener.showJobDetail(intent);
                    FirebaseLogging.getInstance().sendAdClickKyujinHub(mTabType, searchType);
                    FirebaseLogging.getInstance().send(FirebaseEventType.KYUJIN_HUB_DETAIL_OPENED_FROM_HW_TAB);
                    FirebaseLogging.getInstance().logPurchase(AdSponsor.KYUJIN_HUB);
                }
            });

            // Uses the same search type as the click event, so impressions and clicks group the
            // same way.
            FirebaseLogging.getInstance().sendAdImpressionKyujinHub(mTabType, type);
        } else {
            // hellowork の場合の処理
            final JobOffer offer = (JobOffer) item.get("hw");

            if (offer == null) {
                return;
            }

            for (int i = 0; i < JobOffer.fields.size(); i++) {
                String key = JobOffer.fields.get(i);
                // The suffix is added to salary values, e.g. a lower bound "180000" is shown as
                // "180000円 〜 " and an upper bound as "180000円".
                String suffix = "";

                if (key.equals("shigoto_ny") || key.equals("url") || key.equals("kjno")) {
                    continue;
                }

                switch (key) {
                    case "sikg_aplusbkagen":
                        suffix = "円 〜 ";
                        break;
                    case "sikg_aplusbjgn":
                        suffix = "円";
                        break;
                }
                if (key.equals("kjyukoymd")) {
                    // 求人票終了日の場合は残り日数を表示できるようにする。
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
                    Date now;
                    Date kjyukoymd;
                    long remainDays;

                    try {
                        now = sdf.parse(sdf.format(new Date()));
                        kjyukoymd = sdf.parse(offer.getValue("kjyukoymd"));
                    } catch (ParseException e) {
                        TextView remainDaysView = holder.mPartView.get("days_remain_text");
                        if (remainDaysView != null) {
                            remainDaysView.setText("");
                        }
                        e.printStackTrace();
                        // A parse failure blanks the remaining-days label and goes on with the
                        // next field, so the later fields and the click listener are still set.
                        continue;
                    }

                    if (now == null || kjyukoymd == null) return;

                    // Integer division rounds toward zero; e.g. an end date five days ahead gives
                    // 5 and "あと5日で終了", the same day gives 0 and "本日まで", a past date gives a
                    // negative count and "終了", and more than seven days leaves the label blank.
                    remainDays = (kjyukoymd.getTime() - now.getTime()) / (1000 * 60 * 60 * 24);

                    String remainDaysText = "";

                    if (remainDays < 0) {
                        remainDaysText = "終了";
                    } else if (remainDays == 0) {
                        remainDaysText = "本日まで";
                    } else if (remainDays <= 7) {
                        remainDaysText = "あと" + remainDays + "日で終了";
                    }

                    TextView remainDaysView = holder.mPartView.get("days_remain_text");
                    if (remainDaysView != null) {
                        remainDaysView.setText(remainDaysText);
                    }
                } else {
                    // The suffix is empty for every key except the two salary fields.
                    String value = offer.getValue(key) + suffix;

                    TextView textView = holder.mPartView.get(key);

                    if (textView != null) {
                        textView.setText(value);
                    }
                }
            }

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        Intent intent = new Intent(mParent.getContext(), WebViewActivity.class);
                        // The detail page is opened with the URL that carries tracking parameters.
                        intent.putExtra("url", offer.getUrlWithUtmParams());
                        intent.putExtra("joboffer", offer);

                        mListener.showJobDetail(intent);
                        FirebaseLogging.getInstance().send(FirebaseEventType.HW_DETAIL_OPENED_FROM_SEARCH_RESULT);
                    }
                }
            });
        }
    }

    /**
     * Example: an empty map gives 1 for the placeholder row, 20 items give 20, and 20 items while
     * loading give 21 for the footer.
     */
    @Override
    public int getItemCount() {
        int itemCount = 1;

        if (mJobOffers.size() > 0) {
            itemCount = mJobOffers.size();

            if (mIsLoading) {
                itemCount++;
            }
        }

        return itemCount;
    }

    /**
     * Each holder maps field names to the TextView whose resource id has the same name, across the
     * lists of all five item types, so one holder can be bound by key for any layout. A name with
     * no view in this layout maps to null, which the binding code checks for.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final HashMap<String, TextView> mPartView;
        public final FrameLayout mSponsorInfoView;
        /**
         * Per-holder toggle state for the sponsor label, reset by initSponsorInfo on each bind.
         */
        private boolean isSponsorInfoClicked = false;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mPartView = new HashMap<>();

            for (int i = 0; i < JobOffer.fields.size(); i++) {
                // The id is looked up by name at runtime, so a layout view only gets filled if its
                // id exactly matches the field name.
                int id = mParent.getContext().getResources().getIdentifier(JobOffer.fields.get(i), "id", mParent.getContext().getPackageName());
                TextView fieldView = view.findViewById(id);

                mPartView.put(JobOffer.fields.get(i), fieldView);
            }

            int id = mParent.getContext().getResources().getIdentifier("days_remain_text", "id", mParent.getContext().getPackageName());
            TextView fieldView = view.findViewById(id);
            mPartView.put("days_remain_text", fieldView);

            for (int i = 0; i < StandbyJob.fields.size(); i++) {
                id = mParent.getContext().getResources().getIdentifier(StandbyJob.fields.get(i), "id", mParent.getContext().getPackageName());
                fieldView = view.findViewById(id);

                mPartView.put(StandbyJob.fields.get(i), fieldView);
            }

            for (int i = 0; i < KyujinBoxAd.fields.size(); i++) {
                id = mParent.getContext().getResources().getIdentifier(KyujinBoxAd.fields.get(i), "id", mParent.getContext().getPackageName());
                fieldView = view.findViewById(id);

                mPartView.put(KyujinBoxAd.fields.get(i), fieldView);
            }

            // Null in layouts that have no sponsor info area, so callers check it before adding a
            // click handler.
            mSponsorInfoView = view.findViewById(R.id.sponsor_info);

            for (int i = 0; i < SelfAd.fields.size(); i++) {
                id = mParent.getContext().getResources().getIdentifier(SelfAd.fields.get(i), "id", mParent.getContext().getPackageName());
                fieldView = view.findViewById(id);

                mPartView.put(SelfAd.fields.get(i), fieldView);
            }

            for (int i = 0; i < KyujinHubOffer.fields.size(); ++i) {
                id = mParent.getContext().getResources().getIdentifier(KyujinHubOffer.fields.get(i), "id", mParent.getContext().getPackageName());
                fieldView = view.findViewById(id);

                mPartView.put(KyujinHubOffer.fields.get(i), fieldView);
            }
        }

        /**
         * Shows the default sponsor label; rows without a siteName view are left unchanged.
         */
        public void initSponsorInfo() {
            TextView siteNameView = mPartView.get("siteName");

            if (siteNameView == null) return;

            Context context = siteNameView.getContext();

            if (context == null) return;

            isSponsorInfoClicked = false;

            siteNameView.setText(context.getString(R.string.sponsor_kyujin));
        }

        /**
         * Each call flips between the default label and the "ads by" text formatted with the given
         * sponsor name, e.g. the first tap after a bind shows the sponsor and the second restores
         * the default.
         */
        public void clickSponsorInfo(int stringId) {
            TextView siteNameView = mPartView.get("siteName");

            if (siteNameView == null) return;

            Context context = siteNameView.getContext();

            if (context == null) return;

            isSponsorInfoClicked = !isSponsorInfoClicked;

            siteNameView.setText(isSponsorInfoClicked ? context.getString(R.string.ads_by_format, context.getString(stringId)) : context.getString(R.string.sponsor_kyujin));
        }
    }
}
