/*
 * Wraps one SelectionObjEntity with an is_optional flag and min and max selection counts.
 */
package net.pellavex.garcon.model;

public class SelectionEntity extends BaseSerializable {

    public SelectionObjEntity selections;
    public boolean is_optional;
    public int min_selection;
    public int max_selection;

}
