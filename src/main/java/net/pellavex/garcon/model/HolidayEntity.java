/*
 * Serializable date range for a branch id, where from_date and to_date are unparsed strings.
 */
package net.pellavex.garcon.model;

public class HolidayEntity extends BaseSerializable {
    public long id;
    public long branch;
    public String from_date;
    public String to_date;
}
