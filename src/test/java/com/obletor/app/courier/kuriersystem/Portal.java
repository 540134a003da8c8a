package com.obletor.app.courier.kuriersystem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.obletor.app.courier.kuriersystem.src.MyJavaScriptInterface;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** LoginActivity as the courier sees it: typed login, the portal and its bridge. */
class Portal {
    final ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
    final LoginActivity activity = controller.get();

    Portal login(String login) {
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        activity.findViewById(R.id.login_button).performClick();
        return this;
    }

    WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    /** The object the page reaches as window.activity. */
    MyJavaScriptInterface bridge() {
        return (MyJavaScriptInterface) shadowOf(webView()).getJavascriptInterface("activity");
    }

    /** Waits for the page actions queued so far, then runs what they posted to the UI. */
    String lastJs() throws Exception {
        activity.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Waits for the page actions queued so far, then runs what they posted one by one: each script the page got. */
    List<String> answers() throws Exception {
        activity.worker.submit(() -> { }).get(20, TimeUnit.SECONDS);
        List<String> scripts = new ArrayList<>();
        String last = shadowOf(webView()).getLastLoadedUrl();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String url = shadowOf(webView()).getLastLoadedUrl();
            if (url != last) { // each load passes a new string
                scripts.add(url);
                last = url;
            }
        }
        return scripts;
    }
}
