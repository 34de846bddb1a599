/*
 * Serializable basket snapshot holding owner, table session and branch ids, a status, a placed
 * flag, a comment and its lines. total and delivery_charge are strings, so any arithmetic needs
 * parsing first.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class BasketEntity extends BaseSerializable {
    public long id;
    public long owner;
    public long tablesession;
    public long branch;
    public String status;
    public String total;
    public String delivery_charge;
    public boolean is_placed;
    public String comment;
    public List<LineEntity> lines;
}
