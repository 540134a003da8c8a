/*
 * Drives the app from its launcher entry through its screens inside Robolectric with native
 * graphics, so real pixels are drawn. Each screen is passed to save, which writes a PNG and
 * appends the screen's visible texts to one shared buffer; the buffer becomes texts.txt only after
 * the last screen, so a failure mid-run leaves no text file. The order matters: the login is typed
 * before the first capture, and the main looper is idled after each click so posted work has run
 * before the next capture. The payment screen is reached only when start.amount is set, by calling
 * the page's JavaScript bridge directly.
 */
package com.obletor.app.courier.kuriersystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obletor.app.courier.kuriersystem.src.MyJavaScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app as Android does, only when asked (the class name keeps it out of the normal run):
 * mvn -q test -Dtest=Start -Dstart.login=jan [-Dstart.amount=1250]
 * It types the login and writes a screenshot and the visible texts of each screen to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Relative to the process working directory; mkdirs in start creates it if it is missing.
     */
    private final File out = new File("target/start");
    /**
     * Shared by save and collect across every screen, and written to disk only once at the end of
     * start.
     */
    private final StringBuilder texts = new StringBuilder();

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent carries an explicit component, which launch needs in order to load
        // the activity class.
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        ((EditText) activity.findViewById(R.id.login)).setText(System.getProperty("start.login", "kurier"));
        save(activity, "login");
        // The click only queues work; the idle that follows runs it so that the portal state is
        // captured.
        activity.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        save(activity, "portal");

        String amount = System.getProperty("start.amount");
        if (amount != null) {
            // The bridge object is fetched under the name "activity", the name the page's scripts
            // use, and it is invoked as the page would invoke it.
            WebView webView = activity.findViewById(R.id.webview);
            ((MyJavaScriptInterface) shadowOf(webView).getJavascriptInterface("activity")).payWithCreaditCard(amount, "", "");
            shadowOf(Looper.getMainLooper()).idle();
            // The permission request the login made comes first; the app's own screen follows.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Intents without a component are skipped until the first explicit one is found,
            // because launch cannot resolve an implicit intent; the loop stops with null once the
            // queue is empty.
            while (next != null && next.getComponent() == null) {
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) {
                texts.append("payWithCreditCard started no screen\n");
            } else {
                save(launch(next), "payment");
            }
        }
        // A missing payment screen is still recorded here as a line of text rather than failing
        // the run.
        Files.write(new File(out, "texts.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(texts);
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        // Needs an explicit component: a null component throws NullPointerException here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, resume and makes the window visible, so the views are laid out
        // before save measures them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it depends on setup having measured
        // the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // Writes a header such as "== portal (SomeActivity)" before that screen's texts.
        texts.append("== ").append(name).append(" (").append(activity.getClass().getSimpleName()).append(")\n");
        collect(root);
    }

    private void collect(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // WebView is a ViewGroup, so it must be tested before the ViewGroup branch; it is recorded
        // by its last loaded URL instead of its children.
        if (view instanceof WebView) {
            texts.append("WebView: ").append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText and Button are TextViews too. Empty text with a hint prints as "[hint]",
            // and empty text with no hint prints nothing.
            if (text.getText().length() > 0 || text.getHint() != null) {
                texts.append(text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]").append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
