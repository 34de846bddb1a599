/*
 * Carries a voucher code, the order total as a string and the basket line ids it applies to, all
 * set by the constructor.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class CheckVoucherEntity {
    public String voucher_code;
    public String order_total;
    public List<Long> basket_lines;

    public CheckVoucherEntity(String voucher_code, String order_total, List<Long> basket_lines) {
        this.voucher_code = voucher_code;
        this.order_total = order_total;
        this.basket_lines = basket_lines;
    }
}
