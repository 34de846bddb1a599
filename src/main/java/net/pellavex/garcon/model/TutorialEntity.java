/*
 * One tutorial entry from getTutorials, with an order value and two language variants of title and
 * description.
 */
package net.pellavex.garcon.model;

public class TutorialEntity {

    public long id;
    public int order;
    public String image;
    public String title_en;
    public String title_ar;
    public String description_en;
    public String description_ar;

}
