/*
 * Pairs an id with an int qty, both set by the constructor.
 */
package net.pellavex.garcon.model;

public class AdditionItemRequest {
    public long id;
    public int qty;

    public AdditionItemRequest(long id, int qty) {
        this.id = id;
        this.qty = qty;
    }
}
