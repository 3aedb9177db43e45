/*
 * Models one job listing as a set of string fields, filled either through setters or from a JSON
 * object in which only the keys present are copied. getValue and the fields list let callers walk
 * every field by name. adjustJuriatsmei rewrites one field into a standard form.
 * getParametersWithSuffix returns a fixed, ordered map that pairs each search-parameter key with
 * suffix text.
 */
package jp.co.obroto.hwsearch.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class JobOffer implements Serializable {
    public JobOffer(){}

    /**
     * Copies each key that is present, reading it as a string. If a JSONException occurs, the
     * trace is printed and the remaining keys are skipped; fields already set keep their values,
     * and absent keys stay null.
     */
    public JobOffer(JSONObject object){
        try {
            if(object.has("url")) {
                setUrl(object.getString("url"));
            }
            if(object.has("newer")) {
                setNewer(object.getString("newer"));
            }
            if(object.has("kjno")) {
                setKjno(object.getString("kjno"));
            }
            if(object.has("sksu")) {
                setSksu(object.getString("sksu"));
            }
            if(object.has("juriatsmei")) {
                setJuriatsmei(object.getString("juriatsmei"));
            }
            if(object.has("corp_name")) {
                setCorp_name(object.getString("corp_name"));
            }
            if(object.has("work_area")) {
                setWork_area(object.getString("work_area"));
            }
            if(object.has("koyokeitai_n")) {
                setKoyokeitai_n(object.getString("koyokeitai_n"));
            }
            if(object.has("chgnkeitai_n")) {
                setChgnkeitai_n(object.getString("chgnkeitai_n"));
            }
            if(object.has("sikg_aplusbkagen")) {
                setSikg_aplusbkagen(object.getString("sikg_aplusbkagen"));
            }
            if(object.has("sikg_aplusbjgn")) {
                setSikg_aplusbjgn(object.getString("sikg_aplusbjgn"));
            }
            if(object.has("shigoto_ny")) {
                setShigoto_ny(object.getString("shigoto_ny"));
            }
            if(object.has("uktkymd_seireki")) {
                setUktkymd_seireki(object.getString("uktkymd_seireki"));
            }
            if(object.has("kjyukoymd")) {
                setKjyukoymd(object.getString("kjyukoymd"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public void setNewer(String newer) {
        this.newer = newer;
    }

    public void setKjno(String kjno) {
        this.kjno = kjno;
    }

    public void setSksu(String sksu) {
        this.sksu = sksu;
    }

    public void setJuriatsmei(String juriatsmei) {
        this.juriatsmei = juriatsmei;
    }

    public void setCorp_name(String corp_name) {
        this.corp_name = corp_name;
    }

    public void setWork_area(String work_area) {
        this.work_area = work_area;
    }

    public void setKoyokeitai_n(String koyokeitai_n) {
        this.koyokeitai_n = koyokeitai_n;
    }

    public void setChgnkeitai_n(String chgnkeitai_n) {
        this.chgnkeitai_n = chgnkeitai_n;
    }

    public void setSikg_aplusbkagen(String sikg_aplusbkagen) {
        this.sikg_aplusbkagen = sikg_aplusbkagen;
    }

    public void setSikg_aplusbjgn(String sikg_aplusbjgn) {
        this.sikg_aplusbjgn = sikg_aplusbjgn;
    }

    public void setShigoto_ny(String shigoto_ny) {
        this.shigoto_ny = shigoto_ny;
    }

    public void setUktkymd_seireki(String uktkymd_seireki) {
        this.uktkymd_seireki = uktkymd_seireki;
    }

    public void setKjyukoymd(String kjyukoymd) {
        this.kjyukoymd = kjyukoymd;
    }

    public String getUrl() {
        return url;
    }

    public String getNewer() {
        return newer;
    }

    public String getKjno() {
        return kjno;
    }

    public String getSksu() {
        return sksu;
    }

    public String getJuriatsmei() {
        return juriatsmei;
    }

    public String getCorp_name() {
        return corp_name;
    }

    public String getWork_area() {
        return work_area;
    }

    public String getKoyokeitai_n() {
        return koyokeitai_n;
    }

    public String getChgnkeitai_n() {
        return chgnkeitai_n;
    }

    public String getSikg_aplusbkagen() {
        return sikg_aplusbkagen;
    }

    public String getSikg_aplusbjgn() {
        return sikg_aplusbjgn;
    }

    public String getShigoto_ny() {
        return shigoto_ny;
    }

    public String getUktkymd_seireki() {
        return uktkymd_seireki;
    }

    public String getKjyukoymd() {
        return kjyukoymd;
    }

    /**
     * Builds a new map on each call, so callers may change it freely. Insertion order is
     * preserved. Only "cn", "an" and "ax" have non-empty suffixes; every other key maps to an
     * empty string.
     */
    public static LinkedHashMap<String, String> getParametersWithSuffix() {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

        map.put("k1", "");
        map.put("k2", "");
        map.put("ct", "");
        map.put("cn", "円以上");
        map.put("es", "");
        map.put("nf", "");
        map.put("gf", "");
        map.put("kf", "");
        map.put("mf", "");
        map.put("mc", "");
        map.put("ot", "");
        map.put("bonus", "");
        map.put("no_transfer", "");
        map.put("live_in", "");
        map.put("an", "才以上");
        map.put("ax", "才以下");
        map.put("int_req", "");
        map.put("es_req", "");
        map.put("exam_req", "");
        map.put("k_renewable", "");
        map.put("k_renew", "");
        map.put("k_renew_cond", "");
        map.put("koyo_ins", "");
        map.put("rosai_ins", "");
        map.put("kosai_ins", "");
        map.put("kenko_ins", "");
        map.put("kosei_ins", "");
        map.put("zk_ins", "");
        map.put("c_pension", "");
        map.put("ret_fee", "");
        map.put("ret_aid", "");
        map.put("mon_off", "");
        map.put("tue_off", "");
        map.put("wed_off", "");
        map.put("thu_off", "");
        map.put("fri_off", "");
        map.put("sat_off", "");
        map.put("sun_off", "");
        map.put("holiday_off", "");
        map.put("other_off", "");
        map.put("five_day_week", "");
        map.put("sgl_res", "");
        map.put("fam_res", "");

        return map;
    }

    /**
     * Used by adjustJuriatsmei as the required prefix and as the phrase to remove.
     */
    private static final String STR_HELLOWORK = "ハローワーク";
    private static final String STR_ANTEIJYO = "公共職業安定所";

    private String url;
    private String newer;
    private String kjno;
    private String sksu;
    private String juriatsmei;
    private String corp_name;
    private String work_area;
    private String koyokeitai_n;
    private String chgnkeitai_n;
    private String sikg_aplusbkagen;
    private String sikg_aplusbjgn;
    private String shigoto_ny;
    private String uktkymd_seireki;
    private String kjyukoymd;

    /**
     * Holds the same fourteen names that getValue switches on, in the same order. Keep the list
     * and the switch in step when adding a field.
     */
    public final static List<String> fields = Arrays.asList(
            "url",
            "newer",
            "kjno",
            "sksu",
            "juriatsmei",
            "corp_name",
            "work_area",
            "koyokeitai_n",
            "chgnkeitai_n",
            "sikg_aplusbkagen",
            "sikg_aplusbjgn",
            "shigoto_ny",
            "uktkymd_seireki",
            "kjyukoymd");

    /**
     * field must not be null, because a switch on a null String throws NullPointerException. An
     * unknown name returns "", while a known field that was never set returns null.
     */
    public String getValue(String field) {
        switch (field) {
            case "url":
                return getUrl();
            case "newer":
                return getNewer();
            case "kjno":
                return getKjno();
            case "sksu":
                return getSksu();
            case "juriatsmei":
                return getJuriatsmei();
            case "corp_name":
                return getCorp_name();
            case "work_area":
                return getWork_area();
            case "koyokeitai_n":
                return getKoyokeitai_n();
            case "chgnkeitai_n":
                return getChgnkeitai_n();
            case "sikg_aplusbkagen":
                return getSikg_aplusbkagen();
            case "sikg_aplusbjgn":
                return getSikg_aplusbjgn();
            case "shigoto_ny":
                return getShigoto_ny();
            case "uktkymd_seireki":
                return getUktkymd_seireki();
            case "kjyukoymd":
                return getKjyukoymd();
            default:
                return "";

        }
    }

    /**
     * juriatsmei must be non-null. The prefix is added first and the phrase removed second, so
     * "X公共職業安定所" becomes "ハローワークX". Running it again changes nothing.
     */
    public void adjustJuriatsmei() {
        String newJuriatsmei = juriatsmei;
        if (!newJuriatsmei.contains(STR_HELLOWORK)) {
            newJuriatsmei = STR_HELLOWORK + newJuriatsmei;
        }

        if (newJuriatsmei.contains(STR_ANTEIJYO)) {
            newJuriatsmei = newJuriatsmei.replace(STR_ANTEIJYO, "");
        }
        juriatsmei = newJuriatsmei;
    }

    /**
     * Appends a fixed query string after "?", so it expects a URL that has no query of its own.
     */
    public String getUrlWithUtmParams() {
        return getUrl() + "?utm_source=android&utm_medium=search&utm_campaign=none";
    }
}
