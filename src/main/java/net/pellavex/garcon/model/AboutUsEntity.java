/*
 * Plain data holder with a long id, an image string and description_en and description_ar strings.
 */
package net.pellavex.garcon.model;

public class AboutUsEntity {

    public long id;
    public String image;
    public String description_en;
    public String description_ar;

}
