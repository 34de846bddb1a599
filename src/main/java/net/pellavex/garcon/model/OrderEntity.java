/*
 * Serializable order record that joins its basket lines, a full BranchEntity, the delivery address
 * and payment details. Status, prices and times are held as strings.
 */
package net.pellavex.garcon.model;

import java.util.List;
import java.util.Map;

public class OrderEntity extends BaseSerializable {
    public long id;
    public boolean is_right_away;
    /**
     * A list of string-to-string maps. Serializing the order also needs the concrete List and Map
     * instances to be serializable.
     */
    public List<Map<String, String>> details;
    public List<LineEntity> basketlines;
    public BranchEntity branch;
    public DeliveryAddressGet user_address;
    public String number;
    public String status;
    public String status_text;
    public String verify_id;
    public String price;
    public String price_full;
    public String payment_method;
    public String created;
    public String created_date_formatted;
    public String delivery_charge;
    public String phone;
    public String display_time;
    public String pickup_time;
    /**
     * Can be null, or an instance with neither amount nor reference_no, which
     * PaymentEntity.isEmpty detects.
     */
    public PaymentEntity payment;
    public String delivery_type;
    public String requested_time;
    public String guest_name, guest_email;
}
