/*
 * Serializable address record with text parts, latitude and longitude kept as strings rather than
 * numbers, a branch id, and nested AreaEntity and GovernorateEntity objects.
 */
package net.pellavex.garcon.model;

public class AddressEntity extends BaseSerializable {
    public long id;
    public String summary;
    public String avenue;
    public String street;
    public String block;
    public String floor;
    public String latitude;
    public String longitude;
    public AreaEntity area;
    public long branch;
    public GovernorateEntity governorate;
    public String building_no;
}
