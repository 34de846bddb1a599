/*
 * Carries the old password and the new one twice, and the constructor only stores them without
 * comparing anything.
 */
package net.pellavex.garcon.model;

public class ChangePasswordRequest {
    public String old_password;
    public String new_password;
    public String new_password_2;

    public ChangePasswordRequest(String old_password, String new_password, String new_password_2) {
        this.old_password = old_password;
        this.new_password = new_password;
        this.new_password_2 = new_password_2;
    }
}
