/*
 * Contact form payload made of six string fields.
 */
package net.pellavex.garcon.model;

public class ContactUsRequest {
    public String email;
    public String message;
    public String name;
    public String phone;
    public String subject;
    public String inquiry_type;

    /**
     * Parameter order is email, message, name, phone, subject, inquiry_type. Swapping any two
     * strings still compiles, so check call sites.
     */
    public ContactUsRequest(String email, String message, String name, String phone, String subject, String inquiry_type) {
        this.email = email;
        this.message = message;
        this.name = name;
        this.phone = phone;
        this.subject = subject;
        this.inquiry_type = inquiry_type;
    }
}
