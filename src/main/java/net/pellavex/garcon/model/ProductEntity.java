/*
 * Serializable product with string prices, discount fields, sections, selection groups, an image,
 * a preparation time, an int order value and a branch id.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class ProductEntity extends BaseSerializable {
    public long id;
    public String name_en;
    public String name_ar;
    /**
     * Each SectionEntity holds its own products list of ProductEntity, so the object graph can
     * nest back to products.
     */
    public List<SectionEntity> sections;
    public int discount_value;
    public boolean has_discount;
    public String price;
    public String discounted_price;
    public String discount_percentage;
    public boolean price_on_selection;
    public String description_en;
    public String description_ar;
    public boolean publish;
    public String image;
    public int preparation_time;
    public List<SelectionEntity> selections;
    public int order;
    public long branch;
    public String unit_name;
}
