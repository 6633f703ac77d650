/*
 * Chains one network call per success callback: login, then openLock on 1001, then getWalletSync,
 * then getJourneySync, each started from the previous step's callback. Any failure, or the last
 * success, sets done, and the test pumps the main looper until then. It starts no server of its
 * own; the closing call builds its URL from the bike.server system property.
 */
package com.garlavo.bike;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.garlavo.bike.DataModel.Journey;
import com.garlavo.bike.DataModel.LoginData;
import com.garlavo.bike.DataModel.Wallet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example, kept out of the tests: a screen that logs in as a seeded user, opens a lock,
 * reads the wallet and the ride list, and prints what each callback received.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Static so that callbacks inside the screen can end the test's wait loop. Nothing resets it
     * back to false.
     */
    static boolean done;

    public static class RideScreen extends BaseNetworkActivity {
        /**
         * Kept from onLoginSuccess because every later step needs its token and userId.
         */
        LoginData login;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            initOkHttp3(this);
            // Runs after initOkHttp3, so the client exists before this first request.
            loginSync("13800000001", "secret");
        }

        @Override
        public void onLoginSuccess(LoginData loginData) {
            System.out.println("onLoginSuccess: userId " + loginData.userId + ", token " + loginData.token);
            login = loginData;
            // If an earlier run left a ride open on lock 1001, BikeServer answers 409, and the
            // chain ends in onOpenLockFailure.
            openLock(login.userId, login.token, "1001");
        }

        @Override
        public void onOpenLockSuccess(String lockId) {
            System.out.println("onOpenLockSuccess: lock " + lockId);
            getWalletSync(login.token, login.userId);
        }

        @Override
        public void onWalletSuccess(Wallet wallet) {
            System.out.println("onWalletSuccess: balance " + wallet.balance);
            getJourneySync(login.token, login.userId);
        }

        @Override
        public void onJourneySuccess(ArrayList<Journey> journeyArray) {
            System.out.println("onJourneySuccess: " + journeyArray.size() + " rides");
            for (Journey journey : journeyArray)
                System.out.println("  ride " + journey.cycleRecordId + ": lock " + journey.lockId + ", from " + journey.startTime
                        + " to " + journey.endTime + ", money " + journey.money);
            done = true;
        }

        @Override
        public void onLoginFailure() {
            failed("onLoginFailure");
        }

        @Override
        public void onOpenLockFailure() {
            failed("onOpenLockFailure");
        }

        @Override
        public void onWalletFailure() {
            failed("onWalletFailure");
        }

        @Override
        public void onJourneyFailure() {
            failed("onJourneyFailure");
        }

        /**
         * Ends the wait as well, so a failure does not leave the test spinning through every loop
         * round.
         */
        private void failed(String callback) {
            System.out.println(callback);
            done = true;
        }
    }

    @Test
    public void ride() throws Exception {
        Robolectric.buildActivity(RideScreen.class).setup();
        // Gives up after 1000 rounds of about 10 ms each, whether or not the chain finished.
        for (int i = 0; i < 1000 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the rider shuts the lock (the lock stand-in's call), so that the example can run again
        HttpURLConnection lock = (HttpURLConnection) new URL(System.getProperty("bike.server") + "/lock/1001/close").openConnection();
        lock.setRequestMethod("POST");
        // getResponseCode is what sends the request; the printed code shows whether the server
        // accepted the close.
        System.out.println("lock 1001 shut: " + lock.getResponseCode());
    }
}
