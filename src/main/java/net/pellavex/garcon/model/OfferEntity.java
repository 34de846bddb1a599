/*
 * Offer with title, image and description strings plus a branch id.
 */
package net.pellavex.garcon.model;

public class OfferEntity {
    public String title;
    public String image;
    public String description;
    public long branch;
}
