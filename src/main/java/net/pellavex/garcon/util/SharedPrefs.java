/*
 * Persists session and user settings as separate keys in the default SharedPreferences. Each
 * getter returns a fixed fallback (0, false, "", null or Constants.DEFAULT) when its key was never
 * written. Each setter opens its own editor. Most finish with apply, which returns before the
 * write reaches disk. The language, order-placed, basket quantity and basket ID setters and both
 * reset methods use commit, which writes synchronously. reset and dineInReset change their groups
 * of keys in a single edit, so the group is applied together.
 */
package net.pellavex.garcon.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class SharedPrefs
{
    /**
     * Key strings under which each value is stored. Renaming one leaves values already saved under
     * the old name unreadable.
     */
    private static final String PREF_USER_ID = "pref_user_id";
    private static final String PREF_AUTH_TOKEN = "pref_auth_token";
    private static final String PREF_LANG = "pref_lang";
    private static final String PREF_TABLE_SESSION = "pref_table_session";
    private static final String PREF_TUTORIAL = "pref_tutorial";
    private static final String PREF_TABLE = "pref_table";
    private static final String PREF_BRANCH = "pref_branch";
    private static final String PREF_BASKET_QUANTITY = "pref_basket_quantity";
    private static final String PREF_ORDER_PLACED = "pref_order_placed";
    private static final String PREF_FB = "pref_facebook";
    private static final String PREF_GOOGLE = "pref_google";
    private static final String PREF_ORDER_ID = "pref_order_id";
    private static final String PREF_ROLE = "pref_role";
    private static final String PREF_CART_ID = "pref_cart_id";
    private static final String PREF_GUEST_ID = "pref_guest_id";
    private static final String PREF_AREA_ID = "pref_area_id";
    private static final String PREF_FCM_TOKEN = "pref_fcm_token";
    private static final String PREF_ADDRESS_ID = "pref_address_id";
    private static final String PREF_TS = "pref_todays_specials";
    private static final String PREF_PHONE_NUMBER = "pref_phone_number";
    private static final String PREF_GUEST_TOKENS = "pref_guest_tokens";
    private static final String PREF_GUEST_DINE_IN = "pref_guest_dine_in";

    /**
     * Stores the token with a "Token " prefix, so getToken returns the prefixed form; for example,
     * "abc" is stored as "Token abc". An empty token is stored as "" so the prefix never stands
     * alone. token must not be null, because isEmpty is called on it.
     */
    public static void setToken(Context context, String token)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_AUTH_TOKEN, token.isEmpty() ? "" : "Token " + token);
        editor.apply();
    }

    /**
     * Returns "" when nothing is stored or after a reset cleared it. Otherwise the value already
     * carries the "Token " prefix added by setToken.
     */
    public static String getToken(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_AUTH_TOKEN, "");
    }

    public static void setUserID(Context context, long userID)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_USER_ID, userID);
        editor.apply();
    }

    /**
     * 0 means no user is stored; reset writes 0 back.
     */
    public static long getUserID(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(PREF_USER_ID, 0);
    }

    /**
     * Uses commit, so the new language is on disk before this returns.
     */
    public static void setLanguage(Context context, String language)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_LANG, language);
        editor.commit();
    }

    /**
     * Falls back to Constants.DEFAULT, not to EN or AR, when no language was chosen.
     */
    public static String getLanguage(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_LANG, Constants.DEFAULT);
    }

    public static void setTableSession(Context context, long tableSession)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_TABLE_SESSION, tableSession);
        editor.apply();
    }

    public static long getTableSession(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(PREF_TABLE_SESSION, 0);
    }

    public static void setTable(Context context, int table)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_TABLE, table);
        editor.apply();
    }

    public static int getTable(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(PREF_TABLE, 0);
    }

    public static void setBranchID(Context context, long branchID)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_BRANCH, branchID);
        editor.apply();
    }

    public static long getBranchID(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(PREF_BRANCH, 0);
    }

    /**
     * Always clears the per-order state, and clears the user's identity only when clearUser is
     * true. For example, with clearUser false during a guest dine-in session, table, basket,
     * order, role, cart and guest IDs go to 0, and the isGuestDineIn branch still clears token and
     * user ID. Language, tutorial, branch, login-provider flags, FCM token, today's specials and
     * guest tokens are never touched here.
     */
    public static void reset(Context context, boolean clearUser)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        if (clearUser)
        {
            editor.putString(PREF_AUTH_TOKEN, "");
            editor.putLong(PREF_USER_ID, 0);
            editor.putLong(PREF_ADDRESS_ID, 0);
            editor.putInt(PREF_AREA_ID, 0);
            // Putting null removes the key, so getPhoneNumber falls back to null afterwards.
            editor.putString(PREF_PHONE_NUMBER, null);
        }
        editor.putLong(PREF_TABLE_SESSION, 0);
        editor.putInt(PREF_TABLE, 0);
        editor.putInt(PREF_BASKET_QUANTITY, 0);
        editor.putBoolean(PREF_ORDER_PLACED, false);
        editor.putLong(PREF_ORDER_ID, 0);
        editor.putInt(PREF_ROLE, 0);
        editor.putLong(PREF_CART_ID, 0);
        editor.putLong(PREF_GUEST_ID, 0);
        // This reads the stored flag before the editor commits, so it sees the value from before
        // the reset. The flag is then cleared, so a later reset with clearUser false leaves token
        // and user ID alone unless setGuestDineIn(true) is called again.
        if (isGuestDineIn(context))
        {
            editor.putLong(PREF_USER_ID, 0);
            editor.putString(PREF_AUTH_TOKEN, "");
            editor.putBoolean(PREF_GUEST_DINE_IN, false);
        }
        editor.commit();
    }

    /**
     * Clears only basket quantity, order-placed, table session, table and order ID. Unlike reset,
     * it leaves role, cart ID, guest ID and all user keys in place.
     */
    public static void dineInReset(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_BASKET_QUANTITY, 0);
        editor.putBoolean(PREF_ORDER_PLACED, false);
        editor.putLong(PREF_TABLE_SESSION, 0);
        editor.putInt(PREF_TABLE, 0);
        editor.putLong(PREF_ORDER_ID, 0);
        editor.commit();
    }

    /**
     * FCMService.onNewToken calls this each time Firebase issues a new token.
     */
    public static void setFcmToken(Context context, String fcmToken)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_FCM_TOKEN, fcmToken);
        editor.apply();
    }

    /**
     * Returns null, not "", until a token has been received.
     */
    public static String getFcmToken(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_FCM_TOKEN, null);
    }

    public static void setTodaysSpecials(Context context, boolean todaysSpecials)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_TS, todaysSpecials);
        editor.apply();
    }

    public static boolean isTodaysSpecials(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(PREF_TS, false);
    }

    /**
     * Always stores true; nothing in this class writes false back, and reset leaves the flag
     * alone.
     */
    public static void setShowTutorial(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_TUTORIAL, true);
        editor.apply();
    }

    public static boolean isShowTutorial(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(PREF_TUTORIAL, false);
    }

    /**
     * Uses commit, so the flag is on disk before the caller continues.
     */
    public static void setOrderPlaced(Context context, boolean isOrderPlaced)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_ORDER_PLACED, isOrderPlaced);
        editor.commit();
    }

    public static boolean isOrderPlaced(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(PREF_ORDER_PLACED, false);
    }

    /**
     * Uses commit, like setOrderPlaced; reset and dineInReset set the quantity back to 0.
     */
    public static void setBasketQuantity(Context context, int quantity)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_BASKET_QUANTITY, quantity);
        editor.commit();
    }

    public static int getBasketQuantity(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(PREF_BASKET_QUANTITY, 0);
    }

    public static void setFBLogin(Context context, boolean fbLogin)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_FB, fbLogin);
        editor.apply();
    }

    public static boolean isFBLogin(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(PREF_FB, false);
    }

    public static void setGoogleLogin(Context context, boolean googleLogin)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_GOOGLE, googleLogin);
        editor.apply();
    }

    public static boolean isGoogleLogin(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(PREF_GOOGLE, false);
    }

    public static void setOrderID(Context context, long orderID)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_ORDER_ID, orderID);
        editor.apply();
    }

    public static long getOrderID(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(PREF_ORDER_ID, 0);
    }

    public static void setRole(Context context, int role)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_ROLE, role);
        editor.apply();
    }

    public static int getRole(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(PREF_ROLE, 0);
    }

    /**
     * Stored under the cart key PREF_CART_ID and written with commit.
     */
    public static void setBasketID(Context context, long basketID)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_CART_ID, basketID);
        editor.commit();
    }

    public static long getBasketID(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(PREF_CART_ID, 0);
    }

    public static void setGuestID(Context context, long guestID)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_GUEST_ID, guestID);
        editor.apply();
    }

    public static long getGuestID(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(PREF_GUEST_ID, 0);
    }

    /**
     * Writes address and area in one edit, so they are applied together; reset with clearUser sets
     * both back to 0.
     */
    public static void setAddressAreaID(Context context, long addressID, int areaID)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(PREF_ADDRESS_ID, addressID);
        editor.putInt(PREF_AREA_ID, areaID);
        editor.apply();
    }

    public static long getAddressID(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getLong(PREF_ADDRESS_ID, 0);
    }

    public static int getAreaID(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(PREF_AREA_ID, 0);
    }

    public static void setPhoneNumber(Context context, String number)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_PHONE_NUMBER, number);
        editor.apply();
    }

    public static String getPhoneNumber(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(PREF_PHONE_NUMBER, null);
    }

    /**
     * Adds the token to the stored set; a duplicate leaves the set unchanged. The set from
     * getStringSet is first copied into a new HashSet, because SharedPreferences does not allow
     * the returned instance to be modified.
     */
    public static void setGuestToken(Context context, String token)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> tokens = new HashSet<>(pref.getStringSet(PREF_GUEST_TOKENS, new HashSet<>()));
        tokens.add(token);
        SharedPreferences.Editor editor = pref.edit();
        editor.putStringSet(PREF_GUEST_TOKENS, tokens);
        editor.apply();
    }

    /**
     * Returns null when no guest token has ever been added. Callers must not modify the returned
     * set.
     */
    public static Set<String> getGuestTokens(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getStringSet(PREF_GUEST_TOKENS, null);
    }

    /**
     * When true, the next reset clears user ID and token and then sets this flag back to false.
     */
    public static void setGuestDineIn(Context context, boolean guestDineIn)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_GUEST_DINE_IN, guestDineIn);
        editor.apply();
    }

    public static boolean isGuestDineIn(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(PREF_GUEST_DINE_IN, false);
    }
}
