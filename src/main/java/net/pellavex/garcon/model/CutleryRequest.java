/*
 * Links a table session id and a cutlery id with a quantity, and the constructor checks none of
 * them.
 */
package net.pellavex.garcon.model;

public class CutleryRequest {
    public long tablesession;
    public long cutlery;
    public int quantity;

    public CutleryRequest(long tablesession, long cutlery, int quantity) {
        this.tablesession = tablesession;
        this.cutlery = cutlery;
        this.quantity = quantity;
    }
}
