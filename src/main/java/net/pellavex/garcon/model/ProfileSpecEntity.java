/*
 * Serializable name-and-code record. The constructors fill only name, or name and code, leaving id
 * and governorate at 0 and the other strings null.
 */
package net.pellavex.garcon.model;

public class ProfileSpecEntity extends BaseSerializable {
    public int id;
    public String name;
    public String code;
    public String alpha_3;
    public String name_en;
    public String name_ar;
    public long governorate;

    public ProfileSpecEntity(String name) {
        this.name = name;
    }

    public ProfileSpecEntity(String name, String code) {
        this.name = name;
        this.code = code;
    }
}
