/*
 * Serializable basket line: quantity, the product, two item lists (plain ItemEntity and
 * qty-carrying ItemEntityV2), selections with items, prices and discount as strings, and discount,
 * complementary and payment fields.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class LineEntity extends BaseSerializable {
    public long id;
    public long basket;
    public int quantity;
    public List<ItemEntity> items;
    public List<ItemEntityV2> basket_items;
    public String comment;
    public ProductEntity product;
    public List<SelectionObjEntity> items_with_selections;
    public String price;
    public String discounted_price;
    public String discount_percentage;
    public boolean has_discount;
    public boolean is_complementary;
    public String payment_status;
}
