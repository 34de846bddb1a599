/*
 * Email and password pair with an optional boxed is_confirmed flag.
 */
package net.pellavex.garcon.model;

public class LoginEntity {

    public String email;
    public String password;
    public Boolean is_confirmed;

    /**
     * Leaves is_confirmed null, which differs from an explicit false.
     */
    public LoginEntity(String email, String password){
        this.email = email;
        this.password = password;
    }

    public LoginEntity(String email, String password, Boolean is_confirmed){
        this.email = email;
        this.password = password;
        this.is_confirmed = is_confirmed;
    }

}
