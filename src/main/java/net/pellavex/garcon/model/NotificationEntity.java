/*
 * Holds a notification message in message_en and message_ar strings.
 */
package net.pellavex.garcon.model;

public class NotificationEntity {

    public String message_en;
    public String message_ar;
}
