/*
 * Plain public-field holder pairing a user id with a balance.
 */
package com.garlavo.bike.DataModel;

public class Wallet {
    public String userId;
    public double balance;
}
