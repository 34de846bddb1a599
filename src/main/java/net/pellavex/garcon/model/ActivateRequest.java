/*
 * Pairs a user id with a code string, and the constructor stores both as given.
 */
package net.pellavex.garcon.model;

public class ActivateRequest {

    public long user;
    public String code;

    public ActivateRequest(long user, String code) {
        this.user = user;
        this.code = code;
    }
}
