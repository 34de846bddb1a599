/*
 * Serializable payment method: a code with name_en and name_ar strings.
 */
package net.pellavex.garcon.model;

public class PaymentMethod extends BaseSerializable {

    public String code;
    public String name_en;
    public String name_ar;

}
