/*
 * Pricing result: total and delivery charge as strings, per-line discounts, a message, and a
 * nested voucher check result.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class DiscountEntity {
    public String total_include_delivery;
    public String delivery_charge;
    public List<DiscountsEntity> discounts;
    public String message;
    public CheckVoucherResponse voucher_discount;
}
