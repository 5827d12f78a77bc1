/*
 * Checks the app's first run: the launcher activity opens LoginActivity after its delay.
 * LoginActivity then refuses a login that has only the account filled in, showing a toast and
 * queuing no background work. Its register button opens ZhuCeActivity.
 */
package com.galdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;

import com.galdaro.zjdsj.LoginActivity;
import com.galdaro.zjdsj.R;
import com.galdaro.zjdsj.ZhuCeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {
    @Test
    public void firstStartOpensLoginWhichRefusesAnEmptyField() throws Exception {
        Activity logo = Start.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // Advances the main looper's clock by three seconds, so work posted with a delay inside
        // that span runs before the next started activity is read.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), next(logo));

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.account)).setText("zhangsan");
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入帐号和密码", ShadowToast.getTextOfLatestToast());
        // The refused attempt must leave no queued job, so no login request is sent.
        assertFalse(tasks.hasQueuedTasks());
        login.findViewById(R.id.register).performClick();
        assertEquals(ZhuCeActivity.class.getName(), next(login));
    }
}
