/*
 * Exercises the app's sync adapter end to end against a local CourierServer that is loaded with an
 * orders JSON file. setUp logs a courier in so that an account of the app's type exists, then
 * grants fine location permission. Each test calls sync, which moves the default time zone so that
 * "now" falls on a chosen weekday and hour, binds SyncService as the system would, and blocks
 * until the adapter reports that it has finished. The tests check what the server received at
 * location.php and which notifications were posted.
 */
package com.obletor.app.courier.kuriersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Process;

import courierserver.CourierServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Captured before any test moves the default zone, so that tearDown can put it back for later
     * tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private CourierServer server;
    private Account account;

    @Before
    public void setUp() throws Exception {
        // The fixture holds two orders for the logged-in courier, one order for another courier,
        // and two unassigned orders; the first test expects notifications for ids 41, 51 and 52
        // only.
        File orders = tmp.newFile("orders.json");
        Files.write(orders.toPath(), ("{\"assigned\":["
                + "{\"id\":40,\"courier\":\"jan\",\"name\":\"ul. Długa 1\",\"title\":\"Starsze\"},"
                + "{\"id\":41,\"courier\":\"jan\",\"name\":\"ul. Polna 5\",\"title\":\"Paczka 41\"},"
                + "{\"id\":99,\"courier\":\"ola\",\"name\":\"ul. Inna 2\",\"title\":\"Cudze\"}],"
                + "\"unassigned\":[{\"id\":51,\"address\":\"ul. Krótka 3\",\"service\":\"Ekspres\"},"
                + "{\"id\":52,\"address\":\"ul. Wąska 4\",\"service\":\"Standard\"}]}").getBytes(StandardCharsets.UTF_8));
        // The address the app actually uses is read back through url() on the next line, not taken
        // from this string.
        server = new CourierServer("http://127.0.0.1:0/", orders, tmp.newFolder("store"));
        System.setProperty("courier.server", server.url());
        new Portal().login("jan");
        // Index 0 assumes that the login in the line above created an account of this type;
        // without one, the lookup throws ArrayIndexOutOfBoundsException.
        account = AccountManager.get(app).getAccountsByType("com.obletor.app.courier.kuriersystem")[0];
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        System.clearProperty("courier.server");
        server.stop();
    }

    @Test
    public void syncSendsThePositionAndNotifiesEachNewOrderOnce() throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.23);
        fix.setLongitude(21.01);
        // The shadow returns this fix as the GPS provider's last known location.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        sync(Calendar.TUESDAY, 10);

        CourierServer.Received position = server.received("location.php").get(0);
        assertEquals("jan", position.fields.get("account"));
        assertEquals("52.23", position.fields.get("lat"));
        assertEquals("gps", position.fields.get("provider"));
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Three notifications are expected: order 41 and the two unassigned orders 51 and 52.
        assertEquals(3, shown.size());
        Notification order = shadowOf(notifications).getNotification(41);
        assertEquals("Paczka 41", order.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(order.contentIntent).getSavedIntent().getComponent().getClassName());
        // Android 12 and later refuse a PendingIntent without a mutability flag.
        assertTrue(shadowOf(order.contentIntent).isImmutable());
        assertEquals("Ekspres", shadowOf(notifications).getNotification(51).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Standard", shadowOf(notifications).getNotification(52).extras.getString(Notification.EXTRA_TITLE));

        // After cancelAll, a second sync still posts the position (2 posts in total) but shows
        // nothing, so orders that were already notified are remembered between syncs.
        notifications.cancelAll();
        sync(Calendar.TUESDAY, 10);

        assertEquals(2, server.received("location.php").size());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void withoutAFixTheServerStillHearsFromTheCourier() throws Exception {
        // No last known location is set, yet a post is still expected, with provider "location
        // null" and an empty lat.
        sync(Calendar.TUESDAY, 10);

        CourierServer.Received position = server.received("location.php").get(0);
        assertEquals("location null", position.fields.get("provider"));
        assertEquals("", position.fields.get("lat"));
        assertEquals("jan", position.fields.get("account"));
    }

    @Test
    public void nothingIsSentOnASaturdayOrAt22() throws Exception {
        // Neither a Saturday at 10:00 nor a Tuesday at 22:00 may produce any post to location.php.
        sync(Calendar.SATURDAY, 10);
        sync(Calendar.TUESDAY, 22);

        assertTrue(server.received("location.php").isEmpty());
    }

    /** Runs one sync as the framework does: the system binds SyncService and starts the adapter. */
    private void sync(int dayOfWeek, int hour) throws Exception {
        TimeZone.setDefault(zoneWhereNowIs(dayOfWeek, hour));
        // Makes the binder call appear to come from the system UID, as a sync started by the
        // framework would.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // The sync finishes asynchronously; onFinished releases this latch, and sendHeartbeat is
        // ignored.
        CountDownLatch finished = new CountDownLatch(1);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished.countDown();
            }
        }, SyncStubProvider.AUTHORITY, account, new Bundle());
        // Fails the test if the adapter has not reported finishing within 20 seconds.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
    }

    /** A zone whose local time is now the given weekday at hour:00:30 of this week. */
    private static TimeZone zoneWhereNowIs(int dayOfWeek, int hour) {
        // The UTC calendar fixes "now". The target keeps its date and milliseconds but takes the
        // chosen weekday within the same calendar week, the chosen hour, minute 0 and second 30.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Calendar target = (Calendar) utc.clone();
        target.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        target.set(Calendar.HOUR_OF_DAY, hour);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 30);
        // The offset is the target minus now. If now is Wednesday 14:00:00 UTC and the target is
        // Tuesday 10:00:30, the offset is -27h59m30s, or -100,770,000 ms, so local time reads
        // Tuesday 10:00:30. An offset within one week fits in an int.
        return new SimpleTimeZone((int) (target.getTimeInMillis() - utc.getTimeInMillis()), "TEST");
    }
}
