/*
 * Result of a voucher check: a flag, a discount string and an error string.
 */
package net.pellavex.garcon.model;

public class CheckVoucherResponse {
    public boolean has_voucher_discount;
    public String discount;
    public String error;
}
