/*
 * Checkout payload whose constructor sets only the payment method and the basket line ids.
 * address, guest, voucher_code, basket and requested_time stay null unless assigned afterwards.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class CheckoutEntity {
    public String payment_method;
    public List<Long> basket_lines;
    public Long address;
    public Long guest;
    public String voucher_code;
    public Long basket;
    public String requested_time;

    public CheckoutEntity(String payment_method, List<Long> basket_lines) {
        this.payment_method = payment_method;
        this.basket_lines = basket_lines;
    }
}
