/*
 * Robolectric tests that drive the page's bridge actions against a local CourierServer. Each test
 * starts the screen an action needs, feeds it a result as Android would, then checks the
 * javascript callback the page receives and what the server recorded. setUp publishes the server's
 * address in the courier.server property before Portal logs in, and tearDown clears it and stops
 * the server.
 */
package com.obletor.app.courier.kuriersystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obletor.app.courier.kuriersystem.barcode.BarcodeCaptureActivity;

import courierserver.CourierServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortalActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CourierServer server;
    private Portal portal;

    @Before
    public void setUp() throws Exception {
        // The address actually used is read back through url(), not taken from the one passed in.
        server = new CourierServer("http://127.0.0.1:0/", tmp.newFile(), tmp.newFolder("store"));
        System.setProperty("courier.server", server.url());
        portal = new Portal().login("jan");
    }

    @After
    public void tearDown() {
        // Cleared so one test's server address does not carry into the next.
        System.clearProperty("courier.server");
        server.stop();
    }

    @Test
    public void photoOfAnItemArrivesAtTheServerUnderThatItem() throws Exception {
        // The argument is the task the photo belongs to; the upload later carries it as the task
        // query parameter, "17" here.
        portal.bridge().runCamera("17");
        ShadowActivity.IntentForResult capture = shadowOf(portal.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Hands back a small 8x8 thumbnail under the data extra, as a camera app would.
        shadowOf(portal.activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        // lastJs waits for the upload on the worker and then runs the main looper, so the callback
        // is in place before the check.
        assertEquals("javascript:runCameraResult('upload_1_image')", portal.lastJs());
        CourierServer.Received upload = server.received("upload.php").get(0);
        assertEquals("17", upload.query.get("task"));
        assertTrue(upload.files.get("image").length > 0);
    }

    @Test
    public void qrCodeInACameraFrameGoesBackToThePage() throws Exception {
        portal.bridge().scanQr();
        Intent scan = shadowOf(portal.activity).getNextStartedActivityForResult().intent;
        // Builds the scanner from the very intent the bridge started, so its extras match.
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        // Reads the private camera field of the preview view so frames can be pushed into it.
        Camera camera = ReflectionHelpers.getField(scanner.findViewById(R.id.preview), "camera");

        // An empty frame of 640x480 is 460800 bytes (640*480*3/2) and holds no code, so the
        // scanner keeps running.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(scanner.isFinishing());
        // A frame with the code makes the scanner finish with it as its result.
        shadowOf(camera).invokePreviewCallback(frameWithQr("PACZKA-0042", 640, 480));

        assertTrue(scanner.isFinishing());
        // Delivers the scanner's own result code and intent back to the portal, as
        // onActivityResult would.
        shadowOf(portal.activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("javascript:scanQrResult('PACZKA-0042')", portal.lastJs());
    }

    @Test
    public void drawnSignatureArrivesAtTheServerForTheTasks() throws Exception {
        // The task ids as a JSON array string; the same string comes back as the name form field
        // on pickup.php.
        portal.bridge().runSignature("[5,6]");
        Intent sign = shadowOf(portal.activity).getNextStartedActivityForResult().intent;
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, sign).setup().get();
        View pad = signature.findViewById(R.id.signature);
        // One stroke of three events sharing a down time, drawing from (10,10) via (60,40) to
        // (90,20).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 20, 0));
        // Saving writes the signature file and sets the result the portal then receives.
        signature.findViewById(R.id.signature_save).performClick();

        shadowOf(portal.activity).receiveResult(sign, shadowOf(signature).getResultCode(), shadowOf(signature).getResultIntent());

        assertEquals("javascript:runSignatureResult('pickup_1_signature.png')", portal.lastJs());
        CourierServer.Received pickup = server.received("pickup.php").get(0);
        assertEquals("[5,6]", pickup.fields.get("name"));
        // The file path comes from the result extra; the uploaded signature.png must match its
        // bytes exactly.
        File drawn = new File(shadowOf(signature).getResultIntent().getStringExtra(SignatureActivity.SIGNATURE_FILE));
        assertArrayEquals(Files.readAllBytes(drawn.toPath()), pickup.files.get("signature.png"));
    }

    @Test
    public void statusChangesWaitOfflineUntilTheMailboxDeliversThem() throws Exception {
        // The address is kept so a new server can take it over later.
        String address = server.url();
        // With the server stopped, the submit cannot reach it and must store the changes locally.
        server.stop();

        // Two task ids, so two changes are saved, matching the '2' passed to runSubmitResult.
        portal.bridge().runSubmit("[11,12]", "courier", "delivered", "Doręczono", "1,2", "B1,B2", "2026-03-03 10:00", "Jan Nowak");

        // Queued after the submit, and answers() waits for both before reading.
        portal.bridge().runOffileneList();
        // answers() runs the posted UI tasks one at a time, so both callbacks are captured, not
        // only the last.
        List<String> answers = portal.answers();

        assertEquals(2, answers.size());
        assertEquals("javascript:runSubmitResult('2')", answers.get(0));
        // One task_ file per task id.
        assertEquals(2, saved().length);
        String list = answers.get(1);
        // Strips the call wrapper, the prefix and the trailing two characters "')", leaving the
        // JSON array.
        JSONArray offline = new JSONArray(list.substring("javascript:runOffileneListResult('".length(), list.length() - 2));
        assertEquals(2, offline.length());
        // Entries follow the task ids: 11 first.
        assertEquals("11", offline.getJSONObject(0).getString("taskId"));
        assertEquals("delivered", offline.getJSONObject(1).getString("status"));

        // A new server on the saved address, with its own store, stands for the host coming back.
        server = new CourierServer(address, tmp.newFile(), tmp.newFolder("store2"));
        portal.bridge().runSendMailbox();

        // After delivery the callback carries '0'.
        assertEquals("javascript:runSendMailboxResult('0')", portal.lastJs());
        assertEquals(2, server.received("status.php").size());
        // The second request carries the receiver's name under the recived_person key.
        assertTrue(server.received("status.php").get(1).body.contains("\"recived_person\":\"Jan Nowak\""));
        // Delivered changes are removed from local storage.
        assertEquals(0, saved().length);
    }

    @Test
    public void sqlFromThePageRunsOnTheAppDatabase() throws Exception {
        // A valid query answers runSqlResult with the rows as a JSON array, here [{"x":1}].
        portal.bridge().runSql("select 1 as x");
        assertEquals("javascript:runSqlResult('[{\"x\":1}]')", portal.lastJs());

        // A misspelled keyword makes the query fail, so runSqlError is called instead.
        portal.bridge().runSql("selec 1");
        assertTrue(portal.lastJs().startsWith("javascript:runSqlError('"));
    }

    private File[] saved() {
        // Only files whose names start with task_ count as saved changes; listFiles has no set
        // order, so they are sorted.
        File[] files = portal.activity.getFilesDir().listFiles((dir, name) -> name.startsWith("task_"));
        Arrays.sort(files);
        return files;
    }

    /** An NV21 camera frame, white, with the QR code of the text in its middle. */
    private static byte[] frameWithQr(String text, int width, int height) throws Exception {
        // A 300x300 module bitmap of the text.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 size: one luma byte per pixel plus a chroma plane of half that, 640*480*3/2 =
        // 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 0xff everywhere makes the frame white.
        Arrays.fill(frame, (byte) 0xff);
        // Chroma bytes after the luma plane set to 0x80, the neutral value, so the frame has no
        // colour.
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Dark modules become black luma, offset 170 across and 90 down, which centres
                    // 300 in 640 (170+300+170) and in 480 (90+300+90).
                    frame[(y + 90) * width + x + 170] = 0;
                }
            }
        }
        return frame;
    }
}
