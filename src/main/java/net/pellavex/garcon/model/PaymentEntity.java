/*
 * Serializable payment record in which every value, amount included, is a string.
 */
package net.pellavex.garcon.model;

public class PaymentEntity extends BaseSerializable {
    public String invoice_id;
    public String reference_no;
    public String order_no;
    public String amount;
    public String status;
    public String gateway;
    public String payment_gateway;
    public String currency;

    /**
     * True only when both amount and reference_no are null. Other fields being set do not count,
     * and an empty string is not null.
     */
    public boolean isEmpty() {
        return amount == null && reference_no == null;
    }
}
