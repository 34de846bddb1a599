/*
 * Review data: user id, rate, created string, review text and username.
 */
package net.pellavex.garcon.model;

public class ReviewResponse {
    public long user;
    public int rate;
    public String created;
    public String review;
    public String username;
}
