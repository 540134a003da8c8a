/*
 * Runs as an Android sync adapter. On each sync during allowed days and hours, it reads the
 * device's last known location and sends it, with the account name, through ClientService. Replies
 * whose action is JSON_GIVE_LOCATION come to the listener. The listener posts a notification for a
 * newly assigned order and one for each unassigned order it has not seen before. The last assigned
 * order id and the seen unassigned ids live in multi-process shared preferences: the listener
 * loads them before comparing and saves them afterwards, so they carry over between syncs.
 */
package com.obletor.app.courier.kuriersystem;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obletor.app.courier.kuriersystem.src.ApplicationConfig;
import com.obletor.app.courier.kuriersystem.src.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Highest assigned order id already notified. A reply id must exceed it to raise a
     * notification, and it is persisted as a string under the idLastTask key.
     */
    int idLastTask =0;
    /**
     * Ids of unassigned orders already notified, so each is announced once. It only grows, since
     * loadMe merges stored ids in and nothing here removes them.
     */
    private List<Integer> listOfUnassigned = new ArrayList<Integer>();
    private static final String SAHRED_PREFERENCES_SAVE_TAG_IDLASTTASK = "idLastTask";
    private static final String SAHRED_PREFERENCES_SAVE_TAG_JSON_UNASSIGNED = "unassignedJson";
    private ClientService myClientService;
    Context mcontext;
    ContentResolver mContentResolver;
    //location
    private static final int LOCATION_LISTENER_MIN_TIME = 1000 * 30;
    private static final int LOCATION_LISTENER_MIN_DISTANCE = 1;
    private static final int TWO_MINUTES = 1000 * 60;
    private Location myLocation;
    /**
     * Receives ClientService replies. Only CallForJsonData with action JSON_GIVE_LOCATION does any
     * work; the other callbacks are empty.
     */
    private ClientServiceListener myClientServiceListener = new ClientServiceListener() {

        @Override
        public void CallForHtml(ApiResponse response, String htmlName) {
        }

        @Override
        public void CallForJsonData(ApiResponse result) {
            if (result.getAction().equals("JSON_GIVE_LOCATION")){
                //robie notyfikacje o wydanym zleceniu
                String newOrderAddress = "";
                String newServiceName = "";
                int newOrderId = 0;
                JSONArray listOfJsonObjectUnassigned = new JSONArray();

                // Reloads persisted state first, so ids notified by an earlier sync, or by another
                // process, are not announced again.
                loadMe();

                // A missing key or a bad body throws here and leaves the later fields at their
                // defaults. For example, if 'title' is absent, the id and address are set, but the
                // unassigned list stays empty because getJSONArray is never reached.
                try {
                    JSONObject json = new JSONObject(result.getResponse());
                    newOrderId = json.getInt("id");
                    newOrderAddress = json.getString("name");
                    newServiceName = json.getString("title");
                    listOfJsonObjectUnassigned = json.getJSONArray("unassigned_order_list");

                } catch (Exception e) {
                    //json excetpion
                }
                //notyfikacja odnosnie zlecenia przypisanego
                if(newOrderId > idLastTask) {
                    // Example: with 41 stored, a reply id of 42 raises one notification with id 42
                    // and stores 42. A later reply with 42 or lower stays silent.
                    idLastTask = newOrderId;
                    makeNotification(idLastTask, newOrderAddress, newServiceName);
                }

                //jesli jest lista nieprzypisanych
                try {
                    // Each unseen id is added to the list before its notification is made. A
                    // JSONException stops the loop, but ids added before it are still saved below.
                    for(int i=0; i<listOfJsonObjectUnassigned.length(); i++) {
                        JSONObject temp = (JSONObject) listOfJsonObjectUnassigned.get(i);
                        Integer id = temp.getInt("id");

                        if (!listOfUnassigned.contains(id)){
                            listOfUnassigned.add(id);
                            // The notification id is the order id, so a later notify with the same
                            // id replaces the earlier notification, whether it came from an
                            // assigned or an unassigned order.
                            makeNotification(id, temp.getString("address"), temp.getString("service" ));
                        }
                    }
                } catch (JSONException e) {
                }

                // Runs for every JSON_GIVE_LOCATION reply, even when nothing new was seen.
                saveMe();
            }
        }

        @Override
        public void CallForBitmap(String imageUri) {

        }
    };


    /**
     * Keeps the context for preferences, notifications and location lookups.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        /*
         * If your app uses a content resolver, get an instance of it
         * from the incoming Context
         */
        mContentResolver = context.getContentResolver();
        mcontext = context;
    }

    /**
     * Same as the two-argument form, but also passes allowParallelSyncs to the framework.
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        /*
         * If your app uses a content resolver, get an instance of it
         * from the incoming Context
         */
        mContentResolver = context.getContentResolver();
        mcontext = context;
    }


    /**
     * Opens the '<package name>_preferences' file in private, multi-process mode. saveMe and
     * loadMe both go through it.
     */
    public static SharedPreferences getDefaultSharedPreferencesMultiProcess(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    /**
     * Builds an account with the app's account type and tries to register it with no password or
     * user data. The same Account object is returned whether or not it was added, for example when
     * it already exists.
     */
    public static Account CreateSyncAccount(Context context, String username) {
        // Create the account type and default account
        Account newAccount = new Account(
                username, "com.obletor.app.courier.kuriersystem");
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);
        /*
         * Add the account and account type, no password or user data.
         * The account object is returned whether or not adding succeeded.
         */
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
            return newAccount;
        } else {
            return newAccount;
        }
    }

    /**
     * funkcja do zapisywania stanu
     */
    public void saveMe() {
        SharedPreferences sp =  getDefaultSharedPreferencesMultiProcess(mcontext);
        SharedPreferences.Editor editor = sp.edit();
        // The id is stored as text that loadMe parses back; the unassigned ids are stored as JSON
        // array text such as [12,15].
        editor.putString(SAHRED_PREFERENCES_SAVE_TAG_IDLASTTASK, "" + idLastTask);
        editor.putString(SAHRED_PREFERENCES_SAVE_TAG_JSON_UNASSIGNED, new JSONArray(listOfUnassigned).toString());
        // commit writes synchronously, so the state is stored before the listener returns.
        editor.commit();

        Log.d("COURIER", "SyncAdapter saveMe idLastTask: " + idLastTask);
    }

    /**
     * funkcja do wczytywania stanu
     */
    public void loadMe() {
        SharedPreferences sp = getDefaultSharedPreferencesMultiProcess(mcontext);
        // The defaults "0" and "[]" give a fresh install a last id of zero and no seen ids.
        String tempIdLastTask = sp.getString(SAHRED_PREFERENCES_SAVE_TAG_IDLASTTASK, "0");
        String tempJsonListUnassigned = sp.getString(SAHRED_PREFERENCES_SAVE_TAG_JSON_UNASSIGNED, "[]");

        // Skips parsing for an empty or "null" string. Any other non-numeric text makes parseInt
        // throw out of loadMe.
        if((tempIdLastTask != null) && !tempIdLastTask.isEmpty() && !tempIdLastTask.equals("null")){
            idLastTask = Integer.parseInt(tempIdLastTask);
        }

        try {
            JSONArray jsonArray = new JSONArray(tempJsonListUnassigned);
            for (int i = 0; i < jsonArray.length(); i++) {
                // Merges rather than replaces: ids already in memory stay, and stored ones are
                // added without duplicates. A malformed array stops the merge but keeps what was
                // read so far.
                if (!listOfUnassigned.contains(jsonArray.getInt(i))) {
                    listOfUnassigned.add(jsonArray.getInt(i));
                }
            }

        }catch (JSONException e) {
            //json exception
        }

        Log.d("COURIER", "SyncAdapter loadMe idLastTask: " + idLastTask);
    }

    public void makeNotification(int idNotification, String itemText, String taskName){
            // Tapping the notification opens LoginActivity in a new task that clears any existing
            // one.
            Intent intent = new Intent(mcontext, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            // Request code is 0, so every notification shares one PendingIntent that
            // opens LoginActivity as a fresh task.
            PendingIntent contentIntent = PendingIntent.getActivity(mcontext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            // A null or empty title falls back to a fixed default text.
            if(taskName == null || taskName.equals("")){
                taskName = "Nowe zlecenie kurierskie";
            }

            // Posts on channel KURIERSYSTEM. BigTextStyle shows the full text when expanded, and
            // setAutoCancel removes the notification on tap.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mcontext, "KURIERSYSTEM")
                            .setSmallIcon(R.drawable.logo_icon_color)
                            .setContentTitle(taskName)
                            .setContentText(itemText)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(itemText))
                            .setContentIntent(contentIntent)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true);



            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mcontext);

            // Build the notification and issues it with notification manager.
            notificationManager.notify(idNotification, mBuilder.build());
        }
        catch(Exception e){
            // Any exception while building or posting is logged and swallowed, so the caller
            // carries on.
            e.printStackTrace();

            Log.d("SyncAdapter", "Exception");
        }

    }



    /**
     * Called by the framework on its sync thread. Sends a location only on days listed in
     * ApplicationConfig.workdaylist and between 07:00 and 21:59 local time; otherwise it returns
     * without contacting the server.
     */
    @Override
    public void onPerformSync(
            Account account,
            Bundle extras,
            String authority,
            ContentProviderClient provider,
            SyncResult syncResult) {
        //wysylam pozycje

        Log.d("COURIER", "SyncAdapter onPerformSync");

        //trzeba sprawdzic jeszce czy to czas pracy
        Calendar mydate = Calendar.getInstance();
        int hour = mydate.get(Calendar.HOUR_OF_DAY);
        int day = mydate.get(Calendar.DAY_OF_WEEK);

        // DAY_OF_WEEK uses Calendar numbering (SUNDAY is 1, SATURDAY is 7), which the workday list
        // has to match.
        if(!ApplicationConfig.workdaylist.contains(day)){
            //nie ma str i wychodze
            Log.d("COURIER", "SyncAdapter onPerformSync - nie dzisiaj");
            return;
        }

        // Example: 6:59 and 22:00 are skipped; 7:00 and 21:59 go ahead.
        if(hour < 7  ||  hour >= 22) {
            Log.d("COURIER", "SyncAdapter onPerformSync - po godzinach");
            return;
        }

        // A fresh ClientService wired to the listener above is created before each send, because
        // givePositions calls through that field.
        initClientService();
        givePositions(account.name);

        Log.d("COURIER", "SyncAdapter onPerformSync - location sent");
    }


    /**
     * funkcja pobierajaca pozycje
     * @return obiekt zlokalizowniem
     */
    public Location getLocation() {

        // Prefers the cached GPS fix and falls back to the network provider only when GPS is off
        // or has no fix. No new fix is requested, so the result can be stale.
        Location location = null;
        double latitude = 0;
        double longitude = 0;

        try {
            LocationManager locationManager = (LocationManager) mcontext.getSystemService(Context.LOCATION_SERVICE);

            // getting GPS status
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers disabled, location stays null.
            if (isGPSEnabled || isNetworkEnabled ) {
                if (isGPSEnabled) {
                    Log.d("SyncAdapter", "GPS Enabled" );

                    if (locationManager == null) {
                        Log.d("SyncAdapter", "GPS Missing Permission" );
                    } else {

                        try {
                            location = locationManager.getLastKnownLocation(locationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        } catch (Exception e1) {
                            Log.d("SyncAdapter", "GPS locationManager is null" );

                        }

                    }
                }
                if (isNetworkEnabled && location == null) {
                    Log.d("SyncAdapter", "Network Enabled" );

                    try {
                        if (locationManager == null) {
                            Log.d("SyncAdapter", "Network locationManager is null" );

                        } else {
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER );
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }

                        }
                    } catch (Exception e) {
                        Log.d("SyncAdapter", "GPS locationManager is null" );

                    }
                }
            }

            Log.d(this.getClass().getName(), "getLocation HELPER LAST time=[" + location.getTime() + "] lat=[" + latitude + "] lon=[" + longitude + "] provider=[" + location.getProvider() + "] speed=[" + location.getSpeed() + "]");

            // myLocation is written only by myLocationListener. It is logged for comparison and is
            // not returned.
            if (myLocation != null) {
                Log.d(this.getClass().getName(), "getLocation HELPER MYLO time=[" + myLocation.getTime() + "] lat=[" + myLocation.getLatitude() + "] lon=[" + myLocation.getLongitude() + "] provider=[" + myLocation.getProvider() + "] speed=[" + myLocation.getSpeed() + "]");
            } else {
                Log.d(this.getClass().getName(), "getLocation HELPER MYLO null");
            }
        }
        catch(Exception e){
            e.printStackTrace();

            Log.d("SyncAdapter", "Exception");
        }
        // Null when no provider is enabled or neither one has a cached fix.
        return location;
    }

    /**
     * Sends the location with no message.
     */
    public void givePositions(String account)
    {
        givePositionsWithMessage(account, null);
    }

    /**
     * Builds the request body with lon, lat, provider, speed and account as strings, adding msg
     * only when it is non-empty, and sends it with CallForGiveLocation. Without a fix, lon, lat
     * and speed are empty and provider reads "location null", so a request is still sent.
     * initClientService must have run first.
     */
    public void givePositionsWithMessage(String account, String msg)
    {
        //wysylam swoj obecny adres
        Location myLocation = getLocation();

        JSONObject myParams = new JSONObject();

        if(myLocation == null){

            try {
                myParams.put("lon", "");
                myParams.put("lat", "");
                myParams.put("provider","location null");
                myParams.put("speed","");
                myParams.put("account",account);
                if(msg != null  &&  !msg.equals("")){
                    myParams.put("msg",msg);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            myClientService.CallForGiveLocation("", myParams);
        }
        else {

            try {
                myParams.put("lon", String.valueOf(myLocation.getLongitude()));
                myParams.put("lat", String.valueOf(myLocation.getLatitude()));
                myParams.put("provider",String.valueOf(myLocation.getProvider()));
                myParams.put("speed",String.valueOf(myLocation.getSpeed()));
                myParams.put("account",account);
                if(msg != null  &&  !msg.equals("")){
                    myParams.put("msg",msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            myClientService.CallForGiveLocation("", myParams);

        }

    }

    /**
     * Must run before givePositionsWithMessage, which calls through myClientService.
     */
    private void initClientService(){
        myClientService = new ClientService(myClientServiceListener);
        myClientService.scale = 0;
    }

    /**
     * Stores each update in the myLocation field, which getLocation only logs.
     */
    private final LocationListener myLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            myLocation = location;
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
