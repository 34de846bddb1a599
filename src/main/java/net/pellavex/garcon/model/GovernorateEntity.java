/*
 * Serializable governorate record: a long id with name_ar and name_en strings.
 */
package net.pellavex.garcon.model;

public class GovernorateEntity extends BaseSerializable {
    public long id;
    public String name_ar;
    public String name_en;
}
