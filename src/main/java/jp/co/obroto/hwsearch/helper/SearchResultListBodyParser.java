/*
 * Turns a list-body JSON array into an ordered layout of result blocks, then fills that layout
 * with jobs and ads. The constructor reads each array element and records, per block kind, how
 * many items it wants, along with a shared `order` list of block kinds in the sequence they
 * appear. `getJobsFromResultsByListBody` walks `order`, takes the next count for each kind and
 * slices that many items from the matching list. It numbers every placed item with a consecutive
 * display position. The count lists and `order` are filled only by the constructor and read by the
 * getters and the layout method.
 */
package jp.co.obroto.hwsearch.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.co.obroto.hwsearch.model.JobOffer;
import jp.co.obroto.hwsearch.model.KyujinBoxAd;
import jp.co.obroto.hwsearch.model.SelfAd;
import jp.co.obroto.hwsearch.model.StandbyJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultListBodyParser {
    /**
     * Block kinds of the list body; each constant maps to the JSON key that holds its item count.
     */
    public enum JSONKey {
        HW, SB, KB, PR;

        public String value() {
            switch (this) {
                case HW:
                    return  "hw";
                case SB:
                    return "sb";
                case KB :
                    return "kb";
                case PR:
                    return "pr";
            }
            return "";
        }
    }

    /**
     * Block kinds in list-body order, one entry per count successfully read, so it stays in step
     * with the four count lists below.
     */
    private java.util.ArrayList<JSONKey> order = new java.util.ArrayList<>();
    /**
     * Item counts of each HW block, in the order those blocks appear; the three lists below do the
     * same for their kinds.
     */
    private java.util.ArrayList<Integer> hwCounts = new java.util.ArrayList<Integer>();
    private java.util.ArrayList<Integer> stanbyCounts = new java.util.ArrayList<Integer>();
    private java.util.ArrayList<Integer> kyujinBoxCounts = new java.util.ArrayList<Integer>();
    private java.util.ArrayList<Integer> prCounts = new java.util.ArrayList<Integer>();


    /**
     * Within one element the keys are always checked in the fixed order hw, sb, kb, pr, whatever
     * their order in the JSON. For example, {"pr":1,"hw":3} adds HW then PR to `order`. Missing or
     * non-integer hw, sb and kb keys are skipped one by one.
     */
    public SearchResultListBodyParser(JSONArray jsonArray) {
        JSONObject json;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                json = jsonArray.getJSONObject(i);

                try {
                    hwCounts.add(json.getInt(JSONKey.HW.value()));
                    order.add(JSONKey.HW);
                } catch (JSONException ignored) {

                }

                try {
                    stanbyCounts.add(json.getInt(JSONKey.SB.value()));
                    order.add(JSONKey.SB);
                } catch (JSONException ignored) {

                }

                try {
                    kyujinBoxCounts.add(json.getInt(JSONKey.KB.value()));
                    order.add(JSONKey.KB);
                } catch (JSONException ignored) {

                }

                // Unlike the other keys, pr is read outside its own try. A missing or non-integer
                // pr jumps to the outer catch and ends this element, but any hw, sb or kb values
                // already recorded from it are kept.
                prCounts.add(json.getInt(JSONKey.PR.value()));
                order.add(JSONKey.PR);


            } catch (JSONException e) {
                // Also reached when the element is not a JSON object; that element adds nothing.
                continue;
            }
        }
    }

    /**
     * Returns the internal list itself, so changes by the caller alter what the layout method
     * reads; the same holds for the three getters below.
     */
    public java.util.ArrayList<Integer> getHwCounts() {
        return hwCounts;
    }

    public java.util.ArrayList<Integer> getStanbyCounts() {
        return stanbyCounts;
    }

    public java.util.ArrayList<Integer> getKyujinBoxCounts() {
        return kyujinBoxCounts;
    }

    public java.util.ArrayList<Integer> getPrCounts() {
        return prCounts;
    }

    /**
     * 各リストのデータから list body の並び順に対応する結果を返す.
     * @param jobs hwメインジョブ
     * @param standbys スタンバイ型ジョブ
     * @param kyujins 求人BOX型ジョブ
     * @param prItems 自社広告（シャッフルして抽出）
     * @return 表示位置ごとの求人・広告
     */
    public Map<Integer, Map<String, Object>> getJobsFromResultsByListBody(java.util.ArrayList<JobOffer> jobs,
                                                                          java.util.ArrayList<StandbyJob> standbys,
                                                                          java.util.ArrayList<KyujinBoxAd> kyujins,
                                                                          java.util.ArrayList<SelfAd> prItems) {
        // Keys run 0, 1, 2, … with no gaps; each value is a one-entry map whose key ("hw",
        // "standby", "kyujinBox" or "selfAd") names the kind of item.
        Map<Integer, Map<String, Object>> ret = new HashMap<>();

        // Per-kind cursors into the count lists, advanced once for each block of that kind met in
        // `order`.
        int hwIndex = 0, sbIndex = 0, kbIndex = 0, prIndex = 0;
        int hwTotal = 0, sbTotal = 0, kbTotal = 0; // 種別ごとの、それまでのブロックの件数の合計

        int position = 0; // List Body 全体をループさせている変数
        // Example: order [HW, PR, HW], hwCounts [2, 2], prCounts [1], 3 jobs: positions 0–1 get
        // jobs 0–1, position 2 a self ad, and the second HW block starts at offset 2 and is cut to
        // job 2 at position 3.
        for (JSONKey key : order){
            switch (key) {
                case HW:
                    // Guards against `order` naming more HW blocks than hwCounts holds; `continue`
                    // here moves on to the next key in the for loop.
                    if (hwIndex >= hwCounts.size()) { continue; }
                    // Each block starts at the running total of the earlier blocks of its kind. For
                    // counts [3, 5, 2] the blocks take jobs 0..2, 3..7 and 8..9.
                    int offsetHw = Math.min(jobs.size(), hwTotal);
                    final java.util.ArrayList<JobOffer> hw = new java.util.ArrayList<>(jobs.subList(
                            offsetHw,
                            (Math.min(jobs.size(), hwCounts.get(hwIndex) + offsetHw))
                    ));

                    if(!hw.isEmpty()) {
                        for (int i = 0; i < hw.size(); i++) {
                            final int index = i;
                            ret.put(position,
                                    new HashMap<String, Object>() {
                                        {
                                            put("hw", hw.get(index));
                                        }
                                    });
                            // position grows only by items actually placed, so an empty block
                            // leaves no gap in positions.
                            position++;
                        }
                    }

                    // The running total grows by the requested count, not by the items placed.
                    // With 4 jobs and counts [3, 5, 2], the second block gets only job 3 and the
                    // third starts at min(4, 8) = 4, so it is empty.
                    hwTotal += hwCounts.get(hwIndex);
                    hwIndex++;
                    break;
                case SB:
                    if (sbIndex >= stanbyCounts.size()) { continue; }
                    // Same slicing as the HW case, applied to standbys with the standby counts and
                    // running total.
                    int offsetSb = Math.min(standbys.size(), sbTotal);
                    final java.util.ArrayList<StandbyJob> sb = new java.util.ArrayList<>(standbys.subList(
                            offsetSb,
                            (Math.min(standbys.size(), stanbyCounts.get(sbIndex) + offsetSb))
                    ));

                    if(!sb.isEmpty()) {
                        for (int i = 0; i < sb.size(); i++) {
                            final int index = i;
                            ret.put(position, new HashMap<String, Object>() {
                                {
                                    put("standby", sb.get(index));
                                }
                            });

                            position++;
                        }
                    }

                    sbTotal += stanbyCounts.get(sbIndex);
                    sbIndex++;
                    break;

                case KB:
                    if (kbIndex >= kyujinBoxCounts.size()) { continue; }
                    // Same slicing as the HW case, applied to kyujins with the kyujin-box counts
                    // and running total.
                    int offsetKb = Math.min(kyujins.size(), kbTotal);
                    final java.util.ArrayList<KyujinBoxAd> kb = new java.util.ArrayList<>(kyujins.subList(
                            offsetKb,
                            Math.min(kyujins.size(), kyujinBoxCounts.get(kbIndex) + offsetKb)
                    ));

                    if(!kb.isEmpty()) {
                        for (int i = 0; i < kb.size(); i++) {
                            final int index = i;
                            ret.put(position, new HashMap<String, Object>() {
                                {
                                    put("kyujinBox", kb.get(index));
                                }
                            });
                            position++;
                        }
                    }

                    kbTotal += kyujinBoxCounts.get(kbIndex);
                    kbIndex++;
                    break;
                case PR:
                    if (prIndex >= prCounts.size()) { continue; }
                    // prItems をシャッフルした上でリストの個数分抽出
                    final java.util.ArrayList<SelfAd> tmp = new java.util.ArrayList<>(prItems);
                    // Only the copy is shuffled, so the caller's prItems keep their order. Every
                    // PR block reshuffles the full list, so the same ad can appear in more than
                    // one block.
                    Collections.shuffle(tmp);
                    // Caps the block at the number of available ads; for example, a count of 3
                    // with 2 ads places 2.
                    int maxSize = Math.min(tmp.size(), prCounts.get(prIndex));
                    final java.util.ArrayList<SelfAd> pr = new java.util.ArrayList<>(
                            tmp.subList(0, maxSize)
                    );
                    if(!pr.isEmpty()) {
                        for (int i = 0; i < pr.size(); i++) {
                            final int index = i;
                            ret.put(position, new HashMap<String, Object>() {
                                {
                                    put("selfAd", pr.get(index));
                                }
                            });
                            position++;
                        }
                    }
                    // PR blocks keep no running total, because each one draws from the whole
                    // shuffled list.
                    prIndex++;
                    break;
            }
        }

        return ret;
    }

}
