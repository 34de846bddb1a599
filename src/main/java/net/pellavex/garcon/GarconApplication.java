/*
 * Keeps a static reference to the application object, set in onCreate, and two locales fixed at
 * construction: the device default at that moment and an Arabic locale built from Constants.AR.
 */
package net.pellavex.garcon;

import androidx.multidex.MultiDexApplication;

import java.util.Locale;

import net.pellavex.garcon.util.Constants;

public class GarconApplication extends MultiDexApplication {

    private static GarconApplication instance;

    private final Locale currentLocale = Locale.getDefault();
    private final Locale arabicLocale = new Locale(Constants.AR);

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
    }

    public static GarconApplication getInstance() {
        return instance;
    }

    public Locale getCurrentLocale() {
        return currentLocale;
    }

    public Locale getArabicLocale() {
        return arabicLocale;
    }
}
