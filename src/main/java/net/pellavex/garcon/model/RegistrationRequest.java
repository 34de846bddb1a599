/*
 * Payload with two constructors that fill different field sets, and whichever one is used, the
 * other fields stay null.
 */
package net.pellavex.garcon.model;

public class RegistrationRequest {
    public String name;
    public String email;
    public String phone_number;
    public String date_of_birth;
    public String gender;
    public String current_password;
    public String confirm_email;
    public String password;
    public Integer area;
    public String nationality;
    public String country_of_residence;

    /**
     * Copies confirm_email into email as well, so both carry the same value, and sets nothing else
     * besides current_password.
     */
    public RegistrationRequest(String confirm_email, String current_password) {
        this.confirm_email = confirm_email;
        this.email = confirm_email;
        this.current_password = current_password;
    }

    /**
     * Takes area as a primitive int and boxes it, so this constructor always gives a non-null
     * area; for example, 0 becomes Integer 0. The password fields and confirm_email stay null.
     */
    public RegistrationRequest(String name, String email, String phone_number, int area, String date_of_birth, String gender, String nationality, String country_of_residence) {
        this.name = name;
        this.email = email;
        this.phone_number = phone_number;
        this.area = area;
        this.date_of_birth = date_of_birth;
        this.gender = gender;
        this.nationality = nationality;
        this.country_of_residence = country_of_residence;
    }
}
