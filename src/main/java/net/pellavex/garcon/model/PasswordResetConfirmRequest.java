/*
 * Pairs a token with a password string, both stored by the constructor.
 */
package net.pellavex.garcon.model;

public class PasswordResetConfirmRequest {
    public String token;
    public String password;

    public PasswordResetConfirmRequest(String token, String password) {
        this.token = token;
        this.password = password;
    }
}
