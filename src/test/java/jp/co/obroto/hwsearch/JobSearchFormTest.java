/*
 * Drives the search tab of MainActivity after AppDriver.startUpPastTutorial and checks the intents
 * it starts. Most checks go through startedSearch, which pops the next started intent and requires
 * it to target SearchResultActivity. rowWith finds list entries by their shown text.
 * reopenSearchTab switches to the saved-search tab and back, so the form is rebuilt and reads
 * saved history or the profile again. The location test replaces Geocoder with GeocoderAtPlace and
 * sets the device's last known fix, so the place field receives a known address.
 */
package jp.co.obroto.hwsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.obroto.hwsearch.model.Place;
import jp.co.obroto.hwsearch.model.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/**
 * The job search form (JobSearchFragment, first tab of MainActivity): its search, history,
 * ranking, popular conditions, current location, profile suggestion and recommended search.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h4000dp")
public class JobSearchFormTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startServers();
    }

    @Test
    public void searchShowsMatchingOffers() {
        Activity main = AppDriver.startUpPastTutorial();
        ((EditText) main.findViewById(R.id.k1)).setText("事務");
        ((EditText) main.findViewById(R.id.k2)).setText("東京都");
        main.findViewById(R.id.button_search).performClick();

        Activity result = AppDriver.next(main);
        assertTrue(result instanceof SearchResultActivity);
        // The form passes its fields to the result screen as the k1 and k2 extras.
        assertEquals("事務", result.getIntent().getStringExtra("k1"));
        assertEquals("東京都", result.getIntent().getStringExtra("k2"));
        // Three offers match 事務 in 東京都, and they are checked in list order.
        assertEquals("検索結果：3件", AppDriver.resultCount(result));
        List<String> rows = AppDriver.rowTexts(result.findViewById(R.id.job_offer_list));
        assertTrue(rows.get(0).contains("一般事務（受付・データ入力） / 株式会社みなと商事 / 東京都新宿区"));
        assertTrue(rows.get(1).contains("経理事務 / 株式会社ミライテック / 東京都渋谷区"));
        assertTrue(rows.get(2).contains("医療事務"));
    }

    @Test
    public void historyRankingAndPopularConditionsSearch() {
        Activity main = AppDriver.startUpPastTutorial();
        // A fresh install has no search history, so this section stays hidden until a search is
        // saved.
        assertEquals(View.GONE, main.findViewById(R.id.recent_search_history_linear_layout).getVisibility());
        ((EditText) main.findViewById(R.id.k1)).setText("事務");
        ((EditText) main.findViewById(R.id.k2)).setText("東京都");
        main.findViewById(R.id.button_search).performClick();
        AppDriver.next(main);
        // The history is read from a rebuilt form, so the search just made is listed.
        reopenSearchTab(main);

        // The search is saved and listed; tapping it searches again
        assertEquals(View.VISIBLE, main.findViewById(R.id.recent_search_history_linear_layout).getVisibility());
        // A history row joins the keyword, the place and a detail summary with " - ".
        rowWith(main.findViewById(R.id.recent_search_history_list_view), "事務 - 東京都 - 詳細なし").performClick();
        Bundle again = startedSearch(main);
        assertEquals("事務", again.getString("k1"));
        assertEquals("東京都", again.getString("k2"));

        // A ranking word searches with the last place, unsaved
        rowWith(main.findViewById(R.id.keyword_ranking_list_view), "介護").performClick();
        Bundle ranking = startedSearch(main);
        assertEquals("介護", ranking.getString("k1"));
        // The ranking search keeps 東京都 from the last search and sets isDisabledSaveHistory, so the
        // search is not added to the history.
        assertEquals("東京都", ranking.getString("k2"));
        assertTrue(ranking.getBoolean("isDisabledSaveHistory"));

        // A popular condition searches with the labels of its parameters
        ((ViewGroup) rowWith(main.findViewById(R.id.popular_condition_flexbox_layout), "社会保険完備")).getChildAt(0).performClick();
        Bundle popular = startedSearch(main);
        // The popular condition sets the place and the three insurance extras, and leaves k1
        // unset.
        assertEquals(Arrays.asList("東京都", "雇用", "健康", "厚生", null),
                Arrays.asList(popular.getString("k2"), popular.getString("koyo_ins"), popular.getString("kenko_ins"), popular.getString("kosei_ins"), popular.getString("k1")));
    }

    @Test
    @Config(shadows = GeocoderAtPlace.class)
    public void currentLocationFillsPlaceThenSearches() {
        MainActivity main = AppDriver.startUpPastTutorial();
        EditText place = main.findViewById(R.id.k2);
        main.findViewById(R.id.k2_location).performClick();
        // The first click only asks for fine location. Robolectric does not deliver a permission
        // result on its own, so the test grants the permission and calls
        // onRequestPermissionsResult itself with request code 1.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The device has no location yet, so the lookup ends in its timeout dialog
        AppDriver.idleUntil(() -> dialogText(android.R.id.message).equals("端末の位置情報取得がタイムアウトになりました。しばらく経ってから、再度お試しください。"));
        assertEquals("", place.getText().toString());

        // At a place the fix is geocoded into the place field, which the search then uses
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6938);
        here.setLongitude(139.7034);
        // The GPS fix uses the same coordinates as the address given to the geocoder, so
        // getFromLocation matches it exactly.
        shadowOf(main.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        GeocoderAtPlace.address = new Address(Locale.JAPAN);
        GeocoderAtPlace.address.setLatitude(35.6938);
        GeocoderAtPlace.address.setLongitude(139.7034);
        GeocoderAtPlace.address.setAdminArea("東京都");
        GeocoderAtPlace.address.setLocality("新宿区");
        main.findViewById(R.id.k2_location).performClick();
        AppDriver.idleUntil(() -> place.getText().length() > 0);
        // The field holds the admin area followed directly by the locality, with no separator
        // between them.
        assertEquals("東京都新宿区", place.getText().toString());
        main.findViewById(R.id.button_search).performClick();
        Activity result = AppDriver.next(main);
        assertEquals("検索結果：3件", AppDriver.resultCount(result));
        // Only the first three rows are required to contain the place.
        List<String> offers = AppDriver.rowTexts(result.findViewById(R.id.job_offer_list)).subList(0, 3);
        assertTrue(offers.stream().allMatch(row -> row.contains("東京都新宿区")));
    }

    @Test
    public void profileSuggestionAndRecommendedSearch() {
        Activity main = AppDriver.startUpPastTutorial();
        // Without a profile, the form shows the registration suggestion, and its button opens
        // ProfileActivity.
        assertEquals(View.VISIBLE, main.findViewById(R.id.profile_registration_suggestion_layout).getVisibility());
        main.findViewById(R.id.button_profile_registration_suggestion).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Without a profile the recommended search only explains why
        main.findViewById(R.id.recommendation_search_layout).performClick();
        AppDriver.idleUntil(() -> true);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_invalid_profile_title), dialogText(androidx.appcompat.R.id.alertTitle));

        Place place = new Place();
        place.name = "横浜市";
        // Gives the current profile one place, 横浜市, and an amount of 1500; the recommended search
        // later carries these as k2 and cn.
        Profile.getCurrentUserProfile().update(2, 30, 9, 4, 0, "", "", 2, 2, 1500, "", "", new ArrayList<>(Arrays.asList(place)));
        reopenSearchTab(main);
        // Once a profile exists, the rebuilt form hides the suggestion.
        assertEquals(View.GONE, main.findViewById(R.id.profile_registration_suggestion_layout).getVisibility());
        main.findViewById(R.id.recommendation_search_layout).performClick();
        Intent recommended = shadowOf(main).getNextStartedActivity();
        assertEquals(RecommendSearchResultActivity.class.getName(), recommended.getComponent().getClassName());
        assertEquals(Arrays.asList("横浜市", "パート", "時給", "1500"),
                Arrays.asList(recommended.getStringExtra("k2"), recommended.getStringExtra("es"), recommended.getStringExtra("ct"), recommended.getStringExtra("cn")));
        assertTrue(recommended.getBooleanExtra("pf_search", false));
    }

    /** The geocoding service of this test: it knows the one address it is given. */
    @Implements(Geocoder.class)
    public static class GeocoderAtPlace {
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Comparing doubles exactly works because the fix and the address are set from the
            // same literals. Any other position, or a null address, gives an empty list.
            return address != null && address.getLatitude() == latitude && address.getLongitude() == longitude ? List.of(address) : List.of();
        }
    }

    // Leaves the search tab and comes back to it, so a new form is shown.
    private static void reopenSearchTab(Activity main) {
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.nav_saved_search_item);
        navigation.setSelectedItemId(R.id.nav_search_item);
        AppDriver.idleUntil(() -> true);
    }

    // A text of the dialog last shown, or ""
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A missing or hidden dialog, or one without that view, gives an empty string, so the text
        // can be polled before any dialog appears.
        TextView text = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    // The query of the result screen the form has just started
    private static Bundle startedSearch(Activity main) {
        // getNextStartedActivity pops the intent, so each call sees the search started since the
        // previous call.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getExtras();
    }

    // The child of the list or layout that shows the text
    private static View rowWith(View list, String text) {
        ViewGroup group = (ViewGroup) list;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Only direct children are checked, each against all the texts AppDriver.texts
            // collects from it.
            if (AppDriver.texts(group.getChildAt(i)).contains(text)) return group.getChildAt(i);
        }
        // The failure message lists the row texts that were found.
        throw new AssertionError("no row " + text + " in " + AppDriver.rowTexts(list));
    }
}
