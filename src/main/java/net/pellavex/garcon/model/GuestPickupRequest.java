/*
 * Guest details payload with name, email, mobile_number and gcm strings, which the constructor
 * stores in that argument order without checking them.
 */
package net.pellavex.garcon.model;

public class GuestPickupRequest {
    public String name;
    public String email;
    public String mobile_number;
    public String gcm;

    public GuestPickupRequest(String name, String email, String mobile_number, String gcm) {
        this.name = name;
        this.email = email;
        this.mobile_number = mobile_number;
        this.gcm = gcm;
    }
}
