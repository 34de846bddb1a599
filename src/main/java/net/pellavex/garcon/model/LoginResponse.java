/*
 * Holds an id, a token, an is_customer flag and a separate user_id.
 */
package net.pellavex.garcon.model;

public class LoginResponse {
    public long id;
    public String token;
    public boolean is_customer;
    public long user_id;
}
