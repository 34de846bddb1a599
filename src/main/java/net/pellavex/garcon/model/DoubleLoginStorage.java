/*
 * Holds an int loginType with a LoginEntity and a SocialLoginEntity, both null until assigned.
 */
package net.pellavex.garcon.model;

public class DoubleLoginStorage {
    public int loginType;
    public LoginEntity loginEntity;
    public SocialLoginEntity socialLoginEntity;
}
