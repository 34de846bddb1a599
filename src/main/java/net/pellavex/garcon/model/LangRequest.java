/*
 * Wraps a single language string set by the constructor.
 */
package net.pellavex.garcon.model;

public class LangRequest {
    public String language;

    public LangRequest(String language) {
        this.language = language;
    }
}
