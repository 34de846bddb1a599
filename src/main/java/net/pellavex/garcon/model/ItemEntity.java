/*
 * Serializable item with a string price and the has_qty and price_included flags.
 */
package net.pellavex.garcon.model;

public class ItemEntity extends BaseSerializable {
    public long id;
    public boolean has_qty;
    public String price;
    public String name_en;
    public String name_ar;
    public boolean price_included;
}
