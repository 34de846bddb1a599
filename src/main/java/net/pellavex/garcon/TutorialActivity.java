/*
 * Shows a quick tour as ViewPager pages whose count comes from a tutorial list fetched with
 * Retrofit, with tabs bound to the pager. When the callback brings a non-empty list, the adapter,
 * tabs and page listener are set up and the first page is checked as if selected. Reaching the
 * last page hides skip and turns next into a start button. Skip, start, a failed call or an error
 * response leave the same way: opened from the main menu the activity just finishes, otherwise it
 * opens role selection first.
 */
package net.pellavex.garcon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import net.pellavex.garcon.adapter.TutorialFragmentPagerAdapter;
import net.pellavex.garcon.model.TutorialEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TutorialActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private Button next;
    private Button skip;
    private ImageView skipImage;
    private boolean fromMainMenu = false;
    private ViewPager viewPager;
    private List<TutorialEntity> tutorialList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        toolbarTitle(R.string.quick_tour);
        viewPager = findViewById(R.id.tutorial_viewpager);
        next = findViewById(R.id.next_button);
        next.setOnClickListener(this);
        skip = findViewById(R.id.skip_button);
        skipImage = findViewById(R.id.skip_image);
        skip.setOnClickListener(this);
        getTutorials();
        // The extra is read after the request is queued; Retrofit delivers its Android callback on
        // the main thread after onCreate returns, so the handlers see this value.
        Intent in = getIntent();
        if (in != null) {
            fromMainMenu = in.getBooleanExtra(Constants.TUTORIAL_EXTRA, false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_button:
                // Moves one page forward with animation; once the last page is shown this listener
                // is replaced by the start handler.
                int newPos = viewPager.getCurrentItem() + 1;
                viewPager.setCurrentItem(newPos, true);
                break;
            case R.id.skip_button:
                if (!fromMainMenu) {
                    startSelectRoleActivity();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Replaces the next button's label and listener; no code here restores them, so once the last
     * page has been shown the button ends the tour even on earlier pages.
     */
    private void switchNextBtnToStartBtn() {
        next.setText(R.string.start);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!fromMainMenu) {
                    startSelectRoleActivity();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Finishing after starting role selection takes the tour off the back stack, so back does not
     * return to it.
     */
    private void startSelectRoleActivity() {
        Intent intent = new Intent(this, SelectRoleActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int pos) {
        // Only the last index acts, e.g. with 4 tutorials only pos 3; it reads the adapter, so it
        // must run after setAdapter.
        if (pos == viewPager.getAdapter().getCount() - 1) {
            skip.setVisibility(View.INVISIBLE);
            skipImage.setVisibility(View.INVISIBLE);
            switchNextBtnToStartBtn();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void getTutorials() {
        showProgress(true);
        getApi().getTutorials().enqueue(new Callback<List<TutorialEntity>>() {
            @Override
            public void onResponse(Call<List<TutorialEntity>> call, Response<List<TutorialEntity>> response) {
                showProgress(false);
                if (response.isSuccessful()) {
                    tutorialList = response.body();
                    // A successful but null or empty body leaves the pager without an adapter; the
                    // spinner is hidden and the screen stays open.
                    if (tutorialList != null && !tutorialList.isEmpty()) {
                        TutorialFragmentPagerAdapter adapter = new TutorialFragmentPagerAdapter(getSupportFragmentManager(), tutorialList.size());
                        viewPager.setAdapter(adapter);

                        TabLayout tabLayout = findViewById(R.id.tutorial_tab_layout);
                        tabLayout.setupWithViewPager(viewPager);
                        viewPager.addOnPageChangeListener(TutorialActivity.this);
                        // The first page is selected without a callback: a single page is the last.
                        onPageSelected(viewPager.getCurrentItem());
                        SharedPrefs.setShowTutorial(TutorialActivity.this);
                    }
                } else if (!fromMainMenu) {
                    startSelectRoleActivity();
                } else {
                    finish();
                }
            }

            @Override
            public void onFailure(Call<List<TutorialEntity>> call, Throwable t) {
                showProgress(false);
                if (!fromMainMenu) {
                    startSelectRoleActivity();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Null until a successful response arrives; the pager adapter itself gets only the count.
     */
    public List<TutorialEntity> getTutorialList() {
        return tutorialList;
    }
}
