/*
 * Serializable area record with an int id, three name strings and a governorate id.
 */
package net.pellavex.garcon.model;

public class AreaEntity extends BaseSerializable {
    public int id;
    public String name;
    public String name_en;
    public String name_ar;
    public long governorate;

    @Override
    public String toString() {
        return "AreaEntity{" +
                "id=" + id +
                ", name_en='" + name_en + '\'' +
                ", name_ar='" + name_ar + '\'' +
                ", governorate=" + governorate +
                '}';
    }
}
