/*
 * Error body holding per-field message lists plus message, error, detail and pk strings, and any
 * field that is absent stays null.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class ServerError {
    public List<String> email;

    public String message;
    public String error;
    public List<String> current_password;
    public List<String> non_field_errors;
    public List<String> show_popup;
    public List<String> phone_number;
    public String detail;
    /**
     * Capitalised Email is a separate field from email, so a reader has to check both.
     */
    public List<String> Email;
    public List<String> old_password;
    public List<String> password;
    public List<String> basket_lines;
    public List<String> tablesession;
    public String pk;

}
