/*
 * The no-argument constructor always sets clear_all to true.
 */
package net.pellavex.garcon.model;

public class NotificationDelRequest {

    public boolean clear_all;

    public NotificationDelRequest(){
        this.clear_all = true;
    }

}
