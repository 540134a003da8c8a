/*
 * Bound service that builds one Authenticator in onCreate and returns its binder from every
 * onBind, which relies on onCreate having run.
 */
package com.obletor.app.courier.kuriersystem;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private Authenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
