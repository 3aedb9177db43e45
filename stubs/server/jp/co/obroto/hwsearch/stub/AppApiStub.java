package jp.co.obroto.hwsearch.stub;

import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jp.co.obroto.hwsearch.stub.OfferData.Offer;

/**
 * Stands in for the app API (HwApiService): searches and counts the offers of offers.json by the
 * parameters Query.getJobOfferParams sends, finds places, gives the app release info, keeps each
 * user's keep list and stores profiles, search parameters, opened notifications and push keys.
 * Its KyujinBox ads (v1/po/kb) are offers of the same search in KyujinBox's format, each with a
 * tracking url (v1/po/kb/im) that counts its impressions. Sign-in is SignInStub's. Everything
 * lives in memory.
 */
final class AppApiStub extends StubHandler {

    // Parameters with a value; every other parameter is a flag ("1") the offer must have
    private static final Set<String> VALUE_PARAMS = Set.of("k1", "k2", "ct", "cn", "es", "an", "ax", "five_day_week",
            "jcl_cd", "idt_cd", "pf_age", "new_filter_days", "expire_filter_days", "sort", "offset", "limit");
    private static final int PLACES_PER_PAGE = 20;
    private static final int KEEP_LISTS_PER_PAGE = 20;
    private static final Pattern DATE = Pattern.compile("(\\d{4})\\D(\\d{1,2})\\D(\\d{1,2})");

    private final OfferData data;
    private final SignInStub signIn;
    // uid -> keep list, newest first
    private final Map<String, List<Map<String, Object>>> keepLists = new HashMap<>();
    // "uid path" -> bodies received for profiles, search parameters, opened notifications, push keys
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    // kjno -> KyujinBox ad impressions
    private final Map<String, Integer> kyujinBoxImpressions = new HashMap<>();

    AppApiStub(OfferData data, SignInStub signIn) {
        this.data = data;
        this.signIn = signIn;
    }

    @Override
    synchronized Object answer(Request request) {
        switch (request.path) {
            case "v1/offers":
                List<Offer> offers = data.search(search(request));
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("total_count", offers.size());
                result.put("snippets", OfferData.page(offers, request.intParam("offset"), request.intParam("limit"))
                        .stream().map(AppApiStub::snippet).collect(Collectors.toList()));
                return result;
            case "v1/offers/count":
                return List.of(Map.of("count", data.search(search(request)).size()));
            case "v1/po/kb":
                List<Offer> ads = data.search(search(request));
                Map<String, Object> kyujinBox = new LinkedHashMap<>();
                kyujinBox.put("total", ads.size());
                kyujinBox.put("results", OfferData.page(ads, request.intParam("offset"), request.intParam("limit"))
                        .stream().map(offer -> kyujinBoxAd(offer, request)).collect(Collectors.toList()));
                return kyujinBox;
            case "v1/po/kb/im":
                kyujinBoxImpressions.merge(request.param("kjno"), 1, Integer::sum);
                return SignInStub.result(true);
            case "v1/places":
                List<Map<String, Object>> places = data.places.stream()
                        .filter(place -> (place.desc + place.name).contains(request.param("place")))
                        .map(AppApiStub::place)
                        .collect(Collectors.toList());
                Map<String, Object> placeResult = new LinkedHashMap<>();
                placeResult.put("total_count", places.size());
                placeResult.put("snippets", OfferData.page(places, (request.intParam("page") - 1) * PLACES_PER_PAGE, PLACES_PER_PAGE));
                return placeResult;
            case "v1/apps":
                Map<String, Object> apps = new LinkedHashMap<>();
                apps.put("success", true);
                apps.put("items", data.apps.stream().filter(app -> app.get("app_id").equals(request.param("app_id"))).collect(Collectors.toList()));
                return apps;
            case "v2/users/ipw":
            case "v2/users/sp":
            case "v2/users/lip":
            case "v2/users/lwt":
                return signIn.answer(request);
            case "v2/users/pf":
            case "v2/notifications/search_params":
            case "v2/notifications/opened":
            case "v2/users/pnk":
                String uid = signIn.uidFor(request.header("HW-AUTHENTICATION-TOKEN"));
                if (uid == null) return signIn.authError(request);
                received.computeIfAbsent(uid + " " + request.path, k -> new ArrayList<>()).add(request.body);
                return SignInStub.result(true);
            case "v2/keep-lists":
                return keepLists(request);
            default:
                return null;
        }
    }

    /**
     * v2/keep-lists: GET by url or by source and page, POST adds a job, DELETE removes the job
     * with the url of the body, or all jobs when the body has none.
     */
    private Map<String, Object> keepLists(Request request) {
        String uid = signIn.uidFor(request.header("HW-AUTHENTICATION-TOKEN"));
        if (uid == null) return signIn.authError(request);
        List<Map<String, Object>> keepList = keepLists.computeIfAbsent(uid, k -> new ArrayList<>());
        String url = request.method.equals("GET") ? request.param("url") : request.bodyText("url");
        Map<String, Object> result = SignInStub.result(true);
        switch (request.method) {
            case "GET":
                List<Map<String, Object>> found = keepList.stream()
                        .filter(job -> url.isEmpty() ? request.param("source").isEmpty() || request.param("source").equals(job.get("job_source")) : url.equals(job.get("url")))
                        .collect(Collectors.toList());
                result.put("keep_lists", url.isEmpty() ? OfferData.page(found, (request.intParam("page") - 1) * KEEP_LISTS_PER_PAGE, KEEP_LISTS_PER_PAGE) : found);
                return result;
            case "POST":
                keepList.removeIf(job -> url.equals(job.get("url")));
                keepList.add(0, keepListJob(request));
                return result;
            case "DELETE":
                keepList.removeIf(job -> url.isEmpty() || url.equals(job.get("url")));
                return result;
            default:
                return null;
        }
    }

    /**
     * A kept job as the keep list answers it: the values sent, dates as yyyy-MM-dd, and the salary
     * of the offer when the url is one of the data's.
     */
    private Map<String, Object> keepListJob(Request request) {
        Map<String, Object> job = new LinkedHashMap<>();
        for (String key : List.of("url", "job_source", "job_title", "company_name", "job_type", "work_location", "site_name")) {
            job.put(key, request.bodyText(key));
        }
        for (String key : List.of("expire_date", "open_date")) {
            Matcher date = DATE.matcher(request.bodyText(key));
            job.put(key, date.find() ? String.format("%s-%02d-%02d", date.group(1), Integer.parseInt(date.group(2)), Integer.parseInt(date.group(3))) : "");
        }
        Offer offer = data.offerAt(request.bodyText("url"));
        if (offer != null) {
            job.put("salary_type", offer.wageType);
            job.put("salary_lower_limit", offer.wageMin);
            job.put("salary_upper_limit", offer.wageMax);
        }
        job.put("created_at", OffsetDateTime.now().withNano(0).toString());
        return job;
    }

    private static OfferData.Search search(Request request) {
        OfferData.Search search = new OfferData.Search();
        search.keyword = request.param("k1");
        search.place = request.param("k2");
        if (!request.param("ct").isEmpty()) {
            search.wageType = request.intParam("ct");
            search.wageMin = request.intParam("cn");
        }
        if (!request.param("es").isEmpty()) search.employments.add(OfferData.JOB_TYPES.get(request.intParam("es")));
        for (String name : request.params.keySet()) {
            if (!VALUE_PARAMS.contains(name)) search.features.add(name);
        }
        search.ageMin = request.intParam("an");
        search.ageMax = request.intParam("ax");
        search.profileAge = request.intParam("pf_age");
        search.fiveDayWeek = request.intParam("five_day_week");
        search.jclCd = request.param("jcl_cd");
        search.idtCd = request.param("idt_cd");
        search.newOfferDays = request.intParam("new_filter_days");
        search.expireDays = request.intParam("expire_filter_days");
        search.sort = request.param("sort");
        return search;
    }

    // An offer as JobOffer reads it
    private static Map<String, Object> snippet(Offer offer) {
        Map<String, Object> snippet = new LinkedHashMap<>();
        snippet.put("url", offer.hwUrl());
        snippet.put("newer", offer.openedDaysAgo <= 7 ? "新着" : "");
        snippet.put("kjno", offer.kjno);
        snippet.put("sksu", offer.title);
        snippet.put("juriatsmei", offer.office);
        snippet.put("corp_name", offer.company);
        snippet.put("work_area", offer.workArea());
        snippet.put("koyokeitai_n", offer.employment);
        snippet.put("chgnkeitai_n", offer.wageType);
        snippet.put("sikg_aplusbkagen", String.format("%,d", offer.wageMin));
        snippet.put("sikg_aplusbjgn", String.format("%,d", offer.wageMax));
        snippet.put("shigoto_ny", offer.description);
        snippet.put("uktkymd_seireki", offer.openDate().format(OfferData.JP_DATE));
        snippet.put("kjyukoymd", offer.expireDate().format(OfferData.JP_DATE));
        return snippet;
    }

    /**
     * The bodies the user sent to the path (v2/users/pf, v2/notifications/search_params, ...),
     * oldest first.
     */
    synchronized List<JsonObject> received(String uid, String path) {
        return new ArrayList<>(received.getOrDefault(uid + " " + path, List.of()));
    }

    /**
     * The impressions counted by the tracking urls of all KyujinBox ads.
     */
    synchronized int kyujinBoxImpressions() {
        return kyujinBoxImpressions.values().stream().mapToInt(Integer::intValue).sum();
    }

    // An offer as KyujinBoxAd reads it, its tracking url on this server
    private static Map<String, Object> kyujinBoxAd(Offer offer, Request request) {
        Map<String, Object> ad = new LinkedHashMap<>();
        ad.put("url", "https://kyujinbox.example/jb/" + offer.kjno);
        ad.put("title", offer.title);
        ad.put("company", offer.company);
        ad.put("jt", offer.employment);
        ad.put("st", offer.wageText());
        ad.put("area", offer.workArea());
        ad.put("snippet", offer.description);
        ad.put("update", offer.openDate() + "T09:00:00+09:00");
        ad.put("tracking", "http://" + request.header("Host") + "/api/v1/po/kb/im?kjno=" + offer.kjno);
        return ad;
    }

    // A place as Place reads it
    private static Map<String, Object> place(OfferData.Place place) {
        Map<String, Object> snippet = new LinkedHashMap<>();
        snippet.put("id", place.source + "-" + place.cd);
        snippet.put("cd", place.cd);
        snippet.put("source", place.source);
        snippet.put("name", place.name);
        snippet.put("desc", place.desc);
        return snippet;
    }
}
