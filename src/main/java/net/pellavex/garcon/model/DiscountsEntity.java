/*
 * Per-line discount: line id, product and price strings, an int discount_value, a flag, and the
 * percentage, discounted price and type as strings.
 */
package net.pellavex.garcon.model;

public class DiscountsEntity {
    public long line;
    public String product;
    public String price;
    public int discount_value;
    public boolean has_discount;
    public String discount_percentage;
    public String discounted_price;
    public String discount_type;
}
