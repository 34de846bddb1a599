/*
 * Base class for fragments that pass networking, error reporting, progress display, toolbar setup
 * and language choice to the host BaseActivity captured in onAttach. It also builds topping text,
 * the delivery type and guest tokens from SharedPrefs and the activity. Every helper dereferences
 * activity, so subclasses must be attached to a BaseActivity before calling any of them.
 */
package net.pellavex.garcon.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.pellavex.garcon.BaseActivity;
import net.pellavex.garcon.model.ItemEntityV2;
import net.pellavex.garcon.network.Api;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.FragmentBackStack;
import net.pellavex.garcon.util.SharedPrefs;

import okhttp3.ResponseBody;

public abstract class BaseFragment extends Fragment {

    protected BaseActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // For a host that is not a BaseActivity, activity stays null.
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        }
    }

    public Api getApi() {
        return activity.getApi();
    }

    public Gson getGson() {
        return activity.getGson();
    }

    public <T> T parseError(String body, Class<T> type) {
        return activity.parseError(body, type);
    }

    public void handleError(ResponseBody responseBody) {
        activity.handleError(responseBody);
    }

    public void handleError(String message) {
        activity.handleError(message);
    }

    public void showProgress(boolean showing) {
        activity.showProgress(showing);
    }

    public FragmentBackStack getFragmentStack() {
        return activity.getFragmentStack();
    }

    /**
     * Unlike the four-argument overloads, this one sets only the title and the back button and
     * does not call showMainMenu.
     */
    public void toolbar(int resId, boolean backButton) {
        activity.toolbarTitle(resId);
        activity.toolbarBackButtonShow(backButton);
    }

    public void toolbar(int resId, boolean backButton, boolean cartIcon, boolean homeActive) {
        activity.toolbarTitle(resId);
        mainActions(backButton, cartIcon);
    }

    public void toolbar(String title, boolean backButton, boolean cartIcon, boolean homeActive) {
        activity.toolbarTitle(title);
        mainActions(backButton, cartIcon);
    }

    private void mainActions(boolean backButton, boolean cartIcon) {
        activity.showMainMenu(backButton, cartIcon);
    }

    public void actionButtonShow(boolean visible) {
        activity.floatingActionButtonShow(visible);
    }

    /**
     * Returns the Arabic text whenever the activity is not set to English, whatever the other
     * argument holds.
     */
    public String selectLang(String en, String ar) {
        return !activity.isEnglish ? ar : en;
    }

    public boolean isLogin() {
        return activity.isLogin();
    }

    boolean isRoleDePick() {
        return activity.isRoleDePick();
    }

    /**
     * Builds one line per chosen item, adding the quantity when the item has one. For example,
     * "Cheese" with has_qty and qty 2 followed by "Olives" without it gives "Cheese 2\nOlives"
     * once the trailing break is dropped. An empty list gives an empty string.
     */
    String getToppingsLine(List<ItemEntityV2> choiceItems) {
        String topping = "";
        for (ItemEntityV2 choiceItem : choiceItems) {
            if (choiceItem.item.has_qty) {
                // Only the quantity line is formatted with the default locale; the name-only line
                // uses plain String.format.
                topping += String.format(Locale.getDefault(), "%s %s\n",
                        selectLang(choiceItem.item.name_en, choiceItem.item.name_ar), choiceItem.qty);
            } else {
                topping += String.format("%s\n", selectLang(choiceItem.item.name_en, choiceItem.item.name_ar));
            }
        }
        // drop the trailing line break
        if (!topping.isEmpty()) {
            topping = topping.substring(0, topping.length() - 1);
        }
        return topping;
    }

    public void setRootWhiteColor(boolean isWhite) {
        activity.setRootWhiteColor(isWhite);
    }

    String getDeliveryType() {
        int role = SharedPrefs.getRole(activity);
        // Each role maps to its delivery type; any other role gives null.
        return role == Constants.ROLE_PICK_UP ? Constants.DELIVERY_TYPE_PICK_UP
                : role == Constants.ROLE_DELIVERY ? Constants.DELIVERY_TYPE_DELIVERY
                : role == Constants.ROLE_DINE_IN ? Constants.DELIVERY_TYPE_DINE_IN : null;
    }

    /**
     * Returns null, not an empty list, when the user is logged in or no guest tokens are stored.
     * Otherwise it copies the stored set into a new list in the set's iteration order.
     */
    List<String> getGuestTokens() {
        if (!isLogin()) {
            Set<String> tokensSet = SharedPrefs.getGuestTokens(activity);
            if (tokensSet != null && !tokensSet.isEmpty()) {
                return new ArrayList<>(tokensSet);
            }
        }
        return null;
    }
}
