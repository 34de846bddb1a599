/*
 * Review payload of an object id, an int rate and text, and the constructor does not check the
 * range of rate.
 */
package net.pellavex.garcon.model;

public class ReviewEntity {
    public long object_id;
    public int rate;
    public String review;

    public ReviewEntity(long object_id, int rate, String review) {
        this.object_id = object_id;
        this.rate = rate;
        this.review = review;
    }
}
