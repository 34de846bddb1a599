/*
 * Wraps only a name string, set in the constructor.
 */
package net.pellavex.garcon.model;

public class GuestDineInRequest {
    public String name;

    public GuestDineInRequest(String name) {
        this.name = name;
    }
}
