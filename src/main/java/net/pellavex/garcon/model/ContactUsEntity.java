/*
 * Contact details held as strings, with latitude and longitude kept as text.
 */
package net.pellavex.garcon.model;

public class ContactUsEntity {

    public String instagram_url;
    public String phone_number;
    public String whatsapp_number;
    public String latitude;
    public String longitude;

}
