/*
 * Holds a detail message and lists of messages by field, with one nested message list per basket
 * line.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class ServerErrorMenu {

    public String detail;
    public List<String> non_field_errors;
    public List<String> owner;
    public List<String> tablesession;
    public List<BasketError> basket_lines;

    public class BasketError {
        public List<String> non_field_errors;
    }
}
