/*
 * Shows a job search result list that mixes standby jobs, KyujinBox ads, self ads and KyujinHub
 * offers, read from a position-keyed map. A loading footer is added while more results load, and a
 * single empty or no-network row is shown when the map is empty. getItemViewType picks each row's
 * layout from the key its data map holds, and onCreateViewHolder inflates that layout. The
 * ViewHolder looks up text views whose resource id names match the model field names, and
 * onBindViewHolder fills them and wires clicks that build an Intent for the listener and log
 * analytics events. The ad banner fields exist only after the empty layout has been created, so
 * loadAd does nothing before then.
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

import java.util.HashMap;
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
import jp.co.obroto.hwsearch.model.KyujinBoxAd;
import jp.co.obroto.hwsearch.model.KyujinHubOffer;
import jp.co.obroto.hwsearch.model.Query;
import jp.co.obroto.hwsearch.model.SelfAd;
import jp.co.obroto.hwsearch.model.StandbyJob;

public class StandbyResultFragmentRecyclerViewAdapter extends RecyclerView.Adapter<StandbyResultFragmentRecyclerViewAdapter.ViewHolder> {

    /**
     * Read only when the map is empty, to choose between the no-network and empty layouts. Setting
     * it does not refresh the list.
     */
    private TaskResult taskResult = TaskResult.UNDEFINED;
    /**
     * While true and the list is non-empty, getItemCount adds one slot and getItemViewType returns
     * TYPE_FOOTER for it.
     */
    private boolean mIsLoading = false;
    /**
     * Negative, so it stays apart from the layout resource ids that serve as every other view
     * type.
     */
    public static final int TYPE_FOOTER = -1;
    /**
     * Keyed by row position from 0. Each value map carries its row's model under "standby",
     * "kyujinBox", "selfAd" or "kyujinHub". The adapter reads this map but never changes it, so
     * the caller's changes show only after a notify.
     */
    private final Map<Integer, Map<String, Object>> mStandbyJobs;
    private final SearchResultListener mListener;
    private final SearchRetryListener mRetryListener;
    /**
     * Set only when the empty-result layout is inflated, and cleared by destroyAdView.
     */
    private AdView mAdMobBanner;
    private AdRequest mAdRequest;
    /**
     * Stored on each non-footer view creation. Holder construction and the click handlers use its
     * context.
     */
    private ViewGroup mParent;
    /**
     * Handed to SelfAd at click time to build the self-ad's server URL.
     */
    private final Bundle mQuery;
    /**
     * Passed to the analytics calls so clicks and impressions are logged with the tab they came
     * from.
     */
    private final SearchResultListType mTabType;

    public StandbyResultFragmentRecyclerViewAdapter(Bundle query, Map<Integer, Map<String, Object>> standbyJobs,
                                                    SearchResultListener listener, SearchRetryListener retryListener,
                                                    SearchResultListType tabType) {
        mQuery = query;
        mStandbyJobs = standbyJobs;
        mListener = listener;
        mRetryListener = retryListener;
        mTabType = tabType;
    }

    /**
     * Both checks fail until the empty layout has been created, or after destroyAdView, so an
     * early call is a no-op rather than an error.
     */
    public void loadAd() {
        if (mAdMobBanner == null) {
            return;
        }
        if (mAdRequest == null) {
            return;
        }
        mAdMobBanner.loadAd(mAdRequest);
    }

    public void destroyAdView() {
        if (mAdMobBanner == null) {
            return;
        }
        // Detaches the banner from its parent before destroying it. Nulling the field afterwards
        // makes later loadAd calls return early until the empty layout is inflated again.
        if (mAdMobBanner.getParent() != null) {
            ((ViewGroup) mAdMobBanner.getParent()).removeView(mAdMobBanner);
        }
        mAdMobBanner.destroy();
        mAdMobBanner = null;
    }

    /**
     * No notify here, so the new result only shows at the next refresh, such as one from
     * showProgressBar or dismissProgressBar.
     */
    public void setTaskResult(TaskResult result) {
        taskResult = result;
    }

    /**
     * The footer row appears only if the list already has entries, because getItemCount and
     * getItemViewType both check the size first.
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
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_recycler_view_footer, parent, false);
            return new ViewHolder(view);
        }
        // viewType is the layout that getItemViewType picked for the row.
        view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        // Only the empty-result layout carries the banner, so the banner and its request are
        // captured here, when that row is created.
        if (viewType == R.layout.fragment_standby_result_empty) {
            mAdMobBanner = view.findViewById(R.id.admob_banner_standby_result);
            mAdRequest = new AdRequest.Builder().build();
        }
        // This must come before the ViewHolder is built, because its constructor resolves ids
        // through mParent's context. The footer branch returns before this line and uses whatever
        // parent was stored earlier.
        mParent = parent;
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Each row's layout is its view type, so a holder is only reused for a row with the same
        // layout, also after the data set or taskResult changes. The footer gets TYPE_FOOTER only
        // while loading, only when the list is non-empty, and only at position == size, the extra
        // slot that getItemCount adds.
        if (mIsLoading && mStandbyJobs.size() > 0 && mStandbyJobs.size() == position) {
            return TYPE_FOOTER;
        }
        // mStandbyJobs is keyed by position from 0 up to size - 1. A missing key gives null and
        // falls through to the standby job layout.
        Map<String, Object> dataMap = mStandbyJobs.get(position);
        if (mStandbyJobs.size() > 0) {
            if (dataMap != null && dataMap.containsKey("kyujinBox")) {
                return R.layout.view_kyujinbox_result;
            } else if (dataMap != null && dataMap.containsKey("selfAd")) {
                return R.layout.self_ad;
            } else if (dataMap != null && dataMap.containsKey("kyujinHub")) {
                return R.layout.view_kyujin_hub_result;
            } else {
                return R.layout.fragment_standby_result;
            }
        } else if (taskResult == TaskResult.NETWORK_ERROR) {
            // 通信エラーの場合
            return R.layout.fragment_search_result_no_network;
        } else {
            // 無検索結果の場合
            return R.layout.fragment_standby_result_empty;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // With no entries, the single row is the empty or no-network layout. Only its retry
        // button, if that layout has one, needs wiring.
        if (mStandbyJobs.size() <= 0) {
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
        // The footer slot at position == size has no key, so dataMap is null and the footer holder
        // is left unbound.
        final Map<String, Object> dataMap = mStandbyJobs.get(position);
        if (dataMap == null) {
            return;
        }
        holder.mView.setTag(position);

        if (dataMap.containsKey("standby")) {
            final StandbyJob job = (StandbyJob) dataMap.get("standby");
            if (job == null) {
                return;
            }
            // Fields that are not plain text are skipped: the click URL and document id feed the
            // click Intent, and siteName goes through initSponsorInfo. A field whose id is missing
            // from this layout maps to null and is passed over.
            for (int i = 0; i < StandbyJob.fields.size(); i++) {
                String key = StandbyJob.fields.get(i);
                if (key.equals("adUrl") || key.equals("standbyDocumentID") || key.equals("standbyDocumentUrl") || key.equals("siteName")) {
                    continue;
                }
                String value = job.getValue(key);
                TextView textView = holder.mPartView.get(key);
                if (textView != null) {
                    textView.setText(value);
                }
            }
            // スポンサー情報
            String siteName = job.getValue("siteName");
            // Resets the sponsor toggle, so a recycled holder that was showing the "ads by" text
            // starts again from the site name.
            holder.initSponsorInfo(siteName);
            if (holder.mSponsorInfoView != null) {
                holder.mSponsorInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.clickSponsorInfo(R.string.stanby, siteName);
                    }
                });
            }
            // The Intent is built only when a listener exists. The listener's showJobDetail opens
            // it, and the three Firebase calls log the click, the detail open and a purchase for
            // this sponsor.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        Intent intent = new Intent(mParent.getContext(), WebViewActivity.class);
                        intent.putExtra("url", job.getAdUrl());
                        intent.putExtra("menuType", WebViewMenuType.BROWSE_STANDBY.getId());
                        intent.putExtra("isStandby", true);
                        String hash = job.getStandbyDocumentID();
                        intent.putExtra("standbyDocumentID", hash);
                        intent.putExtra("standbyJob", job);
                        mListener.sendGoogleAnalyticsEvent("Standby API Android", "Click AD Android", hash);
                        mListener.showJobDetail(intent);
                        FirebaseLogging.getInstance().sendAdClickStanby(mTabType);
                        FirebaseLogging.getInstance().send(FirebaseEventType.STANDBY_DETAIL_OPENED_FROM_STANDBY_TAB);
                        FirebaseLogging.getInstance().logPurchase(AdSponsor.STANBY);
                    }
                }
            });
        } else if (dataMap.containsKey("kyujinBox")) {
            final KyujinBoxAd job = (KyujinBoxAd) dataMap.get("kyujinBox");
            if (job == null) {
                return;
            }
            for (int i = 0; i < KyujinBoxAd.fields.size(); i++) {
                String key = KyujinBoxAd.fields.get(i);
                if (key.equals("url") || key.equals("snippet") || key.equals("tracking")) {
                    continue;
                }
                String value = job.getValue(key);
                TextView textView = holder.mPartView.get(key);
                if (textView != null) {
                    textView.setText(value);
                }
            }
            // スポンサー情報
            final String siteName = holder.mView.getContext().getString(R.string.kyujin_box);
            holder.initSponsorInfo(siteName);
            if (holder.mSponsorInfoView != null) {
                holder.mSponsorInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.clickSponsorInfo(R.string.kyujin_box, siteName);
                    }
                });
            }
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        Intent intent = new Intent(mParent.getContext(), WebViewActivity.class);
                        intent.putExtra("url", job.getUrl());
                        intent.putExtra("menuType", WebViewMenuType.BROWSER.getId());
                        // A fixed referer is sent to the web view only for KyujinBox pages.
                        intent.putExtra("referer", "https://www.app-site.example");
                        mListener.showJobDetail(intent);
                        FirebaseLogging.getInstance().sendAdClickKyujinBox(mTabType);
                        FirebaseLogging.getInstance().send(FirebaseEventType.KYUJINBOX_DETAIL_OPENED_FROM_STANBY_TAB);
                        FirebaseLogging.getInstance().logPurchase(AdSponsor.KYUJINBOX);
                    }
                }
            });
            // Logged on every bind, so a row that scrolls back into view or is refreshed counts as
            // another impression.
            FirebaseLogging.getInstance().sendAdImpressionKyujinBox();
        } else if (dataMap.containsKey("selfAd")) {
            final SelfAd selfAd = (SelfAd) dataMap.get("selfAd");
            if (selfAd == null) {
                return;
            }

            // Only the three text fields are shown for a self ad. Its other fields are used for
            // the click URL and the impression report.
            for (int i = 0 ; i < SelfAd.fields.size() ; i++) {
                String key = SelfAd.fields.get(i);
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
                    if (mListener == null) {
                        return;
                    }
                    // The destination URL is built from the current query when the row is tapped,
                    // and is opened as an ACTION_VIEW intent rather than in WebViewActivity.
                    String serverURLString = selfAd.getServerUrlForClickAndDestination(mQuery);
                    Uri serverURI = Uri.parse(serverURLString);
                    Intent intent = new Intent(Intent.ACTION_VIEW, serverURI);
                    mListener.showJobDetail(intent);
                    FirebaseLogging.getInstance().send(FirebaseEventType.SELFAD_DETAIL_OPENED_FROM_HW_TAB);
                }
            });
            // Like the KyujinBox impression, this is sent on every bind of the row.
            SelfAdManager.getInstance().sendAdImpressionToServer(selfAd);
        } else if (dataMap.containsKey("kyujinHub")) {
            final KyujinHubOffer job = (KyujinHubOffer) dataMap.get("kyujinHub");
            if (job == null) {
                return;
            }
            // searchType is chosen once per bind and shared by the impression and click events.
            // For example, employment types that contain "正社員" give FULL, and anything else gives
            // NOT_FULL.
            Query.KyujinHubSearchType searchType;
            if (job.getEmploymentTypes().contains("正社員")) {
                searchType = Query.KyujinHubSearchType.FULL;
            } else {
                searchType = Query.KyujinHubSearchType.NOT_FULL;
            }
            for (int i = 0; i < KyujinHubOffer.fields.size(); i++) {
                String key = KyujinHubOffer.fields.get(i);
                TextView textView = holder.mPartView.get(key);
                if (textView != null) {
                    // startDate is the one field shown in a reformatted form. Every other
                    // KyujinHub field is copied as the model returns it.
                    if (key.equals("startDate")) {
                        textView.setText(job.getStartDateJPFormat());
                    } else {
                        textView.setText(job.getValue(key));
                    }
                }
            }

            // スポンサー情報
            final String siteName = holder.mView.getContext().getString(R.string.kyujin_hub);
            holder.initSponsorInfo(siteName);
            if (holder.mSponsorInfoView != null) {
                holder.mSponsorInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.clickSponsorInfo(R.string.kyujin_hub, siteName);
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
                    intent.putExtra("url", job.getDetailUrl());
                    intent.putExtra("menuType", WebViewMenuType.BROWSER.getId());
                    mListener.showJobDetail(intent);
                    FirebaseLogging.getInstance().sendAdClickKyujinHub(mTabType, searchType);
                    FirebaseLogging.getInstance().send(FirebaseEventType.KYUJIN_HUB_DETAIL_OPENED_FROM_STANBY_TAB);
                    FirebaseLogging.getInstance().logPurchase(AdSponsor.KYUJIN_HUB);
                }
            });
            FirebaseLogging.getInstance().sendAdImpressionKyujinHub(mTabType, searchType);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 20 entries while loading gives 21 slots, counting the footer. An empty map
        // always gives 1 slot for the empty or no-network row, even while loading.
        int standbyCount;
        if (mStandbyJobs.size() > 0) {
            standbyCount = mStandbyJobs.size();
            if (mIsLoading) standbyCount += 1;
        } else {
            standbyCount = 1;
        }

        return standbyCount;
    }

    /**
     * Every holder maps the field names of all four models to views, whatever layout it was
     * inflated from. Names that the layout lacks map to null, and binding skips them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final HashMap<String, TextView> mPartView = new HashMap<>();
        public final FrameLayout mSponsorInfoView;
        private boolean isSponsorInfoClicked = false;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            for (int i = 0; i < StandbyJob.fields.size(); i++) {
                // getIdentifier turns a field name into an id of the same name, so a field
                // "siteName" finds R.id.siteName. It returns 0 when no such id exists.
                mPartView.put(StandbyJob.fields.get(i), view.findViewById(mParent.getContext().getResources().getIdentifier(StandbyJob.fields.get(i), "id", mParent.getContext().getPackageName())));
            }
            for (int i = 0; i < KyujinBoxAd.fields.size(); i++) {
                mPartView.put(KyujinBoxAd.fields.get(i), view.findViewById(mParent.getContext().getResources().getIdentifier(KyujinBoxAd.fields.get(i), "id", mParent.getContext().getPackageName())));
            }
            for (int i = 0 ; i < SelfAd.fields.size() ; i++) {
                mPartView.put(SelfAd.fields.get(i), view.findViewById(mParent.getContext().getResources().getIdentifier(SelfAd.fields.get(i), "id", mParent.getContext().getPackageName())));
            }
            for (int i = 0; i < KyujinHubOffer.fields.size(); i++) {
                mPartView.put(KyujinHubOffer.fields.get(i), view.findViewById(mParent.getContext().getResources().getIdentifier(KyujinHubOffer.fields.get(i), "id", mParent.getContext().getPackageName())));
            }
            // Present only in layouts that carry a sponsor area. Binding checks for null before
            // attaching its click handler.
            mSponsorInfoView = view.findViewById(R.id.sponsor_info);
        }

        /**
         * Restores the sponsor line to the site name and clears the toggle. It does nothing when
         * the layout has no siteName view.
         */
        public void initSponsorInfo(String siteName) {
            TextView siteNameTextView = mPartView.get("siteName");
            if (siteNameTextView == null) {
                return;
            }
            Context context = siteNameTextView.getContext();
            if (context == null) {
                return;
            }
            isSponsorInfoClicked = false;
            siteNameTextView.setText(siteName);
        }

        /**
         * Each tap flips the sponsor line. The first tap shows ads_by_format filled with the
         * idAdsBy string, and the next tap restores siteName.
         */
        public void clickSponsorInfo(int idAdsBy, String siteName) {
            TextView siteNameTextView = mPartView.get("siteName");
            if (siteNameTextView == null) {
                return;
            }
            Context context = siteNameTextView.getContext();
            if (context == null) {
                return;
            }
            isSponsorInfoClicked  = !isSponsorInfoClicked;
            String text = isSponsorInfoClicked ? context.getString(R.string.ads_by_format, context.getString(idAdsBy)) : siteName;
            siteNameTextView.setText(text);
        }
    }
}
