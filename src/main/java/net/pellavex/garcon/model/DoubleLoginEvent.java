/*
 * Wraps one message string, assigned in the constructor that sits above the field declaration.
 */
package net.pellavex.garcon.model;

public class DoubleLoginEvent {
    public DoubleLoginEvent(String message) {
        this.message = message;
    }

    public String message;
}
