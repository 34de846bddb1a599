/*
 * Holds user_id and order_id as strings, both set by the constructor.
 */
package net.pellavex.garcon.model;

public class FCMData {
    public FCMData(String user_id, String order_id) {
        this.user_id = user_id;
        this.order_id = order_id;
    }

    public String user_id, order_id;
}
