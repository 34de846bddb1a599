/*
 * Serializable address record with text parts, a nested AreaEntity, an is_active flag, a user id,
 * a summary, and latitude and longitude kept as strings.
 */
package net.pellavex.garcon.model;

public class DeliveryAddressGet extends BaseSerializable {
    public long id;
    public String nick_name;
    public String mobile_number;
    public String address_type;
    public String block;
    public String street;
    public String building;
    public String floor;
    public String company_name;
    public AreaEntity area;
    public boolean is_active;
    public long user;
    public String summary;
    public String latitude;
    public String longitude;
}
