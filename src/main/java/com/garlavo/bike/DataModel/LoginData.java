/*
 * Plain public-field holder pairing a user id with a login token.
 */
package com.garlavo.bike.DataModel;

public class LoginData {
    public String userId;
    public String token;
}
