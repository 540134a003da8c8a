package com.obletor.app.courier.kuriersystem;

import com.obletor.app.courier.kuriersystem.src.ApplicationConfig;
import com.obletor.app.courier.kuriersystem.src.Log;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls of the courier server. Each call runs on the caller's thread and hands the reply to the
 * listener.
 */
public class ClientService {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public int scale;
    private final ClientServiceListener listener;
    private final OkHttpClient client = new OkHttpClient();

    public ClientService(ClientServiceListener listener) {
        this.listener = listener;
    }

    /**
     * Posts the position to the location call; urlParameters is appended to its address.
     */
    public void CallForGiveLocation(String urlParameters, JSONObject params) {
        Request request = new Request.Builder()
                .url(ApplicationConfig.serverUrl() + "location.php" + urlParameters)
                .post(RequestBody.create(JSON, params.toString()))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.d("ClientService", "CallForGiveLocation HTTP " + response.code());
                return;
            }
            listener.CallForJsonData(new ApiResponse("JSON_GIVE_LOCATION", response.body().string()));
        } catch (Exception e) {
            Log.d("ClientService", "CallForGiveLocation " + e);
        }
    }
}
