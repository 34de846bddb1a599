/*
 * Wraps an ItemEntity with an int qty and its own price string.
 */
package net.pellavex.garcon.model;

public class ItemEntityV2 extends BaseSerializable {
    public ItemEntity item;
    public int qty;
    public String price;
}
