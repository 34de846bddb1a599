/*
 * Holds lists of message strings keyed by address form field names; the snake_case names match the
 * JSON keys Gson maps onto them.
 */
package net.pellavex.garcon.model;

import java.util.List;

public class ServerErrorAddress {

    public List<String> email;
    public List<String> name;
    public List<String> address_type;
    public List<String> building;
    public List<String> area;
    public List<String> block;
    public List<String> longitude;
    public List<String> latitude;
    public List<String> mobile_number;
}
