/*
 * Serializable branch record with vendor, address, cuisines, holidays, payment methods, status
 * flags, minimum order and rating, compared by value. equals and hashCode cover the same set of
 * fields, so equal branches hash alike in sets and maps.
 */
package net.pellavex.garcon.model;

import java.util.List;
import java.util.Objects;

public class BranchEntity extends BaseSerializable {
    public long id;
    public String name_en;
    public String name_ar;
    public VendorEntity vendor;
    public boolean permanent_close;
    public boolean busy;
    public boolean is_closed;
    public double minimum_order;
    public AddressEntity address;
    public List<CuisineEntity> cuisine;
    public String working_hours;
    public List<HolidayEntity> holidays;
    public List<PaymentMethod> payment_method;
    public double overall_rate;
    public String contact_number;
    public List<String> delivery_type;
    public String busy_text_en;
    public String busy_text_ar;
    public String banner_image;

    /**
     * Compares every field except busy_text_en and busy_text_ar, so two branches that differ only
     * in those texts count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // BranchEntity.
        if (o == null || getClass() != o.getClass()) return false;
        BranchEntity that = (BranchEntity) o;
        return id == that.id &&
                permanent_close == that.permanent_close &&
                busy == that.busy &&
                is_closed == that.is_closed &&
                Double.compare(that.minimum_order, minimum_order) == 0 &&
                Double.compare(that.overall_rate, overall_rate) == 0 &&
                Objects.equals(name_en, that.name_en) &&
                Objects.equals(name_ar, that.name_ar) &&
                Objects.equals(vendor, that.vendor) &&
                Objects.equals(address, that.address) &&
                Objects.equals(cuisine, that.cuisine) &&
                Objects.equals(working_hours, that.working_hours) &&
                Objects.equals(holidays, that.holidays) &&
                Objects.equals(payment_method, that.payment_method) &&
                Objects.equals(contact_number, that.contact_number) &&
                Objects.equals(delivery_type, that.delivery_type) &&
                Objects.equals(banner_image, that.banner_image);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes each field and uses exactly the fields that equals checks, which
        // keeps the equals and hashCode contract.
        return Objects.hash(id, name_en, name_ar, vendor, permanent_close, busy, is_closed, minimum_order, address, cuisine, working_hours, holidays, payment_method, overall_rate, contact_number, delivery_type, banner_image);
    }
}
