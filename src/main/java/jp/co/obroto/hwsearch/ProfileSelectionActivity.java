/*
 * Shows a single-choice list of code and label pairs for one profile field and returns the chosen
 * code to the caller. onCreate reads the title, the ProfileSelectionType and the current
 * selectedCd from the intent, fills itemList from Profile, and hands it to
 * ProfileSelectionListViewAdapter. The adapter calls didSelectCd when a row is tapped, and the
 * code is then sent back as selectedCd after a short delay.
 */
package jp.co.obroto.hwsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import jp.co.obroto.hwsearch.model.Profile;

public class ProfileSelectionActivity extends AppCompatActivity implements ProfileSelectionAdapterCallback {
    private final List<Pair<String, String>> itemList = new ArrayList<>();
    private String selectedCd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_selection);

        String title = getIntent().getStringExtra("title");
        // The caller must pass profileSelectionType; switching on a null value below throws
        // NullPointerException.
        ProfileSelectionType profileSelectionType = (ProfileSelectionType) getIntent().getSerializableExtra("profileSelectionType");
        selectedCd = getIntent().getStringExtra("selectedCd");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        switch (profileSelectionType) {
            case CURRENT_JOB_CLASS_LARGE_CD:
            case DESIRED_JOB_CLASS_LARGE_CD:
                itemList.addAll(Profile.getJobClassLargesList());
                break;
            case CURRENT_INDUSTRY_CD:
            case DESIRED_INDUSTRY_CD:
                itemList.addAll(Profile.industryList);
                break;
        }
        // The last row carries an empty code, so picking it returns an empty selectedCd; the
        // adapter also checks this row when no code was passed in.
        itemList.add(new Pair<>("", "（選択解除）"));

        ProfileSelectionListViewAdapter adapter = new ProfileSelectionListViewAdapter(this, this, itemList, selectedCd);
        ListView listView = findViewById(R.id.item_selection_list_view);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void didSelectCd(String cd) {
        selectedCd = cd;

        // The 400 ms delay leaves time for the adapter to redraw the checkmark on the tapped row
        // before the screen closes.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Intent intent = new Intent();
            intent.putExtra("selectedCd", selectedCd);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }, 400);
    }
}
