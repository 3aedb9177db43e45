/*
 * Pairs the display word of a commonly searched condition with the query parameters it stands for,
 * and splits comma-joined parameters into separate keys. getConditionWithParam looks a word up in
 * a fixed table and returns that table's entry. A caller can therefore start from a condition
 * built with only its word and get back one that carries its parameters.
 */
package jp.co.obroto.hwsearch.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 「よく探されている条件」のワードとパラメータ
 */
public class PopularCondition {

    // 条件の表示名
    private String conditionWord;
    // 条件に該当する、ハローワークのクエリパラメータ
    private String hwParams;
    // hwParamsがカンマで区切られている場合の個別のクエリパラメータ
    private ArrayList<String> hwParamKeys;

    public String getConditionWord() { return this.conditionWord; }
    public String getHwParams() { return this.hwParams; }
    /**
     * Null when hwParams was empty; otherwise holds one entry per comma-separated part.
     */
    public ArrayList<String> getHwParamKeys() { return this.hwParamKeys; }

    public PopularCondition(String conditionWord, String hwParams) {
        this.conditionWord = conditionWord;
        this.hwParams = hwParams;
        // Example: "sgl_res,fam_res" becomes two keys, "an>=40" stays a single key, and a null
        // hwParams throws NullPointerException here.
        if (!hwParams.isEmpty())
            this.hwParamKeys = new ArrayList<String>(Arrays.asList(hwParams.split(",")));
    }

    /**
     * The table is rebuilt on each call, so a match returns a fresh object; the first entry whose
     * word equals the argument's word wins.
     */
    public static PopularCondition getConditionWithParam(PopularCondition condition) {
        // 条件の単語から該当するパラメータを返す
        List<PopularCondition> conditions = Arrays.asList(
            new PopularCondition("正社員", "es_0"),
            new PopularCondition("短時間正社員", "es_1"),
            new PopularCondition("パート", "es_2"),
            new PopularCondition("アルバイト", "es_3"),
            new PopularCondition("派遣社員", "es_4"),
            new PopularCondition("契約社員など", "es_5"),
            new PopularCondition("年齢不問", "nf"),
            new PopularCondition("学歴不問", "gf"),
            new PopularCondition("経験不問", "kf"),
            new PopularCondition("資格・免許不要", "mf"),
            new PopularCondition("マイカー通勤可", "mc"),
            new PopularCondition("時間外勤務なし", "ot"),
            new PopularCondition("賞与あり", "bonus"),
            new PopularCondition("転勤なし", "no_transfer"),
            new PopularCondition("住込あり", "live_in"),
            new PopularCondition("土日祝のみOK", "mon_off,tue_off,wed_off,thu_off,fri_off"),
            new PopularCondition("平日のみOK", "sat_off,sun_off,holiday_off,other_off"),
            new PopularCondition("社会保険完備", "koyo_ins,kenko_ins,kosei_ins"),
            new PopularCondition("寮・社宅あり", "sgl_res,fam_res"),
            new PopularCondition("40代以上も応募可", "an>=40"),
            new PopularCondition("50代以上も応募可", "an>=50"),
            new PopularCondition("60代以上も応募可", "an>=60")
            );

        // A null condition word throws NullPointerException; a word not in the table returns the
        // argument itself, with whatever parameters it already had.
        for(PopularCondition item : conditions) {
            if(condition.getConditionWord().equals(item.getConditionWord())) return item;
        }

        return condition;
    }
}
