/*
 * Address payload that mirrors DeliveryAddressGet but sends area as a String instead of a nested
 * AreaEntity. It has no user, summary or is_active, and its id is boxed so it may be null.
 */
package net.pellavex.garcon.model;

public class DeliveryAddressPost {
    public Long id;
    public String nick_name;
    public String mobile_number;
    public String address_type;
    public String block;
    public String street, building, floor, company_name;
    public String latitude, longitude;
    public String area;

    /**
     * Takes twelve arguments in a fixed order, and eleven of them are String, so a swapped pair
     * compiles without any warning.
     */
    public DeliveryAddressPost(Long id, String nick_name, String mobile_number, String address_type, String block, String street, String building, String floor, String company_name, String latitude, String longitude, String area) {
        this.id = id;
        this.nick_name = nick_name;
        this.mobile_number = mobile_number;
        this.address_type = address_type;
        this.block = block;
        this.street = street;
        this.building = building;
        this.floor = floor;
        this.company_name = company_name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.area = area;
    }
}
