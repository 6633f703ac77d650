/*
 * Plain public-field holder for a lock id, a ride record id and a closed flag.
 */
package com.garlavo.bike.DataModel;

public class CloseLockStatus {
    public String lockId;
    public int cyclingRecordId;
    public boolean closed;
}
