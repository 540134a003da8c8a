/*
 * Robolectric tests of the login screen, each built through Portal. A typed login loads the portal
 * page in the WebView, registers an account and turns its sync on. The page's bridge can then
 * start a payment, close the screen or log out, which hides the page and turns sync off again.
 */
package com.obletor.app.courier.kuriersystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;

import com.obletor.app.courier.kuriersystem.payment.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The account a login is expected to create: the trimmed login under the app's account type.
     */
    private static final Account JAN = new Account("jan", "com.obletor.app.courier.kuriersystem");

    @Test
    public void loginShowsThePortalAndSwitchesSyncOn() {
        // Spaces around the login are dropped, so " jan " yields the same URL and account as
        // "jan".
        Portal portal = new Portal().login(" jan ");

        assertEquals("https://acme.courier-portal.example/courier/acme/view/?id=jan",
                shadowOf(portal.webView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, portal.webView().getVisibility());
        assertEquals(JAN, AccountManager.get(portal.activity).getAccountsByType(JAN.type)[0]);
        assertTrue(ContentResolver.getSyncAutomatically(JAN, SyncStubProvider.AUTHORITY));
        // Besides automatic sync, exactly one periodic sync must be scheduled.
        assertEquals(1, ContentResolver.getPeriodicSyncs(JAN, SyncStubProvider.AUTHORITY).size());
    }

    @Test
    public void emptyLoginIsRefused() {
        // A login of only spaces is empty once trimmed, so nothing loads and no account is made.
        Portal portal = new Portal().login("  ");

        assertEquals("Podaj login", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(portal.webView()).getLastLoadedUrl());
        assertEquals(0, AccountManager.get(portal.activity).getAccountsByType(JAN.type).length);
    }

    @Test
    public void payWithCreditCardStartsThePaymentScreenForTheInvoice() {
        Portal portal = new Portal().login("jan");

        // Called directly, as the page would call window.activity; amount and description must
        // reach the payment intent as extras.
        portal.bridge().payWithCreaditCard("1250", "FV/1/2026", "7");

        Intent payment = shadowOf(portal.activity).getNextStartedActivity();
        // Skips started intents without a component, such as implicit ones, until the explicit
        // start of the payment screen.
        while (payment.getComponent() == null) {
            payment = shadowOf(portal.activity).getNextStartedActivity();
        }
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals("1250", payment.getStringExtra("amount"));
        assertEquals("FV/1/2026", payment.getStringExtra("apiPayDescription"));
    }

    @Test
    public void finishFromThePageClosesTheScreen() {
        Portal portal = new Portal().login("jan");

        portal.bridge().finish();

        // isFinishing shows finish() was called without running the destroy cycle.
        assertTrue(portal.activity.isFinishing());
    }

    @Test
    public void logoutShowsTheLoginAndStopsTheSync() {
        Portal portal = new Portal().login("jan");

        portal.bridge().logout();

        // Logout swaps the views back: login field visible, WebView gone.
        assertEquals(View.VISIBLE, portal.activity.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, portal.webView().getVisibility());
        // Both automatic and periodic sync must be cleared for the account.
        assertFalse(ContentResolver.getSyncAutomatically(JAN, SyncStubProvider.AUTHORITY));
        assertTrue(ContentResolver.getPeriodicSyncs(JAN, SyncStubProvider.AUTHORITY).isEmpty());
    }
}
