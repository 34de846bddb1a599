/*
 * Builds a basket payload from primitive ids and turns sentinel values into null, so those fields
 * can be left unset.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class BasketRequest {
    public Long id;
    public Long owner;
    public List<BasketLineEntity> basket_lines;
    public String total;
    public Long tablesession;
    public String delivery_type;
    public Long branch;

    public BasketRequest(Long id, long owner, List<BasketLineEntity> basket_lines, String total, long tablesession, String delivery_type, long branch) {
        this.id = id;
        // owner is kept only if positive, so 0 or any negative value becomes null; for example, -1
        // gives null.
        this.owner = owner > 0 ? owner : null;
        this.basket_lines = basket_lines;
        this.total = total;
        // Unlike owner, tablesession and branch are kept whenever they are nonzero, so a negative
        // value such as -5 stays -5.
        this.tablesession = tablesession != 0 ? tablesession : null;
        this.delivery_type = delivery_type;
        this.branch = branch != 0 ? branch : null;
    }

    /**
     * Passes a null id and otherwise applies the same null rules.
     */
    public BasketRequest(long owner, List<BasketLineEntity> basket_lines, String total, long tablesession, String delivery_type, long branch) {
        this(null, owner, basket_lines, total, tablesession, delivery_type, branch);
    }
}
