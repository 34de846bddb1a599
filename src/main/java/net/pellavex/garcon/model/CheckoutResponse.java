/*
 * Checkout result: voucher discount as a double, payment method, order id and number, payment URL
 * and pickup time.
 */
package net.pellavex.garcon.model;

public class CheckoutResponse {
    public double voucher_discount;
    public String payment_method;
    public long order;
    public long order_number;
    public String payment_url;
    public String pickup_time;
}
