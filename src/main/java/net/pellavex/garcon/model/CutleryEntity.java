/*
 * Serializable record whose cutlery field can nest another CutleryEntity, so instances may form a
 * chain.
 */
package net.pellavex.garcon.model;

public class CutleryEntity extends BaseSerializable {
    public long pk;
    public long branch;
    public String name_en;
    public String name_ar;
    public String image;
    public CutleryEntity cutlery;
}
