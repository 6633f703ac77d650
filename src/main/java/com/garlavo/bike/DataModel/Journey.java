/*
 * Plain public-field holder for one ride: record id, lock, start and end times, money.
 */
package com.garlavo.bike.DataModel;

public class Journey {
    public int cycleRecordId;
    public String lockId;
    public String startTime;
    public String endTime;
    public double money;
}
