package net.pellavex.garcon.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Keeps the screens of one container on the FragmentManager back stack. Every tag is the
 * fragment's simple class name: the root set by replace has it as its fragment tag, each pushed
 * screen as its fragment tag and back-stack entry name.
 */
public class FragmentBackStack {

    private final FragmentManager fragmentManager;
    private final int containerId;

    /**
     * Only stores its arguments: it runs before setContentView, for every activity.
     */
    public FragmentBackStack(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * Shows the fragment over the current one; Back brings the current one back.
     */
    public void push(Fragment fragment) {
        String tag = fragment.getClass().getSimpleName();
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Clears the back stack and makes the fragment the new root.
     */
    public void replace(Fragment fragment) {
        popAll();
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Takes effect at once, so peek and getTopFragment see the screen below right after.
     */
    public void pop() {
        if (!fragmentManager.isStateSaved()) {
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * The tag of the shown fragment, the root included; "" when the container is empty.
     */
    public String peek() {
        Fragment fragment = getTopFragment();
        return fragment == null || fragment.getTag() == null ? "" : fragment.getTag();
    }

    public Fragment getTopFragment() {
        return fragmentManager.findFragmentById(containerId);
    }

    /**
     * Pops everything above the most recent fragment with this tag. A tag held by no back-stack
     * entry but by a fragment is the root's, so every entry is popped. An unknown tag does nothing.
     */
    public void raise(String tag) {
        if (fragmentManager.isStateSaved()) {
            return;
        }
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
            if (tag.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                fragmentManager.popBackStack(tag, 0);
                return;
            }
        }
        if (fragmentManager.findFragmentByTag(tag) != null) {
            popAll();
        }
    }

    /**
     * Popped screens are destroyed, so a fragment with this tag is the root or on a back-stack
     * entry.
     */
    public boolean contains(String tag) {
        return fragmentManager.findFragmentByTag(tag) != null;
    }

    private void popAll() {
        if (fragmentManager.getBackStackEntryCount() > 0 && !fragmentManager.isStateSaved()) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
