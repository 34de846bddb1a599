/*
 * Serializable section that holds products and sorts by its int order field.
 */
package net.pellavex.garcon.model;

import java.util.ArrayList;
import java.util.List;

public class SectionEntity extends BaseSerializable implements Comparable<SectionEntity> {
    public long id;
    public String name_en;
    public String name_ar;
    /**
     * Starts as an empty list, so it is not null unless something sets it to null.
     */
    public List<ProductEntity> products = new ArrayList<>();
    public long branch;
    public int order;

    @Override
    public int compareTo(SectionEntity sectionEntity) {
        // Sorts ascending by order; for example, 2 against 5 gives -3. For values far apart near
        // the int limits, the difference wraps around and its sign flips.
        return this.order - sectionEntity.order;
    }
}
