package net.pellavex.garcon;

import androidx.multidex.MultiDexApplication;

import java.util.Locale;

/**
 * Holds the singleton and the device locale, read once at construction before any in-app language
 * change alters the default.
 */
public class GarconApplication extends MultiDexApplication {

    private static GarconApplication instance;

    private final Locale currentLocale = Locale.getDefault();
    private final Locale arabicLocale = new Locale("ar");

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
