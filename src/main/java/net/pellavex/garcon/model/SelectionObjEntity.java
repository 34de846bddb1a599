/*
 * Serializable group with an id, name_en and name_ar, and its ItemEntity list.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class SelectionObjEntity extends BaseSerializable {
    public long id;
    public String name_en;
    public String name_ar;
    public List<ItemEntity> items;

}
