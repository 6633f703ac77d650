/*
 * Plain public-field holder pairing a user id with a display name.
 */
package com.garlavo.bike.DataModel;

public class UserInfo {
    public String userId;
    public String name;
}
