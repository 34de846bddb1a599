package net.pellavex.garcon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.pellavex.garcon";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 18;
  public static final String VERSION_NAME = "0.18";
  public static final String API_ENDPOINT = System.getProperty("garcon.api", "https://www.restaurant-app.example");
}
