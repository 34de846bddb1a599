/*
 * The constructor sets registration_id, fixes cloud_message_type to "FCM" and active to true, and
 * leaves application_id, device_id and name null.
 */
package net.pellavex.garcon.model;

public class FCMRequest {
    public String application_id;
    public Long device_id;
    public String name;
    public String registration_id;
    public String cloud_message_type;
    public boolean active;

    public FCMRequest(String registration_id) {
        this.registration_id = registration_id;
        this.cloud_message_type = "FCM";
        this.active = true;
    }
}
