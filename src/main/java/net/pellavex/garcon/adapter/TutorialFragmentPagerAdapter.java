/*
 * Supplies the tutorial pager with a new TutorialFragment page for each position, in a fixed order
 * of five page classes. The page count comes from the constructor, capped at five.
 */
package net.pellavex.garcon.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import net.pellavex.garcon.fragment.TutorialFragment;

/**
 * One page per tutorial entry, at most the five page classes of TutorialFragment.
 */
public class TutorialFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * The number of distinct pages getItem can return. Clamping count to it keeps the pager from
     * asking for positions past the last distinct page.
     */
    private static final int PAGES = 5;

    private final int count;

    public TutorialFragmentPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        // For example, a count of 8 becomes 5 and a count of 3 stays 3.
        this.count = Math.min(count, PAGES);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TutorialFragment.Login();
            case 1:
                return new TutorialFragment.QR();
            case 2:
                return new TutorialFragment.Order();
            case 3:
                return new TutorialFragment.Food();
            // Position 4 gets the payment page. The clamp keeps later positions from being
            // requested.
            default:
                return new TutorialFragment.Payment();
        }
    }

    @Override
    public int getCount() {
        return count;
    }
}
