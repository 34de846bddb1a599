package net.pellavex.garcon.model;

/**
 * Sent as the registration body and read back as the account. The account's nationality and
 * country come as objects, while RegistrationRequest sends their alpha_3 codes.
 */
public class RegistrationEntity {
    public String name;
    public String email;
    public String phone_number;
    public String password;
    public String confirm_password;
    public int area;
    public String gender;
    public String date_of_birth;
    public ProfileSpecEntity nationality;
    public ProfileSpecEntity country_of_residence;
    public AreaEntity area_object;

    public RegistrationEntity(String name, String email, String phone_number, String password, String confirm_password) {
        this.name = name;
        this.email = email;
        this.phone_number = phone_number;
        this.password = password;
        this.confirm_password = confirm_password;
    }
}
