/*
 * Takes a courier name, registers a periodic sync for it, and then swaps the login form for a
 * WebView portal whose page drives the app through named actions. javaScriptActionParameter routes
 * each action. Screen launches run on the UI thread and come back through onActivityResult, while
 * uploads, status submissions, the offline queue and database queries run in order on the single
 * worker thread. Status changes are first written as JSON files in the files directory and are
 * deleted only after the server accepts them, so unsent ones stay until the next send. Results
 * reach the page through jsInterface.runJS under a callback name.
 */
package com.obletor.app.courier.kuriersystem;

import android.Manifest;
import android.accounts.Account;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.obletor.app.courier.kuriersystem.barcode.BarcodeCaptureActivity;
import com.obletor.app.courier.kuriersystem.client.Api;
import com.obletor.app.courier.kuriersystem.client.UploadAPIs;
import com.obletor.app.courier.kuriersystem.databinding.LayoutBinding;
import com.obletor.app.courier.kuriersystem.payment.PaymentActivity;
import com.obletor.app.courier.kuriersystem.src.ApplicationConfig;
import com.obletor.app.courier.kuriersystem.src.Log;
import com.obletor.app.courier.kuriersystem.src.MyJavaScriptActionListener;
import com.obletor.app.courier.kuriersystem.src.MyJavaScriptInterface;
import com.obletor.app.courier.kuriersystem.src.WebViewManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Launcher activity: takes the courier's login, registers the sync account and shows the courier
 * portal, whose page calls the app through MyJavaScriptInterface.
 */
public class LoginActivity extends AppCompatActivity implements MyJavaScriptActionListener {
    /**
     * Request codes that onActivityResult uses to tell the camera, scanner and signature results
     * apart, so they must stay distinct.
     */
    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_SCAN = 2;
    static final int REQUEST_SIGNATURE = 3;
    /**
     * In seconds, as addPeriodicSync expects: 15 * 60 = 900, which is fifteen minutes.
     */
    private static final long SYNC_INTERVAL_SECONDS = 15 * 60;
    /**
     * Private database that runSql opens for each query.
     */
    private static final String DATABASE = "kuriersystem.db";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /** Runs the network and database work of the page's actions, one at a time. */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One client shared by every post in send, so its connection pool is reused across requests.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    private EditText loginView;
    private View loginButton;
    private WebView webView;
    /**
     * Set in login; every runJS call below relies on a login having happened, since only the
     * portal shown after it can call back.
     */
    private MyJavaScriptInterface jsInterface;
    /**
     * Account of the last login; logout uses it to turn syncing off.
     */
    private Account account;
    private String login;
    /**
     * Item id of the last runCamera call, read when the photo returns; a second runCamera before
     * that replaces it.
     */
    private String cameraItemId;
    /**
     * Task list of the last runSignature call, read when the signature returns, with the same
     * overwrite rule as cameraItemId.
     */
    private String signatureTasks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutBinding.inflate(getLayoutInflater()).getRoot());
        loginView = findViewById(R.id.login);
        loginButton = findViewById(R.id.login_button);
        webView = findViewById(R.id.webview);
        loginButton.setOnClickListener(v -> login());

        // Notification channels exist only from Android O on; creating a channel again with the
        // same id updates it rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("KURIERSYSTEM",
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    protected void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /**
     * Checks the name, asks for permissions, then registers sync and loads the portal. The
     * permission request does not wait for an answer, so the rest runs whatever the courier
     * grants.
     */
    private void login() {
        String name = loginView.getText().toString().trim();
        // A blank or all-space name stops here, because trim leaves it empty.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.login_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        login = name;
        requestMissingPermissions();

        // Marks the account syncable for the authority, lets syncs run on their own, and repeats a
        // sync every SYNC_INTERVAL_SECONDS.
        account = SyncAdapter.CreateSyncAccount(this, name);
        ContentResolver.setIsSyncable(account, SyncStubProvider.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, SyncStubProvider.AUTHORITY, true);
        ContentResolver.addPeriodicSync(account, SyncStubProvider.AUTHORITY, Bundle.EMPTY, SYNC_INTERVAL_SECONDS);

        // The listener is set before the WebView is initialised with the bridge, so the first call
        // from the page already finds one.
        jsInterface = new MyJavaScriptInterface(this, webView);
        jsInterface.setJsListener(this);
        new WebViewManager(webView, name).initWebView(new WebViewClient(), jsInterface);
        showPortal(true);
    }

    /**
     * Turns off automatic and periodic sync and shows the form again; the account stays registered
     * and the WebView keeps its page.
     */
    private void logout() {
        ContentResolver.setSyncAutomatically(account, SyncStubProvider.AUTHORITY, false);
        // The extras must match those given to addPeriodicSync (Bundle.EMPTY) for the same
        // periodic sync to be removed.
        ContentResolver.removePeriodicSync(account, SyncStubProvider.AUTHORITY, Bundle.EMPTY);
        showPortal(false);
    }

    /**
     * true shows only the WebView; false shows only the login field and its button.
     */
    private void showPortal(boolean portal) {
        loginView.setVisibility(portal ? View.GONE : View.VISIBLE);
        loginButton.setVisibility(portal ? View.GONE : View.VISIBLE);
        webView.setVisibility(portal ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks only for permissions not yet granted, and nothing at all when every one is granted. The
     * notification permission exists only from Android 13 (TIRAMISU) on. This class reads no
     * answer to request code 0.
     */
    private void requestMissingPermissions() {
        List<String> wanted = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
        }
    }

    /**
     * Calls without parameters do nothing here.
     */
    @Override
    public void javaScriptAction() {
    }

    /**
     * Called by the page on the bridge thread. Screens are started on the UI thread, network and
     * database work runs on the worker; answers go back through MyJavaScriptInterface.runJS.
     */
    @Override
    public void javaScriptActionParameter(String function, String... params) {
        // params are used as the page sends them; an action that reads params[0] or params[1]
        // expects that many entries, and an unknown name is only logged.
        switch (function) {
            case "finish":
                runOnUiThread(this::finish);
                break;
            case "logout":
                runOnUiThread(this::logout);
                break;
            case "runCamera":
                // cameraItemId is written on the UI thread, the same thread that reads it back in
                // onActivityResult.
                runOnUiThread(() -> {
                    cameraItemId = params[0];
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                });
                break;
            case "scanQr":
                runOnUiThread(() -> startActivityForResult(new Intent(this, BarcodeCaptureActivity.class), REQUEST_SCAN));
                break;
            case "runSignature":
                runOnUiThread(() -> {
                    // runSignature may come without parameters, and then an empty task list is
                    // uploaded with the signature.
                    signatureTasks = params.length > 0 ? params[0] : "";
                    startActivityForResult(new Intent(this, SignatureActivity.class), REQUEST_SIGNATURE);
                });
                break;
            case "runSubmit":
                // Queued on the single worker, so submissions, mailbox sends and queries never
                // overlap and run in the order the page called them.
                worker.execute(() -> submit(params));
                break;
            case "runSendMailbox":
                // Resends every saved request, not only those from this session, and reports how
                // many are still unsent.
                worker.execute(() -> jsInterface.runJS("runSendMailboxResult", String.valueOf(send(savedRequests()))));
                break;
            case "runOffileneList":
                worker.execute(this::offlineList);
                break;
            case "payWithCreditCard":
                // params[0] is passed as the amount and params[1] as the description.
                runOnUiThread(() -> startActivity(new Intent(this, PaymentActivity.class).putExtra("amount", params[0])
                        .putExtra("apiPayUsername", "").putExtra("apiPayPassword", "").putExtra("apiPayBeneficiaryIdentifier", "")
                        .putExtra("apiPayDescription", params[1])));
                break;
            case "runSql":
                worker.execute(() -> runSql(params[0]));
                break;
            default:
                Log.d("LoginActivity", "javaScriptActionParameter ignored: " + function);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled screens and results without data change nothing, and the page gets no answer
        // for them.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA:
                // With no output file set on the capture intent, the camera returns a small bitmap
                // in the "data" extra.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                // Copied into a local before queuing, so a later runCamera that changes
                // cameraItemId cannot alter this upload.
                String itemId = cameraItemId;
                worker.execute(() -> uploadPhoto(itemId, photo));
                break;
            case REQUEST_SCAN:
                // A scan needs no network work, so the result goes to the page straight from the
                // UI thread.
                jsInterface.runJS("scanQrResult", data.getStringExtra(BarcodeCaptureActivity.BARCODE));
                break;
            case REQUEST_SIGNATURE:
                // Copied for the same reason as the camera item id: a later runSignature must not
                // change this upload.
                String tasks = signatureTasks;
                File file = new File(data.getStringExtra(SignatureActivity.SIGNATURE_FILE));
                worker.execute(() -> uploadSignature(tasks, file));
                break;
        }
    }

    /**
     * A new Retrofit on every call; the scalars converter lets uploadPhoto read the reply as a
     * plain String.
     */
    private Retrofit retrofit() {
        return new Retrofit.Builder()
                .baseUrl(ApplicationConfig.serverUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
    }

    /**
     * Sends the photo as base64 JPEG for the item and tells the page the server's reply.
     */
    private void uploadPhoto(String itemId, Bitmap photo) {
        // JPEG at quality 90, then base64 without line breaks so the image goes out as a single
        // line of text.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        String image = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        // Stays "error" when the call throws or the server does not answer with a 2xx code.
        String result = "error";
        try {
            Response<String> response = retrofit().create(Api.class).uploadPhoto("photo", itemId, "", image).execute();
            if (response.isSuccessful()) {
                result = response.body();
            }
        } catch (IOException e) {
            Log.d("LoginActivity", "uploadPhoto " + e);
        }
        jsInterface.runJS("runCameraResult", result);
    }

    /**
     * Sends the signature PNG as multipart part "file" together with the task list as a plain-text
     * part, then reports the server's text or "error" to the page.
     */
    private void uploadSignature(String tasks, File file) {
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("image/png"), file));
        String result = "error";
        try {
            Response<ResponseBody> response = retrofit().create(UploadAPIs.class)
                    .uploadImage(part, RequestBody.create(MediaType.parse("text/plain"), tasks)).execute();
            if (response.isSuccessful()) {
                result = response.body().string();
            }
        } catch (IOException e) {
            Log.d("LoginActivity", "uploadSignature " + e);
        }
        jsInterface.runJS("runSignatureResult", result);
    }

    /**
     * One status change per task of the call, saved under its generateName() and then sent. The page
     * is told how many stay unsent.
     */
    private void submit(String[] params) {
        // Parameter layout: 0 task ids, 1 module, 2 status, 3 text, 4 item ids, 5 item barcodes, 6
        // received time, 7 received person, and optionally 8 and 9; at least eight entries are
        // read.
        JSONObject additional = new JSONObject();
        try {
            additional.put("module", params[1]);
            additional.put("joinedTaskItemIds", params[4]);
            additional.put("joinedTaskItemBarcodes", params[5]);
            // The optional fields are added only when ten or more parameters arrive. For example,
            // length 10 adds indexes 8 and 9, while length 9 adds neither.
            if (params.length > 9) {
                additional.put("alert", params[8]);
                additional.put("empty_empty", params[9]);
            }
        } catch (JSONException e) {
            Log.d("LoginActivity", "submit " + e);
        }
        // One timestamp shared by every task of this call.
        String timestamp = String.valueOf(System.currentTimeMillis());
        List<File> files = new ArrayList<>();
        // Brackets, quotes and whitespace are removed before splitting, so ["12", "7"] yields 12
        // and 7, and empty pieces from "" or ",," are skipped. A piece that is not an integer
        // throws NumberFormatException out of submit, so the page gets no result.
        for (String task : params[0].replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            if (task.isEmpty()) {
                continue;
            }
            TaskCahngeStatusRequest request = new TaskCahngeStatusRequest();
            request.taskId = Integer.parseInt(task);
            request.url = ApplicationConfig.serverUrl() + "status.php";
            request.username = login;
            request.status = params[2];
            request.text = params[3];
            request.recived_time = params[6];
            request.recived_person = params[7];
            request.timestamp = timestamp;
            request.additional_data = additional.toString();
            // Each request is written to disk before any is sent, so a failed post leaves its file
            // for runSendMailbox. A failed write is only logged, and that task is not sent.
            File file = new File(getFilesDir(), request.generateName());
            try {
                Files.write(file.toPath(), request.toJson().getBytes(StandardCharsets.UTF_8));
                files.add(file);
            } catch (IOException e) {
                Log.d("LoginActivity", "submit " + e);
            }
        }
        // Only this call's files are sent here; older saved files wait for runSendMailbox.
        jsInterface.runJS("runSubmitResult", String.valueOf(send(files)));
    }

    /**
     * Collects saved requests by the task_*.json name pattern and sorts them by path so sends go
     * in name order. listFiles gives null when the directory cannot be read, which yields an empty
     * list.
     */
    private List<File> savedRequests() {
        List<File> files = new ArrayList<>();
        File[] all = getFilesDir().listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.getName().startsWith("task_") && file.getName().endsWith(".json")) {
                    files.add(file);
                }
            }
        }
        files.sort(null);
        return files;
    }

    /**
     * Posts each saved request to its url and deletes the ones the server took.
     * @return the number of requests that stay saved
     */
    private int send(List<File> files) {
        int left = 0;
        for (File file : files) {
            try {
                // The JSON is parsed only to find the target url; the same text is posted
                // unchanged.
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                TaskCahngeStatusRequest request = new TaskCahngeStatusRequest();
                request.fromJson(json);
                Request post = new Request.Builder().url(request.url).post(RequestBody.create(JSON, json)).build();
                try (okhttp3.Response response = httpClient.newCall(post).execute()) {
                    // A file counts as sent only when the server answered 2xx and the delete
                    // succeeded. A file whose delete fails stays counted and can be posted again
                    // later.
                    if (response.isSuccessful() && file.delete()) {
                        continue;
                    }
                }
            } catch (IOException | JSONException e) {
                // Read, parse and network errors count the file as left, and the loop moves on to
                // the next file.
                Log.d("LoginActivity", "send " + file.getName() + " " + e);
            }
            left++;
        }
        return left;
    }

    /**
     * Gives the page every saved request as one JSON array; unreadable or unparsable files are
     * left out, so the array can be shorter than the queue.
     */
    private void offlineList() {
        JSONArray list = new JSONArray();
        for (File file : savedRequests()) {
            try {
                list.put(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                Log.d("LoginActivity", "offlineList " + file.getName() + " " + e);
            }
        }
        jsInterface.runJS("runOffileneListResult", list.toString());
    }

    /**
     * Runs the page's statement on the app's database and hands the rows back as a JSON array of
     * objects, or the error message.
     */
    private void runSql(String sql) {
        // Opened per call and closed in finally, which runs after try-with-resources has already
        // closed the cursor.
        SQLiteDatabase db = openOrCreateDatabase(DATABASE, MODE_PRIVATE, null);
        try (Cursor cursor = db.rawQuery(sql, null)) {
            JSONArray rows = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                // Columns with the same name overwrite each other, because a JSONObject keeps one
                // value per key.
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // The type is taken from this row's value, so one column can map to different
                    // JSON types in different rows.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            row.put(cursor.getColumnName(i), JSONObject.NULL);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(cursor.getColumnName(i), Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
                            break;
                        default:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                }
                rows.put(row);
            }
            jsInterface.runJS("runSqlResult", rows.toString());
        } catch (SQLException | JSONException e) {
            // Failures go to a separate callback carrying the message instead of rows.
            jsInterface.runJS("runSqlError", e.getMessage());
        } finally {
            db.close();
        }
    }
}
