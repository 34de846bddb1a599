/*
 * Describes one basket line: product id, quantity, comment, chosen selection ids, and addition
 * items with their own quantities. pk and basket are boxed, so either can be null.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class BasketLineEntity {
    /**
     * The six-argument constructor always leaves this null.
     */
    public Long pk;
    public Long basket;
    public long product;
    public int quantity;
    public String comment;
    public List<Long> selections;
    public List<AdditionItemRequest> items;

    public BasketLineEntity(Long pk, Long basket, long product, int quantity, String comment, List<Long> selections, List<AdditionItemRequest> items) {
        this.pk = pk;
        this.basket = basket;
        this.product = product;
        this.quantity = quantity;
        this.comment = comment;
        this.selections = selections;
        this.items = items;
    }

    /**
     * Delegates to the full constructor with pk null, for callers that have no pk to give.
     */
    public BasketLineEntity(Long basket, long product, int quantity, String comment, List<Long> selections, List<AdditionItemRequest> items) {
        this(null, basket, product, quantity, comment, selections, items);
    }
}
