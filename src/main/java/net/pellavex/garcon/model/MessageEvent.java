/*
 * Empty class with no fields, so an instance carries only its type.
 */
package net.pellavex.garcon.model;

public class MessageEvent {

}
