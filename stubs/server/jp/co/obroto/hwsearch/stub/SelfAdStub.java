package jp.co.obroto.hwsearch.stub;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the self ad server (SelfAdApiService): v1/sa/lt and v1/sa/lt/dync list the self
 * ads of offers.json, v1/sa/im counts an impression of one of them.
 */
final class SelfAdStub extends StubHandler {

    private final OfferData data;
    // ad_id -> impressions
    private final Map<String, Integer> impressions = new HashMap<>();

    SelfAdStub(OfferData data) {
        this.data = data;
    }

    @Override
    Object answer(Request request) {
        switch (request.path) {
            case "v1/sa/lt":
            case "v1/sa/lt/dync":
                return Map.of("self_ads", data.selfAds);
            case "v1/sa/im":
                String adId = request.bodyText("ad_id");
                boolean known = data.selfAds.stream().anyMatch(ad -> ad.get("ad_id").equals(adId));
                if (known) impressions.merge(adId, 1, Integer::sum);
                return Map.of("success", known);
            default:
                return null;
        }
    }
}
