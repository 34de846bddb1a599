/*
 * Holds an int from value and a DeliveryAddressGet, and only from is set at construction, so
 * address starts null.
 */
package net.pellavex.garcon.model;

public class AddressDTO extends BaseSerializable {

    public int from;
    public DeliveryAddressGet address;

    public AddressDTO(int from) {
        this.from = from;
    }
}
