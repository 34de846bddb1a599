/*
 * Wraps a single email string set by the constructor.
 */
package net.pellavex.garcon.model;

public class PasswordResetRequest {
    public String email;

    public PasswordResetRequest(String email) {
        this.email = email;
    }
}
