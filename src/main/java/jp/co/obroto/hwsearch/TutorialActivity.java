/*
 * Shows a swipeable run of tutorial images and returns to the caller when the user finishes or
 * skips. There are four pages below Android 13 and five from Android 13 on, and that count drives
 * the adapter, the button labels and the button actions. The left text skips on the first page and
 * goes back otherwise; the right text advances, and on the last page ends the activity. Both exits
 * return RESULT_OK but log different analytics events.
 */
package jp.co.obroto.hwsearch;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import jp.co.obroto.hwsearch.data.FirebaseEventType;
import jp.co.obroto.hwsearch.helper.FirebaseLogging;

public class TutorialActivity extends AppCompatActivity {

    /**
     * TIRAMISU is API level 33; below it the adapter never asks for position 4, so the fifth image
     * is not shown.
     */
    private static final int PAGE_NUM = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? 4 : 5;

    private ViewPager2 viewPager;
    private TextView textLeft;
    private TextView textRight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter(this));
        // Relabels both texts on each page change: with 5 pages, position 0 shows skip and next,
        // and position 4 shows back and start.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                textLeft.setText(position == 0 ? R.string.skip : R.string.back);
                textRight.setText(position == PAGE_NUM - 1 ? R.string.start : R.string.next);
            }
        });

        TabLayout indicatorLayout = findViewById(R.id.indicator);
        // The empty tab callback leaves tabs unlabeled, so the TabLayout acts only as a page
        // indicator.
        new TabLayoutMediator(indicatorLayout, viewPager, (tab, position) -> {
        }).attach();

        View.OnClickListener skipClickListener = view -> {
            if (viewPager.getCurrentItem() == 0) {
                moveToMainActivity();
                FirebaseLogging.getInstance().send(FirebaseEventType.TUTORIAL_SKIPPED);

            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        };

        View.OnClickListener nextClickListener = view -> {
            // PAGE_NUM - 1 is the last index, 3 or 4, where the right text ends the tutorial
            // instead of paging on.
            if (viewPager.getCurrentItem() == PAGE_NUM - 1) {
                moveToMainActivity();
                FirebaseLogging.getInstance().send(FirebaseEventType.TUTORIAL_READ);
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        };

        textLeft = findViewById(R.id.text_left);
        textLeft.setOnClickListener(skipClickListener);
        textRight = findViewById(R.id.text_right);
        textRight.setOnClickListener(nextClickListener);
    }

    /**
     * The boolean done extra set to true is what the starting activity receives with the result.
     */
    private void moveToMainActivity() {
        Intent i = new Intent();
        i.putExtra("done", true);
        setResult(RESULT_OK, i);
        finish();
    }

    private static class PagerAdapter extends FragmentStateAdapter {
        PagerAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            // Positions 0 to 4 map to the five images; any other position would leave the id as 0.
            int imageResource = 0;
            switch (position) {
                case 0:
                    imageResource = R.drawable.tutorial1;
                    break;
                case 1:
                    imageResource = R.drawable.tutorial2;
                    break;
                case 2:
                    imageResource = R.drawable.tutorial3;
                    break;
                case 3:
                    imageResource = R.drawable.tutorial4;
                    break;
                case 4:
                    imageResource = R.drawable.tutorial5;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("imageResource", imageResource);
            // The image id is handed to TutorialFragment.newInstance in a bundle under the key
            // imageResource.
            return TutorialFragment.newInstance(bundle);
        }

        @Override
        public int getItemCount() {
            return PAGE_NUM;
        }

    }
}
