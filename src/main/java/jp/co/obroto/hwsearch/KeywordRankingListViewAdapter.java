/*
 * Shows keyword ranking rows in a ListView, each with its rank, keyword and an icon chosen by
 * rank. Tapping a row hands the callback a search Bundle made of the keyword, the last search
 * place saved in the default shared preferences and a flag that turns off search history, then
 * logs the choice to Firebase. While itemHeight is still 0, each newly built row registers a
 * one-shot layout listener that records its measured height and tells the callback the total list
 * height, so the host can size the list to fit its rows.
 */
package jp.co.obroto.hwsearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.obroto.hwsearch.Interfaces.KeywordRankingAdapterCallback;
import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.data.SharedPreferencesKeyType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;
import jp.co.obroto.hwsearch.model.KeywordRanking;

/**
 * キーワードランキングListView操作
 */
public class KeywordRankingListViewAdapter extends BaseAdapter {

    private Context mContext;
    // LayoutInflater
    protected LayoutInflater mInflater;
    // コールバック
    private final KeywordRankingAdapterCallback mCallback;
    // データリスト
    private ArrayList<KeywordRanking> mKeywordRankings;
    //リストの高さ取得
    private int itemHeight;

    /**
     * キーワードランキングリストViewコンストラクタ
     *
     * @param context         コンテキスト
     * @param keywordCallback コールバック
     * @param keywordRankings ランキングデータ
     */
    public KeywordRankingListViewAdapter(Context context, KeywordRankingAdapterCallback keywordCallback, ArrayList<KeywordRanking> keywordRankings) {
        mContext = context;
        // The inflater is fetched once from the context given here and reused for every row.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallback = keywordCallback;
        mKeywordRankings = keywordRankings;
    }

    @Override
    public int getCount() {
        return mKeywordRankings.size();
    }

    public int getContentHeight() {
        // Assumes all rows share one height, e.g. 120 px rows and 10 entries give 1200; it is 0
        // until a row has been measured.
        return itemHeight * getCount();
    }

    @Override
    public Object getItem(int i) {
        return mKeywordRankings.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id, so ids are not stable if the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        KeywordRankingHolder holder;

        // A recycled row reuses the holder stored in its tag instead of looking up its views
        // again.
        if (view == null) {
            view = mInflater.inflate(R.layout.fragment_keyword_ranking_list, viewGroup, false);

            holder = new KeywordRankingHolder();
            holder.icon = view.findViewById(R.id.keyword_ranking_icon);
            holder.rank = view.findViewById(R.id.keyword_ranking_rank);
            holder.keyword = view.findViewById(R.id.keyword_ranking_title);

            view.setTag(holder);
        } else {
            holder = (KeywordRankingHolder) view.getTag();
        }

        // Guards against a position beyond the current list, which leaves the row unbound.
        if (mKeywordRankings.size() > i) {

            final KeywordRanking keywordRanking = mKeywordRankings.get(i);

            if (keywordRanking != null) {

                int rank = keywordRanking.getRanking();
                holder.rank.setText(String.valueOf(rank));
                holder.keyword.setText(keywordRanking.getK1());

                // Ranks 1 to 3 get crown images with no padding, and every other rank gets a plain
                // background shape with 10 px padding.
                holder.icon.setPadding(0, 0, 0, 0);
                // Padding is reset first so a recycled row from a lower rank does not keep 10 px
                // padding around a crown.
                switch (rank) {
                    case 1:
                        holder.icon.setImageResource(R.drawable.crown_gold);
                        break;
                    case 2:
                        holder.icon.setImageResource(R.drawable.crown_silver);
                        break;
                    case 3:
                        holder.icon.setImageResource(R.drawable.crown_bronze);
                        break;
                    default:
                        if (mContext != null) {
                            holder.icon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.shape_keyword_ranking_icon_bg));
                            holder.icon.setPadding(10, 10, 10, 10);
                        }
                        break;
                }

                final Bundle query = new Bundle();

                // The keyword is only added when non-empty, while k2 is always added when a
                // context exists, as an empty string if no place was saved.
                if (!TextUtils.isEmpty(keywordRanking.getK1())) {
                    query.putString("k1", keywordRanking.getK1());
                }

                if (mContext != null) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    String prefLocationStr = sharedPref.getString(SharedPreferencesKeyType.LATEST_SEARCH_PLACE.keyString(), "");
                    query.putString("k2", prefLocationStr);
                }

                // Marks searches started from the ranking so they are not saved to search history.
                query.putBoolean("isDisabledSaveHistory", true);

                // A new listener is set on each call, capturing this row's query and ranking and
                // replacing any left by a recycled row.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both the search and the log are skipped when there is no callback.
                        if (mCallback != null) {
                            mCallback.showSearchResult(query);

                            // キーワードランキング選択のログを送信
                            Bundle params = new Bundle();
                            params.putString("keyword", keywordRanking.getK1());
                            FirebaseLogging.sendWithParams(FirebaseEventType.HOME_SELECT_KEYWORD_RANKING, params);
                        }
                    }
                });

            }
        }

        // Several rows can register before the first layout pass, so the callback may be told the
        // content height more than once.
        if (itemHeight == 0) {
            final View finalConvertView = view;
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first keeps it to one call per registration, as later
                    // layouts would otherwise re-measure and notify again.
                    finalConvertView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // One row's measured height stands for every row in getContentHeight.
                    itemHeight = finalConvertView.getMeasuredHeight();
                    if (mCallback != null) {
                        mCallback.didFinishLayoutWithContentHeightForKeywordRanking(getContentHeight());
                    }
                }
            });
        }

        return view;
    }


    /**
     * キーワードランキングList ViewHolder
     */
    private static class KeywordRankingHolder {
        private TextView rank;
        private TextView keyword;
        private ImageView icon;
    }
}
