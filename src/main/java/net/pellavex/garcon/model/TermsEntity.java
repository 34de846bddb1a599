/*
 * One element of the getTerms list: two language variants of terms text plus an image string.
 */
package net.pellavex.garcon.model;

public class TermsEntity {

    public String terms_ar;
    public String terms_en;
    public String image;
}
