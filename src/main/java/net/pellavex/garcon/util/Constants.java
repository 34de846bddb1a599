/*
 * Shared constant values: language codes, intent extra keys, origin codes, role numbers, lookup
 * type numbers, and the string values for address types, delivery types, order statuses and
 * payment statuses.
 */
package net.pellavex.garcon.util;

public interface Constants
{
    String INVALID_TOKEN = "Invalid token.";
    /**
     * SharedPrefs.getLanguage returns DEFAULT until a language has been stored.
     */
    String DEFAULT = "default";
    String EN = "en";
    String AR = "ar";

    String ADDRESS_EXTRA = "net.pellavex.garcon.address";
    String TUTORIAL_EXTRA = "net.pellavex.garcon.tutorial";
    String QR_CODE_EXTRA = "net.pellavex.garcon.qr_code";
    String WEB_URL_EXTRA = "net.pellavex.garcon.web_url";
    String SERVICE_EXTRA = "net.pellavex.garcon.service";

    int FROM_MY_ADDRESSES = 1;
    int FROM_MODE_ACTIVITY = 2;
    int FROM_LOGIN_ACTIVITY = 3;

    /**
     * ROLE_NOT_SELECTED is 0, the value SharedPrefs.getRole returns when no role is stored and the
     * value reset writes back.
     */
    int ROLE_NOT_SELECTED = 0;
    int ROLE_DINE_IN = 1;
    int ROLE_PICK_UP = 2;
    int ROLE_DELIVERY = 3;

    int AREA_TYPE = 1;
    int COUNTRY_TYPE = 2;
    int GENDER_TYPE = 3;
    int NATIONALITY_TYPE = 4;
    int ADDRESS_TYPE = 5;

    String ADDRESS_TYPE_HOME = "home";
    String ADDRESS_TYPE_OFFICE = "office";
    String ADDRESS_TYPE_APARTMENT = "apartment";

    String DELIVERY_TYPE_DINE_IN = "dine_in";
    String DELIVERY_TYPE_DELIVERY = "delivery";
    String DELIVERY_TYPE_PICK_UP = "pick_up";

    String ORDER_STATUS_ACCEPTED = "accepted";
    String ORDER_STATUS_STARTED  = "started";
    String ORDER_STATUS_PREPARED = "prepared";
    String ORDER_STATUS_COMPLETED = "completed";
    String ORDER_STATUS_REJECTED = "rejected";
    String ORDER_STATUS_READY = "ready_for_pickup";
    String ORDER_STATUS_PICKED_UP = "picked_up";

    String STATUS_OPEN = "open";
    String STATUS_NOT_PAID = "not-paid";
    String STATUS_PAID = "paid";
}
