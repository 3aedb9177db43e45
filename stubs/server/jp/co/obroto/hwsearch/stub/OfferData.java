package jp.co.obroto.hwsearch.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The made-up data of the stand-in servers (offers.json): job offers, places, app releases and
 * self ads, and the offer search all stand-ins share. Offer dates are kept as days from today, so
 * the data stays current.
 */
final class OfferData {

    // 雇用形態 (the app's job type codes are the indexes)
    static final List<String> JOB_TYPES = Arrays.asList("正社員", "短時間正社員", "パート", "アルバイト", "派遣社員", "契約社員など");
    // 賃金形態 (the app's salary type codes are the indexes)
    static final List<String> WAGE_TYPES = Arrays.asList("月給", "日給", "時給", "年俸");

    static final DateTimeFormatter JP_DATE = DateTimeFormatter.ofPattern("yyyy年MM月dd日");

    List<Offer> offers;
    List<Place> places;
    List<Map<String, Object>> apps;
    List<Map<String, String>> selfAds;

    static OfferData load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
                    .fromJson(reader, OfferData.class);
        }
    }

    static final class Offer {
        String kjno;
        String title;
        String company;
        String office;
        String prefecture;
        String city;
        String employment;
        String wageType;
        int wageMin;
        int wageMax;
        String description;
        int openedDaysAgo;
        int expiresInDays;
        Integer ageMin;
        Integer ageMax;
        int fiveDayWeek;
        String jclCd;
        String idtCd;
        List<String> features;

        String workArea() {
            return prefecture + city;
        }

        LocalDate openDate() {
            return LocalDate.now().minusDays(openedDaysAgo);
        }

        LocalDate expireDate() {
            return LocalDate.now().plusDays(expiresInDays);
        }

        String hwUrl() {
            return "https://www.job-portal.example/%E6%B1%82%E4%BA%BA/id:" + kjno;
        }

        String standbyUrl() {
            return "https://jobs.standby.example/detail/" + kjno;
        }

        /**
         * For example "月給 210,000円 〜 260,000円".
         */
        String wageText() {
            return wageType + " " + String.format(Locale.JAPAN, "%,d円 〜 %,d円", wageMin, wageMax);
        }

        // The lower wage as a month's pay, to compare offers of different wage types
        private int monthlyWage() {
            switch (wageType) {
                case "日給":
                    return wageMin * 21;
                case "時給":
                    return wageMin * 160;
                case "年俸":
                    return wageMin / 12;
                default:
                    return wageMin;
            }
        }

        private boolean agesFit(int from, int to) {
            return (ageMax == null || from <= ageMax) && (ageMin == null || to >= ageMin);
        }
    }

    static final class Place {
        int cd;
        String source;
        String name;
        String desc;
    }

    /**
     * Search conditions. Empty text, 0, -1 and empty sets mean "not set".
     */
    static final class Search {
        String keyword = "";
        // KyujinHub matches its keyword as one phrase; the others match every word of it
        boolean exactKeyword = false;
        String place = "";
        int wageType = -1;
        int wageMin = 0;
        Set<String> employments = new HashSet<>();
        Set<String> features = new HashSet<>();
        int ageMin = 0;
        int ageMax = 0;
        int profileAge = 0;
        int fiveDayWeek = 0;
        String jclCd = "";
        String idtCd = "";
        int newOfferDays = 0;
        int expireDays = 0;
        String sort = "relation";
    }

    /**
     * Offers matching every condition, sorted: "latest" newest first, "salary" highest pay first,
     * otherwise by relevance (offers with the keyword in the title first), then in data order.
     */
    List<Offer> search(Search search) {
        List<String> words = search.exactKeyword ? List.of(search.keyword.trim()) : Arrays.asList(search.keyword.trim().split("[\\s　]+"));
        List<String> places = Arrays.stream(search.place.trim().split("[、,\\s　]+")).filter(p -> !p.isEmpty()).collect(Collectors.toList());
        String jclCd = twoDigitJobClass(search.jclCd);
        List<Offer> found = new ArrayList<>();
        for (Offer offer : offers) {
            String text = offer.title + offer.company + offer.description + offer.workArea() + offer.employment;
            if (!words.stream().allMatch(text::contains)) continue;
            if (!places.isEmpty() && places.stream().noneMatch(offer.workArea()::contains)) continue;
            if (search.wageType >= 0 && !(WAGE_TYPES.get(search.wageType).equals(offer.wageType) && offer.wageMin >= search.wageMin)) continue;
            if (!search.employments.isEmpty() && !search.employments.contains(offer.employment)) continue;
            if (!offer.features.containsAll(search.features)) continue;
            if ((search.ageMin > 0 || search.ageMax > 0) && !offer.agesFit(search.ageMin, search.ageMax > 0 ? search.ageMax : Integer.MAX_VALUE)) continue;
            if (search.profileAge > 0 && !offer.agesFit(search.profileAge, search.profileAge)) continue;
            if (search.fiveDayWeek > 0 && offer.fiveDayWeek != search.fiveDayWeek) continue;
            if (!jclCd.isEmpty() && !jclCd.equals(offer.jclCd)) continue;
            if (!search.idtCd.isEmpty() && !search.idtCd.equals(offer.idtCd)) continue;
            if (search.newOfferDays > 0 && offer.openedDaysAgo > search.newOfferDays) continue;
            if (search.expireDays > 0 && offer.expiresInDays > search.expireDays) continue;
            found.add(offer);
        }
        switch (search.sort) {
            case "latest":
                found.sort(Comparator.comparingInt(o -> o.openedDaysAgo));
                break;
            case "salary":
                found.sort(Comparator.comparingInt(o -> -o.monthlyWage()));
                break;
            default:
                found.sort(Comparator.comparingInt(o -> (int) -words.stream().filter(o.title::contains).count()));
                break;
        }
        return found;
    }

    /**
     * The offer whose page (HelloWork or Standby) has this url, or null.
     */
    Offer offerAt(String url) {
        for (Offer offer : offers) {
            if (offer.hwUrl().equals(url) || offer.standbyUrl().equals(url)) return offer;
        }
        return null;
    }

    /**
     * One page of a list: limit items from offset, fewer at the end.
     */
    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return new ArrayList<>(list.subList(from, Math.min(from + Math.max(limit, 0), list.size())));
    }

    // The app sends the old letter codes of 職業大分類 or the new two-digit ones; the data holds
    // the new ones.
    private static String twoDigitJobClass(String code) {
        int letter = "ABCDEFGHIJK".indexOf(code);
        return code.length() == 1 && letter >= 0 ? new String[]{"01", "02", "06", "07", "09", "10", "11", "12", "13", "14", "15"}[letter] : code;
    }
}
