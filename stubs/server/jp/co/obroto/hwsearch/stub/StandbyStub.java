package jp.co.obroto.hwsearch.stub;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.obroto.hwsearch.stub.OfferData.Offer;

/**
 * Stands in for the Standby ad API that StandbyJobLoader posts its JSON conditions to (keyword,
 * location, employmentType, offset, limit, sort): offers of offers.json matching them, in
 * Standby's format.
 */
final class StandbyStub extends StubHandler {

    private final OfferData data;

    StandbyStub(OfferData data) {
        this.data = data;
    }

    @Override
    Object answer(Request request) {
        if (!request.path.equals("ads") || !request.method.equals("POST")) return null;
        OfferData.Search search = new OfferData.Search();
        search.keyword = request.bodyText("keyword");
        search.place = request.bodyText("location");
        if (!request.bodyText("employmentType").isEmpty()) search.employments.add(request.bodyText("employmentType"));
        search.sort = request.bodyText("sort");
        List<Offer> offers = data.search(search);
        int limit = number(request.body.get("limit"));
        List<Offer> jobs = OfferData.page(offers, number(request.body.get("offset")), limit);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("totalHits", offers.size());
        result.put("hits", jobs.size());
        result.put("limit", limit);
        result.put("jobs", jobs.stream().map(StandbyStub::job).collect(Collectors.toList()));
        return result;
    }

    private static int number(JsonElement value) {
        return value == null ? 0 : value.getAsInt();
    }

    // An offer as StandbyJob reads it
    private static Map<String, Object> job(Offer offer) {
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("adUrl", offer.standbyUrl() + "?from=ad");
        job.put("standbyDocumentID", offer.kjno);
        job.put("standbyDocumentUrl", offer.standbyUrl());
        job.put("jobTitle", offer.title);
        job.put("companyName", offer.company);
        job.put("jobType", offer.employment);
        job.put("salaryDisplayString", offer.wageText());
        job.put("location", offer.workArea());
        job.put("openDate", offer.openDate().format(OfferData.JP_DATE));
        job.put("siteName", "ハローワーク");
        return job;
    }
}
