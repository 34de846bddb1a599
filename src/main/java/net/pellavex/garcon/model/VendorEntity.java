/*
 * Vendor record returned as a list by getVendors, with two language variants of name and
 * description, plus its cuisines.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class VendorEntity extends BaseSerializable {

    public long id;
    public String name_en;
    public String name_ar;
    public String description_en;
    public String description_ar;
    public String address;
    public String phone;
    public String email;
    public String logo;
    public String banner_image;
    public String min_amount;
    public int preparation_time;
    public String rating;
    public boolean busy;
    public String contact_name;
    public String owner_name;
    public List<CuisineEntity> cuisine;
    /**
     * Boxed Long, so a missing or null JSON value stays null instead of becoming 0 like the
     * primitive fields.
     */
    public Long delivery_branch_id;
    public boolean recommended;
    public boolean is_hidden;
}
