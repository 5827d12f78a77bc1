/*
 * Runs the app from its launcher intent under Robolectric and prints the screen it ends on. start
 * writes the login preferences before opening the launcher activity, so that activity reads them
 * on its first run. It then advances three looper seconds and polls until that activity starts
 * another one, which open builds and brings to resumed. print walks the resulting window's view
 * tree recursively and writes one line for each TextView it meets.
 */
package com.galdaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdaro.stub.NotesServer;
import com.galdaro.zjdsj.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): starts the server stand-in, launches the manifest's launcher
 * activity as Android does, lets the splash's 3 seconds (and a saved login) pass and prints the screen
 * that it opens.
 * -Daccount= and -Dpassword= start it with saved login details.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotesServer.start(app.getString(R.string.server_address));
        // Both keys are written even when the properties are absent, so a run without them saves
        // an empty account and password over any earlier values.
        app.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE).edit()
                .putString("account", System.getProperty("account", ""))
                .putString("password", System.getProperty("password", "")).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity logo = open(launch);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next;
        while ((next = shadowOf(logo).getNextStartedActivity()) == null) { // the saved login is still running
            // Each round sleeps 100 ms of real time for work outside the looper, then advances the
            // looper half a second so posted results arrive; the loop has no limit and keeps
            // waiting until an activity is started.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        Activity screen = open(next);
        System.out.println("screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        // The class is loaded by name from the intent's component, so this opens whichever
        // activity was started, and setup carries it through to resumed.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static void print(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // EditText and Button are TextViews too, so their text is printed; when a view's text
            // is empty its hint is printed instead, which may be null.
            System.out.println("  " + t.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : t.getHint()));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
