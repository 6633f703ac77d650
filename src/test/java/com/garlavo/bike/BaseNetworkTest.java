/*
 * Runs every test twice through the parameterized runner: once through Screen, an Activity
 * subclass, and once through Part, a Fragment subclass hosted in a plain AppCompatActivity. Both
 * implement Net, so each test calls the same methods whatever the kind. Each test starts its own
 * BikeServer on a free loopback port and publishes its address in the bike.server property. Every
 * callback writes into the shared static map got under its job's key, and await pumps the main
 * looper until that key appears. Helpers chain calls in a set order: token logs in first, ride
 * opens a lock and reads back the ride's id, and shutLock closes a lock from outside the app.
 */
package com.garlavo.bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.garlavo.bike.DataModel.CloseLockStatus;
import com.garlavo.bike.DataModel.Journey;
import com.garlavo.bike.DataModel.LoginData;
import com.garlavo.bike.DataModel.UserInfo;
import com.garlavo.bike.DataModel.Wallet;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.BikeServer;

/** Each job of the two base classes, through a screen of each kind, against the server stand-in. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BaseNetworkTest {
    /**
     * Tests expect this user to exist in stubs/server/seed.txt, which BikeServer reads, with the
     * name Alice and a balance of 20.
     */
    static final String USER = "13800000001", PASSWORD = "secret";
    /** What the callbacks received, by job; false for a failure. */
    static final Map<String, Object> got = new HashMap<>();

    /** The calls that both base classes offer. */
    public interface Net {
        void loginSync(String userId, String password);
        void getUserInfo(String token, String userId);
        void putComsumption(String token, double money, String type, String userId, int cycleRecordId);
        void putComsumptionSync(String token, double money, String type, String userId, int cycleRecordId);
        void putBonusSync(String token, String userId, int cycleRecordId);
        void getWallet(String token, String userId);
        void getWalletSync(String token, String userId);
        void getJourneySync(String token, String userId);
        void getCloseLockStatusSync(String userId, String lockId, String cyclingRecordId, String token);
        void openLock(String userId, String token, String lockId);
        void storeUserPassword(String userId, String password);
        HashMap loadUserPassword();
        LoginData loadLoginData();
        void showLoadingDialog(String text);
        void dismissLoadingDialog();
        Date parseTime(String time);
        String getStatusCode(String answer);
    }

    /**
     * Calls initOkHttp3 right after super.onCreate, so the HTTP client is set up before any test
     * call. loginSync and getCloseLockStatusSync are re-declared as public methods that only call
     * super, so that they satisfy Net.
     */
    public static class Screen extends BaseNetworkActivity implements Net {
        @Override protected void onCreate(Bundle state) { super.onCreate(state); initOkHttp3(this); }
        @Override public void loginSync(String userId, String password) { super.loginSync(userId, password); }
        @Override public void getCloseLockStatusSync(String userId, String lockId, String id, String token) { super.getCloseLockStatusSync(userId, lockId, id, token); }
        /**
         * Each callback stores its result under the job's key. A failure stores Boolean false and
         * a success without data stores true, so assertEquals(false, ...) tells a failure from a
         * returned object.
         */
        @Override public void onLoginSuccess(LoginData loginData) { got.put("login", loginData); }
        @Override public void onLoginFailure() { got.put("login", false); }
        @Override public void onUserInfoSuccess(UserInfo userInfo) { got.put("userInfo", userInfo); }
        @Override public void onUserInfoFailure() { got.put("userInfo", false); }
        @Override public void onWalletSuccess(Wallet wallet) { got.put("wallet", wallet); }
        @Override public void onWalletFailure() { got.put("wallet", false); }
        @Override public void onConsumptionSuccess() { got.put("consumption", true); }
        @Override public void onConsumptionFailure() { got.put("consumption", false); }
        @Override protected void onPutBonusSuccess() { got.put("bonus", true); }
        @Override protected void onPutBonusFailure() { got.put("bonus", false); }
        @Override public void onJourneySuccess(ArrayList<Journey> journeys) { got.put("journeys", journeys); }
        @Override public void onJourneyFailure() { got.put("journeys", false); }
        @Override public void onOpenLockSuccess(String lockId) { got.put("openLock", lockId); }
        @Override public void onOpenLockFailure() { got.put("openLock", false); }
        @Override public void onCloseLockSuccess(CloseLockStatus status) { got.put("closeLock", status); }
        @Override public void onCloseLockFailure() { got.put("closeLock", false); }
    }

    public static class Part extends BaseNetworkFragment implements Net {
        /**
         * requireContext works here because onCreate runs only after the fragment is attached to
         * its host.
         */
        @Override public void onCreate(Bundle state) { super.onCreate(state); initOkHttp3(requireContext()); }
        /**
         * No layout is needed; an empty FrameLayout gives the fragment a view inside
         * android.R.id.content.
         */
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) { return new FrameLayout(inflater.getContext()); }
        @Override public void loginSync(String userId, String password) { super.loginSync(userId, password); }
        @Override public void getCloseLockStatusSync(String userId, String lockId, String id, String token) { super.getCloseLockStatusSync(userId, lockId, id, token); }
        /**
         * Uses the same job keys as Screen, so the tests read the same entries whichever kind
         * runs.
         */
        @Override public void onLoginSuccess(LoginData loginData) { got.put("login", loginData); }
        @Override public void onLoginFailure() { got.put("login", false); }
        @Override public void onUserInfoSuccess(UserInfo userInfo) { got.put("userInfo", userInfo); }
        @Override public void onUserInfoFailure() { got.put("userInfo", false); }
        @Override public void onWalletSuccess(Wallet wallet) { got.put("wallet", wallet); }
        @Override public void onWalletFailure() { got.put("wallet", false); }
        @Override public void onConsumptionSuccess() { got.put("consumption", true); }
        @Override public void onConsumptionFailure() { got.put("consumption", false); }
        @Override protected void onPutBonusSuccess() { got.put("bonus", true); }
        @Override protected void onPutBonusFailure() { got.put("bonus", false); }
        @Override public void onJourneySuccess(ArrayList<Journey> journeys) { got.put("journeys", journeys); }
        @Override public void onJourneyFailure() { got.put("journeys", false); }
        @Override public void onOpenLockSuccess(String lockId) { got.put("openLock", lockId); }
        @Override public void onOpenLockFailure() { got.put("openLock", false); }
        @Override public void onCloseLockSuccess(CloseLockStatus status) { got.put("closeLock", status); }
        @Override public void onCloseLockFailure() { got.put("closeLock", false); }
    }

    /**
     * The name pattern {0} puts "activity" or "fragment" into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each Object[] is one run, and its only element goes to the constructor as kind.
        return Arrays.asList(new Object[] {"activity"}, new Object[] {"fragment"});
    }

    private final String kind;
    /**
     * A new server is made in each setUp and stopped in tearDown. Some tests stop it early, so
     * that later calls get no answer and must reach their failure callbacks.
     */
    private HttpServer server;
    private Net net;

    public BaseNetworkTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so runs do not clash over one fixed port.
        server = new BikeServer().start(0);
        // Set anew in each run because the port changes; shutLock builds its URLs from this
        // property.
        System.setProperty("bike.server", "http://127.0.0.1:" + server.getAddress().getPort());
        // got outlives each test. A leftover entry from an earlier test would make await return at
        // once with a stale value.
        got.clear();
        if (kind.equals("activity")) {
            // setup() drives the activity through create, start and resume, so initOkHttp3 has
            // already run.
            net = Robolectric.buildActivity(Screen.class).setup().get();
        } else {
            AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            net = new Part();
            // commitNow adds the fragment synchronously. By the time it returns, the fragment has
            // followed its resumed host, which startsAndShowsLoadingDialog checks.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, (Part) net).commitNow();
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs the main thread until the callback of that job has come, and takes what it received. */
    private static Object await(String job) throws InterruptedException {
        // Gives up after 1000 rounds of about 10 ms each. Callbacks posted to the main looper run
        // only when the test idles it, so the idle call is what delivers them.
        for (int i = 0; i < 1000 && !got.containsKey(job); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no callback for " + job, got.containsKey(job));
        // Removing the entry means the next call of the same job must bring a new result.
        return got.remove(job);
    }

    private String token() throws InterruptedException {
        net.loginSync(USER, PASSWORD);
        // If the login failed, got holds false, and this cast throws a ClassCastException instead
        // of returning a token.
        return ((LoginData) await("login")).token;
    }

    /** Opens the lock and gives the ride it started. */
    private int ride(String token, String lockId) throws InterruptedException {
        // BikeServer refuses a lock that already has an open ride with 409. Calling ride twice on
        // the same lock without shutLock therefore fails the assertion below, because it compares
        // the lock id with false.
        net.openLock(USER, token, lockId);
        assertEquals(lockId, await("openLock"));
        net.getJourneySync(token, USER);
        // BikeServer lists rides newest first, so element 0 is the ride just opened.
        return ((List<Journey>) await("journeys")).get(0).cycleRecordId;
    }

    /** What the lock does when the rider shuts it. */
    private void shutLock(String lockId) throws Exception {
        // Net has no call for closing a lock, so this posts directly to the server with a plain
        // connection. The server then sets the open ride's end time, which the closed flag and the
        // bonus check depend on.
        HttpURLConnection lock = (HttpURLConnection) new URL(System.getProperty("bike.server") + "/lock/" + lockId + "/close").openConnection();
        lock.setRequestMethod("POST");
        // getResponseCode sends the request. BikeServer answers 200 for any known lock, even one
        // with no open ride.
        assertEquals(200, lock.getResponseCode());
    }

    @Test
    public void startsAndShowsLoadingDialog() {
        assertEquals(Lifecycle.State.RESUMED, ((LifecycleOwner) net).getLifecycle().getCurrentState());
        net.showLoadingDialog("Loading");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the id that LoadingDailog.Builder gives its text view.
        assertEquals("Loading", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        net.dismissLoadingDialog();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void logsInAndStoresLoginData() throws Exception {
        String token = token();
        assertEquals(token, net.loadLoginData().token);
        // login is not part of Net, so it is reached only through Screen.
        if (net instanceof Screen) {
            ((Screen) net).login(USER, PASSWORD);
            LoginData loginData = (LoginData) await("login");
            assertEquals(USER, loginData.userId);
            // Each login gets a new random token from BikeServer, so this checks that the stored
            // data follows the latest login.
            assertEquals(loginData.token, net.loadLoginData().token);
        }
    }

    @Test
    public void wrongPasswordFailsAndStoresNothing() throws Exception {
        // BikeServer answers a wrong password with 401.
        net.loginSync(USER, "wrong");
        assertEquals(false, await("login"));
        if (net instanceof Screen) {
            ((Screen) net).login(USER, "wrong");
            assertEquals(false, await("login"));
            // With the server stopped, no answer comes at all, and a correct password must still
            // end in onLoginFailure.
            server.stop(0);
            ((Screen) net).login(USER, PASSWORD);
            assertEquals(false, await("login"));
        }
        // Robolectric gives each test fresh app storage, so a null here shows that the failed
        // logins stored nothing.
        assertNull(net.loadLoginData().userId);
    }

    @Test
    public void remembersUserAndPassword() {
        net.storeUserPassword(USER, PASSWORD);
        // The returned map keys the values by "userId" and "password".
        assertEquals(USER, net.loadUserPassword().get("userId"));
        assertEquals(PASSWORD, net.loadUserPassword().get("password"));
    }

    @Test
    public void readsUserInfoOnlyWithItsToken() throws Exception {
        net.getUserInfo(token(), USER);
        assertEquals("Alice", ((UserInfo) await("userInfo")).name);
        // A token that BikeServer never issued gets a 401.
        net.getUserInfo("wrong", USER);
        assertEquals(false, await("userInfo"));
        server.stop(0);
        // After the server stops, the failure comes from the missing answer rather than from a
        // 401.
        net.getUserInfo("wrong", USER);
        assertEquals(false, await("userInfo"));
    }

    @Test
    public void readsWallet() throws Exception {
        String token = token();
        net.getWallet(token, USER);
        // 20 is USER's seeded balance; nothing has been paid in this test yet.
        assertEquals(20.0, ((Wallet) await("wallet")).balance, 0.001);
        net.getWalletSync(token, USER);
        assertEquals(USER, ((Wallet) await("wallet")).userId);
        server.stop(0);
        net.getWallet(token, USER);
        assertEquals(false, await("wallet"));
    }

    @Test
    public void opensKnownLocksOnly() throws Exception {
        String token = token();
        net.openLock(USER, token, "1001");
        assertEquals("1001", await("openLock"));
        // 9999 is not among the seeded locks, so BikeServer answers 404.
        net.openLock(USER, token, "9999");
        assertEquals(false, await("openLock"));
    }

    @Test
    public void listsRidesNewestFirstAndNoneAsEmpty() throws Exception {
        String token = token();
        // Both rides stay open because no lock is shut. Ride ids are the server's list size plus
        // one, so on a fresh server first is 1 and second is 2.
        int first = ride(token, "1001"), second = ride(token, "1002");
        net.getJourneySync(token, USER);
        List<Journey> journeys = (List<Journey>) await("journeys");
        // With ids 1 and 2, the list comes back as [2, 1].
        assertEquals(Arrays.asList(second, first), Arrays.asList(journeys.get(0).cycleRecordId, journeys.get(1).cycleRecordId));
        assertEquals("1002", journeys.get(0).lockId);
        // startTime is written in BikeServer's yyyy-MM-dd HH:mm:ss form, so parseTime must read
        // it. The check only asserts that the time is not in the future.
        assertTrue(net.parseTime(journeys.get(0).startTime).getTime() <= System.currentTimeMillis());
        // BikeServer writes non-String values unquoted, so an unset end time arrives as JSON null.
        assertNull(journeys.get(0).endTime);
        // A second seeded user with no rides must get an empty list, not a failure.
        net.loginSync("13800000002", "hunter2");
        net.getJourneySync(((LoginData) await("login")).token, "13800000002");
        assertEquals(0, ((List<Journey>) await("journeys")).size());
    }

    @Test
    public void tellsWhetherLockIsShut() throws Exception {
        String token = token();
        String id = String.valueOf(ride(token, "1001"));
        net.getCloseLockStatusSync(USER, "1001", id, token);
        // The ride on 1001 is still open, so closed is false.
        assertFalse(((CloseLockStatus) await("closeLock")).closed);
        shutLock("1001");
        net.getCloseLockStatusSync(USER, "1001", id, token);
        assertTrue(((CloseLockStatus) await("closeLock")).closed);
        // The ride's lock is 1001, so asking with 1002 gets a 404 and the failure callback.
        net.getCloseLockStatusSync(USER, "1002", id, token);
        assertEquals(false, await("closeLock"));
    }

    @Test
    public void settlesEachRideOnce() throws Exception {
        String token = token();
        int first = ride(token, "1001"), second = ride(token, "1002");
        net.putComsumption(token, 2.5, "wallet", USER, first);
        assertEquals(true, await("consumption"));
        net.putComsumptionSync(token, 1.5, "wallet", USER, second);
        assertEquals(true, await("consumption"));
        // The first ride already has its money set, so BikeServer answers 409.
        net.putComsumptionSync(token, 2.5, "wallet", USER, first);
        assertEquals(false, await("consumption"));
        net.getWalletSync(token, USER);
        // 20 - 2.5 - 1.5 = 16.0; the refused third payment changed nothing.
        assertEquals(16.0, ((Wallet) await("wallet")).balance, 0.001);
        server.stop(0);
        net.putComsumption(token, 2.5, "wallet", USER, second);
        assertEquals(false, await("consumption"));
    }

    @Test
    public void creditsBonusOnceForShutRide() throws Exception {
        String token = token();
        int ride = ride(token, "1001");
        net.putBonusSync(token, USER, ride);
        // BikeServer gives the bonus only once the ride has an end time, so an open ride gets 409.
        assertEquals(false, await("bonus"));
        shutLock("1001");
        net.putBonusSync(token, USER, ride);
        assertEquals(true, await("bonus"));
        net.putBonusSync(token, USER, ride);
        // The bonus flag is now set on the ride, so a second request gets 409.
        assertEquals(false, await("bonus"));
        net.getWalletSync(token, USER);
        // 20 + 1 bonus = 21.0; no payment was made in this test.
        assertEquals(21.0, ((Wallet) await("wallet")).balance, 0.001);
    }

    @Test
    public void parsesTimeAndStatusCode() {
        // The expected millis equal that clock time read in GMT+8, the zone BikeServer's now()
        // writes. That is eight hours before the same clock time read as UTC, so parseTime must
        // use that zone and not the machine's.
        assertEquals(1767312000000L, net.parseTime("2026-01-02 08:00:00").getTime());
        // Text that cannot be parsed gives null rather than an exception.
        assertNull(net.parseTime("yesterday"));
        // The numeric code 401 comes back as the string "401".
        assertEquals("401", net.getStatusCode("{\"code\":401,\"msg\":\"not logged in\",\"data\":{}}"));
    }
}
