/*
 * Static UI helpers. They hide the soft keyboard, validate email, phone and password input against
 * platform patterns or a length rule, join cuisine names, format prices, and show one- or
 * two-button alert dialogs.
 */
package net.pellavex.garcon.util;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Locale;

import net.pellavex.garcon.model.CuisineEntity;

public class Ui
{
    public static void hideSoftKeyboard(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isEmailValid(String s)
    {
        return Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    public static boolean isPhoneValid(String s)
    {
        return Patterns.PHONE.matcher(s).matches();
    }

    /**
     * Requires at least 8 characters; s must not be null.
     */
    public static boolean isPasswordValid(String s)
    {
        return s.length() > 7;
    }

    /**
     * English names are joined with ", " and Arabic names with " ,". When the list is non-empty,
     * the last two characters are always that trailing separator and are cut. For example, English
     * names A and B give "A, B, " and then "A, B". An empty list returns "".
     */
    public static String processCuisines(List<CuisineEntity> cuisines, boolean isEnglish)
    {
        String cuisine = "";
        for (CuisineEntity entity : cuisines)
        {
            if (isEnglish)
                cuisine = cuisine + entity.name_en + ", ";
            else
                cuisine = cuisine + entity.name_ar + " ,";
        }

        if (cuisine.length() > 2)
            cuisine = cuisine.substring(0, cuisine.length() - 2);

        return cuisine;
    }

    /**
     * Locale.US keeps a dot as the decimal mark, and the value is rounded to three decimals; for
     * example, 2.5 with "USD" gives "2.500 USD". The replace also turns any comma in currency into
     * a dot.
     */
    public static String formatPrice(double price, String currency)
    {
        return String.format(Locale.US, "%.3f %s", price, currency).replace(",", ".");
    }

    public static AlertDialog showMessageAlert(Context context, String title, String msg, boolean canCancel, int res, DialogInterface.OnClickListener listener)
    {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(res, listener)
                .setCancelable(canCancel)
                .show();
    }

    public static AlertDialog showMessageAlertYesNo(Context context, String title, String msg, boolean canCancel, int resPositive, int resNegative, DialogInterface.OnClickListener listenerPositive, DialogInterface.OnClickListener listenerNegative)
    {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(resPositive, listenerPositive)
                .setNegativeButton(resNegative, listenerNegative)
                .setCancelable(canCancel)
                .show();
    }
}
