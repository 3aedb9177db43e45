package jp.co.obroto.hwsearch.stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jp.co.obroto.hwsearch.stub.OfferData.Offer;

/**
 * Stands in for the KyujinHub ad API (KyujinHubApiService, offers/search): offers of offers.json
 * matching exact_keyword, location and the employment_type_ids[] sent, in KyujinHub's format.
 */
final class KyujinHubStub extends StubHandler {

    // KyujinHub employment type ids (1 正社員, 2 契約社員, 3 派遣社員, 4 パート・アルバイト) as the data's 雇用形態
    private static final Map<String, List<String>> EMPLOYMENT_TYPES = Map.of(
            "1", List.of("正社員", "短時間正社員"),
            "2", List.of("契約社員など"),
            "3", List.of("派遣社員"),
            "4", List.of("パート", "アルバイト"));

    private final OfferData data;

    KyujinHubStub(OfferData data) {
        this.data = data;
    }

    @Override
    Object answer(Request request) {
        if (!request.path.equals("offers/search")) return null;
        OfferData.Search search = new OfferData.Search();
        search.keyword = request.param("exact_keyword");
        search.exactKeyword = true;
        search.place = request.param("location");
        for (String id : request.params.getOrDefault("employment_type_ids[]", List.of())) {
            search.employments.addAll(EMPLOYMENT_TYPES.getOrDefault(id, List.of()));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("search_id", UUID.randomUUID().toString());
        result.put("offers", OfferData.page(data.search(search), request.intParam("offset"), request.intParam("limit"))
                .stream().map(KyujinHubStub::offer).collect(Collectors.toList()));
        return result;
    }

    // An offer as KyujinHubOffer reads it
    private static Map<String, Object> offer(Offer offer) {
        Map<String, Object> hubOffer = new LinkedHashMap<>();
        hubOffer.put("id", "kh-" + offer.kjno);
        hubOffer.put("title", offer.title);
        hubOffer.put("company_name", offer.company);
        hubOffer.put("work_location", offer.prefecture);
        hubOffer.put("cities", offer.city);
        hubOffer.put("salary", String.format("%,d円〜%,d円", offer.wageMin, offer.wageMax));
        hubOffer.put("salary_type", offer.wageType);
        hubOffer.put("employment_types", List.of(offer.employment));
        hubOffer.put("cover_urls", List.of());
        hubOffer.put("detail_url", "https://kyujinhub.example/offers/" + offer.kjno);
        hubOffer.put("apply_url", "https://kyujinhub.example/offers/" + offer.kjno + "/apply");
        hubOffer.put("start_date", offer.openDate().toString());
        return hubOffer;
    }
}
