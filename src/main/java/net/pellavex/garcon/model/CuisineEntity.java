/*
 * Serializable cuisine record: a long id plus name_en and name_ar strings.
 */
package net.pellavex.garcon.model;

public class CuisineEntity extends BaseSerializable {
    public long id;
    public String name_en;
    public String name_ar;
}
