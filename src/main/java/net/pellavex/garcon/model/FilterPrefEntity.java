/*
 * Pairs a code string with a name string, both set in the constructor.
 */
package net.pellavex.garcon.model;

public class FilterPrefEntity {

    public String code;
    public String name;

    public FilterPrefEntity(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
