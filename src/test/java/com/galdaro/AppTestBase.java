/*
 * Base class for the app's Robolectric tests. Before each test it takes the application as AppVar,
 * starts NotesServer at the address in R.string.server_address, and routes every AsyncTask to a
 * paused executor, so background work waits until a test calls runTasks. The helpers log in
 * through Base the way the login task does, disconnect every network, save login details, insert
 * chat rows, build server URLs, name the next started activity and search a view tree by type.
 */
package com.galdaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.galdaro.stub.NotesServer;
import com.galdaro.util.AppVar;
import com.galdaro.util.Base;
import com.galdaro.util.LiteSql;
import com.galdaro.zjdsj.R;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the server stand-in and holds the app's AsyncTasks until runTasks(). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppVar app;
    protected final PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void startServer() throws Exception {
        app = (AppVar) RuntimeEnvironment.getApplication();
        NotesServer.start(app.getString(R.string.server_address));
        // With AsyncTasks held on this executor, a test decides exactly when background work runs
        // relative to its assertions.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    /** Runs the queued background tasks, then what they posted to the main thread. */
    protected void runTasks() {
        tasks.runAll();
        // Results that onPostExecute posts land on the main looper, so the looper is idled only
        // after the executor has drained.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in as the login screen does. */
    protected void logIn(String account, String password) {
        // Fails the test unless login returns the empty success string, then repeats the rest of
        // UserLoginTask.doInBackground except saving the preferences.
        assertEquals("", Base.login(app, account, password));
        app.setAccount(account);
        app.setPassword(password);
        Base.getUserMsg(app);
    }

    /** Leaves the phone with no connected network. */
    protected void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Marks both mobile and Wi-Fi as disconnected, so no connected network remains.
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, false, NetworkInfo.State.DISCONNECTED));
        }
    }

    protected void saveLogin(String account, String password) {
        app.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE).edit()
                .putString("account", account).putString("password", password).commit();
    }

    /** Stores an unread chat message as the chat table holds it. */
    protected void chat(String sender, String receiver, long time) {
        Map<String, Object> row = new HashMap<>();
        row.put("sender", sender);
        row.put("receiver", receiver);
        row.put("msg", "msg" + time);
        // isRead 0 marks the message unread; the text comes from the time, so time 1000 gives
        // "msg1000".
        row.put("isRead", 0);
        row.put("time", time);
        LiteSql.insert(app, row, "chat");
    }

    protected static String url(String path) {
        return "http://" + RuntimeEnvironment.getApplication().getString(R.string.server_address) + "/galdaro/" + path;
    }

    protected static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first: returns the root if it is of the type, otherwise the first match
        // found among the children in order, or null if there is none.
        if (type.isInstance(root)) {
            return (T) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
