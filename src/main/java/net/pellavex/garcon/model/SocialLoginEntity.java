/*
 * Request body for the Facebook and Google login calls; the one-argument constructor leaves
 * is_confirmed null, and Gson's default settings then leave it out of the JSON.
 */
package net.pellavex.garcon.model;

public class SocialLoginEntity {

    public SocialLoginEntity(String access_token) {
        this.access_token = access_token;
    }

    public SocialLoginEntity(String access_token, Boolean is_confirmed) {
        this.access_token = access_token;
        this.is_confirmed = is_confirmed;
    }

    public String access_token;
    public Boolean is_confirmed;
}
