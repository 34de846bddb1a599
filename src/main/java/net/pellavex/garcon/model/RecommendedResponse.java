/*
 * A title string paired with a list of ProductEntity objects.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class RecommendedResponse {
    public String title;
    public List<ProductEntity> products;
}
