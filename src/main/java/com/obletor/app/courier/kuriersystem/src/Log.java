/*
 * Forwards debug messages to android.util.Log, passing a null message as the text "null".
 */
package com.obletor.app.courier.kuriersystem.src;

public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
