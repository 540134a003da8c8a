/*
 * Holds one task status change (ids, session, receipt details, status, signature, timestamp, up to
 * ten photo entries and extra data) and converts it to and from a JSON string. generateName builds
 * a .json file name from the timestamp and task id, so two requests for the same task need
 * different timestamps to get different names.
 */
package com.obletor.app.courier.kuriersystem;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskCahngeStatusRequest {
    int taskId;
    String url;
    String sessionKey;
    String username;
    String recived_time = "";
    String recived_person = "";
    String text = "";
    String status = "";
    String signature = "";
    String timestamp = "";
    String additional_data = "";

    /**
     * Fixed at ten slots. Unused slots stay null and toJson writes them as JSON nulls, so the
     * written array has ten entries.
     */
    String[] listOfPhotos = new String[10];

    /**
     * funkcjia generuje nazwe automatycznie na podst czasu i id zlecenia
     * @return nazwa
     */
    public String generateName(){
        // Example: timestamp "T1" and taskId 5 give "task_T1_5.json".
        return "task_"+timestamp+"_" + this.taskId+ ".json";
    }


    public String toJson(){
        JSONObject myJson = new JSONObject();

        try {
            // taskId is written as a string; fromJson reads it back with Integer.valueOf.
            myJson.put("taskId", String.valueOf(taskId));
            myJson.put("url", url);
            myJson.put("sessionKey", sessionKey);
            myJson.put("username", username);
            myJson.put("text", text);
            myJson.put("recived_time", recived_time);
            myJson.put("recived_person", recived_person);
            myJson.put("status", status);
            myJson.put("signature", signature);
            myJson.put("timestamp", timestamp);
            myJson.put("listOfPhotos", new JSONArray(Arrays.asList(listOfPhotos)));
            myJson.put("additional_data", additional_data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return myJson.toString();
    }

    /**
     * Copies only the keys present; the other fields keep their current values. username, status,
     * signature and additional_data are not read here.
     */
    public void fromJson (String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has("taskId")) {
            this.taskId = Integer.valueOf(jsonObject.getString("taskId"));
        }
        if (jsonObject.has("url")) {
            this.url = jsonObject.getString("url");
        }
        if (jsonObject.has("sessionKey")) {
            this.sessionKey = jsonObject.getString("sessionKey");
        }
        if (jsonObject.has("text")) {
            this.text = jsonObject.getString("text");
        }

        if (jsonObject.has("recived_time")) {
            this.recived_time = jsonObject.getString("recived_time");
        }
        if (jsonObject.has("recived_person")) {
            this.recived_person = jsonObject.getString("recived_person");
        }

        if (jsonObject.has("timestamp")) {
            this.timestamp = jsonObject.getString("timestamp");
        }
        if (jsonObject.has("listOfPhotos")) {
            JSONArray st = jsonObject.getJSONArray("listOfPhotos");
            for(int i=0; i<st.length(); i++) {
                // Fills slots in order from index 0, and JSON nulls come back as Java null.
                this.listOfPhotos[i] = st.isNull(i) ? null : st.getString(i);
            }
        }

    }
}
