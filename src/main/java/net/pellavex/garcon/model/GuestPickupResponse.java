/*
 * Holds a guest id together with a token string.
 */
package net.pellavex.garcon.model;

public class GuestPickupResponse {
    public long id;
    public String token;
}
