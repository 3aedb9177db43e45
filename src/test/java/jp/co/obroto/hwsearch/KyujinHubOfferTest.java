package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;

import jp.co.obroto.hwsearch.model.KyujinHubOffer;

import org.junit.Test;

/**
 * KyujinHubOffer as the app API's Gson builds it: what an offer without some keys reads as.
 */
public class KyujinHubOfferTest {

    @Test
    public void missingListsAndStartDateReadAsEmpty() {
        // The JSON has only id and title, so both lists and the start date are missing.
        KyujinHubOffer offer = new Gson().fromJson("{\"id\":\"kh-1\",\"title\":\"一般事務\"}", KyujinHubOffer.class);
        assertEquals("", offer.getValue("employmentTypes"));
        assertEquals("", offer.getValue("coverUrls"));
        assertFalse(offer.getEmploymentTypes().contains("正社員"));
        // A missing start date reads as this placeholder.
        assertEquals("----年--月--日", offer.getStartDateJPFormat());
    }
}
