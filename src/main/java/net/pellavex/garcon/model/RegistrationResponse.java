/*
 * Holds only a pk long value.
 */
package net.pellavex.garcon.model;

public class RegistrationResponse {
    public long pk;
}
