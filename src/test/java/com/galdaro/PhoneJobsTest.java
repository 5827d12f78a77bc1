/*
 * Drives Browser and the app's helpers under Robolectric to check phone-side behaviour: which
 * bundled page each tab loads and how the tab labels are coloured, back-key handling, page alerts
 * and confirms, the network watch and its fastest-address choice, the camera-to-crop photo flow,
 * chat listing, the values and location the page bridge returns, logout, push notifications and
 * phone-state helpers. Each test builds its own activity through the helpers below and reads
 * private fields with ReflectionHelpers where no getter exists.
 */
package com.galdaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.MessageReceiver;
import com.galdaro.util.AppJsInterface;
import com.galdaro.util.Base;
import com.galdaro.util.CheckBestNetwork;
import com.galdaro.util.LiteSql;
import com.galdaro.zjdsj.Browser;
import com.galdaro.zjdsj.LoginActivity;
import com.galdaro.zjdsj.LogoActivity;
import com.galdaro.zjdsj.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class PhoneJobsTest extends AppTestBase {
    /**
     * BLUE marks the selected tab's label and GREY the others; tabColours reads these colours from
     * the four labels.
     */
    static final int BLUE = Color.rgb(56, 172, 255), GREY = Color.rgb(190, 190, 190);

    Browser browser(String data) {
        // Sets an account before building, and passes data as the "data" extra, which picks the
        // starting page: null gives companyNews.html and "0" gives myAccount.html.
        app.setAccount("zhangsan");
        // setup carries the activity through create, start and resume, so its first page load has
        // already happened when this returns.
        return Robolectric.buildActivity(Browser.class, new Intent().putExtra("data", data)).setup().get();
    }

    String loaded(Browser browser) {
        // Gives the WebView's most recent loadUrl argument, which can be a javascript: call as
        // well as a page address, as the photo test relies on.
        return shadowOf(browser.getWebview()).getLastLoadedUrl();
    }

    int[] tabColours(Browser b) {
        // Labels are read in the order text2 to text5, so index 2 is text4, the label that tab4
        // turns blue below.
        int[] ids = {R.id.text2, R.id.text3, R.id.text4, R.id.text5};
        int[] colours = new int[4];
        for (int i = 0; i < 4; i++) {
            colours[i] = ((TextView) b.findViewById(ids[i])).getCurrentTextColor();
        }
        return colours;
    }

    @Test
    public void tabsOpenTheirPageAndMarkOnlyTheirTab() {
        // With no data extra Browser opens companyNews.html; with "0" it opens myAccount.html and
        // colours only the first label blue.
        assertEquals("file:///android_asset/companyNews.html", loaded(browser(null)));
        Browser b = browser("0");
        assertEquals("file:///android_asset/myAccount.html", loaded(b));
        assertEquals(BLUE, tabColours(b)[0]);
        b.findViewById(R.id.tab4).performClick();
        assertEquals("file:///android_asset/enterpriseCulture.html", loaded(b));
        // Clicking tab4 must load enterpriseCulture.html and leave exactly one label blue, text4
        // at index 2.
        assertTrue(Arrays.equals(new int[]{GREY, GREY, BLUE, GREY}, tabColours(b)));
    }

    @Test
    public void backGoesBackInAPageAndTwicePressedOnATabLeaves() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // Registers a home-screen activity, so leaving through the home intent resolves to a
        // component the test can name at the end.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new android.content.pm.ActivityInfo();
        launcher.activityInfo.packageName = "com.example.home";
        launcher.activityInfo.name = "com.example.home.Home";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
        Browser b = browser("1");
        WebView view = b.getWebview();
        // A key other than BACK is not consumed, so onKeyDown returns false.
        assertFalse(b.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        // With canGoBack true and a server page loaded, BACK must step back inside the WebView
        // exactly once rather than leave.
        shadowOf(view).setCanGoBack(true);
        view.loadUrl("http://app.server_address/app.ou/galdaro_mopcontroller.nsf/news.xsp");
        b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        view.loadUrl("file:///android_asset/companyNews.html");
        // Moves the looper clock three seconds ahead, so the first BACK below counts as a fresh
        // press.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // On a bundled page the first BACK only shows the "press again" toast and starts nothing;
        // the second BACK starts the home activity registered above.
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(b).getNextStartedActivity());
        b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("com.example.home.Home", shadowOf(b).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageAlertAndConfirmOpenDialogsThatAnswerThePage() {
        WebView view = browser("1").getWebview();
        boolean[] shown = {false};
        // The lambda records when the page's result is answered; for an alert it must already be
        // answered right after onJsAlert, while the dialog is still showing.
        shadowOf(view).getWebChromeClient().onJsAlert(view, "", "提示", new JsResult(r -> shown[0] = true));
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(shown[0] && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Each round uses a fresh JsResult: the positive button must confirm the page's result,
        // and the neutral button must cancel it.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            boolean[] confirmed = {false};
            JsResult result = new JsResult(r -> confirmed[0] = true);
            shadowOf(view).getWebChromeClient().onJsConfirm(view, "", "确定吗", result);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            // The dialog's button handling reaches the looper, so the looper is idled before the
            // result is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, confirmed[0]);
            assertEquals(button == AlertDialog.BUTTON_NEUTRAL, shadowOf(result).wasCancelled());
        }
    }

    @Test
    public void networkWatchTellsOfALostNetworkAndStoresTheFastestAddress() throws Exception {
        // Built without browser(), so no account or data extra is set; only the network watch
        // matters here.
        ActivityController<Browser> browser = Robolectric.buildActivity(Browser.class).setup();
        // Fifteen looper seconds let Browser's repeating runnable start the address check; the
        // one-second real sleep gives work outside the looper time to finish, and two more looper
        // seconds deliver what it posted.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // bestURL is private with no getter, so it is read by reflection; any of the three listed
        // forms of the NotesServer address is accepted.
        assertTrue(Arrays.asList("127.0.0.1:18080", "localhost:18080", "127.0.0.1:18080/")
                .contains((String) ReflectionHelpers.getField(app, "bestURL")));

        networkOff();
        // With both networks down, this broadcast must reach the receiver that Browser registered
        // and show the network error toast.
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("网络连接错误", ShadowToast.getTextOfLatestToast());

        // Destroying Browser must unregister that receiver and remove its runnable from the
        // handler, so no check runs after the screen is gone.
        browser.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")).isEmpty());
        Handler handler = ReflectionHelpers.getField(browser.get(), "handler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(browser.get(), "runnable")));

        // Wraps the application so that only the list of candidate addresses changes; with no
        // reachable candidate, getBesturl must reset bestURL to "", replacing the address stored
        // above.
        new CheckBestNetwork().getBesturl(new ContextWrapper(app) {
            public Resources getResources() { // only an address that refuses the connection
                return new Resources(app.getAssets(), null, null) {
                    public String[] getStringArray(int id) {
                        return new String[]{"http://127.0.0.1:1"};
                    }
                };
            }
        });
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("", ReflectionHelpers.getField(app, "bestURL"));
    }

    @Test
    public void photoGoesFromCameraToCropToPageTableAndServer() throws Exception {
        // Logs in as zhangsan, the account the photo is read and timed under below.
        logIn("zhangsan", "123456");
        Browser b = browser("0");
        // Only call returns something: a Bundle whose EXTRA_STREAM is a file Uri for the path
        // passed as arg. The other methods return null or 0.
        ContentProvider media = new ContentProvider() {
            // the phone's media store, which scans a file that the camera is to write to
            public Bundle call(String method, String arg, Bundle extras) {
                Bundle out = new Bundle();
                out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
                return out;
            }

            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        };
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        media.attachInfo(app, info);
        // Registered under MediaStore.AUTHORITY, this provider answers every media-store request
        // made through the content resolver during this test.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        Object photo = shadowOf(b.getWebview()).getJavascriptInterface("photo");
        // Round 0 starts the camera through takePhoto on the "photo" interface and round 1 through
        // takePicture on "app"; both rounds must go through the same camera, crop, page and
        // storage steps.
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                ReflectionHelpers.callInstanceMethod(photo, "takePhoto");
            } else {
                ((AppJsInterface) shadowOf(b.getWebview()).getJavascriptInterface("app")).takePicture();
            }
            // The camera intent carries its output Uri in EXTRA_OUTPUT; the test writes the image
            // bytes there itself, creating parent folders first, to play the camera's part.
            Intent camera = shadowOf(b).getNextStartedActivityForResult().intent;
            Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            byte[] image = ("image " + i).getBytes();
            new File(uri.getPath()).getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(uri.getPath())) {
                out.write(image);
            }
            // RESULT_OK from the camera must start a crop on the same Uri, and RESULT_OK from the
            // crop must hand the file on to the page.
            shadowOf(b).receiveResult(camera, Browser.RESULT_OK, null);
            Intent crop = shadowOf(b).getNextStartedActivityForResult().intent;
            assertEquals(uri, crop.getData());
            shadowOf(b).receiveResult(crop, Browser.RESULT_OK, null);
            // Round 0 writes the bytes of "image 0"; their Base64 without line breaks must appear
            // both in the showNewPhoto call loaded into the WebView and in the data URL that
            // getPhoto returns for zhangsan.
            String base64 = Base64.encodeToString(image, Base64.NO_WRAP);
            assertTrue(loaded(b).endsWith("showNewPhoto('data:image/jpg;base64," + base64 + "')"));
            assertEquals("data:image/jpg;base64," + base64, new AppJsInterface(app).getPhoto("zhangsan"));
            // Runs the queued background tasks before checking that a photo time above zero is now
            // recorded for zhangsan.
            runTasks();
            assertTrue(Base.getPhotoTime(app, "zhangsan") > 0);
        }
        // A cancelled camera result must give the photo error toast.
        ReflectionHelpers.callInstanceMethod(photo, "takePhoto");
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Browser.RESULT_CANCELED, null);
        assertEquals("拍照出现错误!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatListShowsPhotosAndTimesThenMarksRead() throws Exception {
        // Four unread rows: three between zhangsan and lisi, sent now, one day ago and five days
        // ago in both directions, and one from lisi to wangwu that must stay out of their
        // conversation.
        long now = new Date().getTime();
        chat("lisi", "zhangsan", now);
        chat("zhangsan", "lisi", now - 86400000L);
        chat("lisi", "zhangsan", now - 5 * 86400000L);
        chat("lisi", "wangwu", now);
        // Gives lisi a stored photo, so lisi's messages carry it while zhangsan's fall back to the
        // default image.
        Map<String, Object> photo = new HashMap<>();
        photo.put("account", "lisi");
        photo.put("photo", "UEhPVE8=");
        photo.put("time", 1);
        LiteSql.insert(app, photo, "photo");
        AppJsInterface page = new AppJsInterface(app);

        // Passing false lists all three zhangsan–lisi rows from both directions, newest first.
        JSONArray list = new JSONObject(page.queryChat("zhangsan", "lisi", false)).getJSONArray("list");
        assertEquals(3, list.length());
        // Times read HH:mm:ss for now, "昨天" for one day earlier (86400000 ms back) and yyyy-MM-dd
        // for five days earlier.
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(now), list.getJSONObject(0).getString("time"));
        // A sender with a photo row gets it as a jpg data URL; zhangsan has none and gets the
        // bundled default.jpg.
        assertEquals("data:image/jpg;base64,UEhPVE8=", list.getJSONObject(0).getString("photo"));
        assertEquals("昨天", list.getJSONObject(1).getString("time"));
        assertEquals("file:///android_asset/combestres/images/default.jpg", list.getJSONObject(1).getString("photo"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now - 5 * 86400000L), list.getJSONObject(2).getString("time"));
        // Passing true returns none for zhangsan and lisi after the first call, while the
        // untouched lisi–wangwu row still returns one, so listing the conversation marked its rows
        // read.
        assertEquals(0, new JSONObject(page.queryChat("zhangsan", "lisi", true)).getJSONArray("list").length());
        assertEquals(1, new JSONObject(page.queryChat("lisi", "wangwu", true)).getJSONArray("list").length());
    }

    @Test
    public void pageCallsGiveTheUserPageValuesAndLocation() {
        logIn("zhangsan", "123456");
        AppJsInterface page = new AppJsInterface(app);
        // After logIn, the bridge's getters return the details that Base.getUserMsg loaded for
        // zhangsan, joined here with commas.
        assertEquals("张三,galdaro,D01,信息部,zhangsan", page.getUserName() + "," + page.getOu() + ","
                + page.getDeptNum() + "," + page.getDeptName() + "," + page.getAccount());
        page.put("k", "v");
        assertEquals("v", page.get("k"));
        // put and get keep values for the page, and an unknown key gives "" rather than null.
        assertEquals("", page.get("unknown"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, getLocation reports that GPS and network must be on; with GPS
        // on but no ACCESS_FINE_LOCATION it reports the permission error; with the permission and
        // a last GPS fix it returns the latitude and longitude as strings, here 31.5 and 121.25.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("{'error':'请打开GPS以及网络!'}", page.getLocation());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("{'error':'请打开应用访问地理位置的权限!'}", page.getLocation());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5);
        location.setLongitude(121.25);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        assertEquals("{'latitude':'31.5','longitude':'121.25'}", page.getLocation());
    }

    @Test
    public void logoutClearsTheDetailsAndTheNextStartGoesToLogin() {
        // Saves login details first, so the checks show logout cleared them: the saved account
        // becomes "" and a fresh LogoActivity, after three looper seconds, starts LoginActivity.
        saveLogin("zhangsan", "123456");
        Browser b = browser("3");
        ((AppJsInterface) shadowOf(b.getWebview()).getJavascriptInterface("app")).logout();
        assertEquals(LoginActivity.class.getName(), next(b));
        assertEquals("", app.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE).getString("account", null));
        LogoActivity logo = Robolectric.setupActivity(LogoActivity.class);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(LoginActivity.class.getName(), next(logo));
    }

    @Test
    public void pushMessagePostsANotificationThatOpensBrowser() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two broadcasts yield a single notification whose text is the second broadcast's title,
        // so the "removed" type posts nothing.
        app.sendBroadcast(new Intent(MessageReceiver.ACTION).setPackage(app.getPackageName()).putExtra("type", "removed"));
        app.sendBroadcast(new Intent(MessageReceiver.ACTION).setPackage(app.getPackageName()).putExtra("title", "新消息"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title is the app's fixed name, the text is the pushed title, and tapping the
        // notification opens Browser.
        assertEquals("朱记大数据", shadowOf(n).getContentTitle());
        assertEquals("新消息", shadowOf(n).getContentText());
        assertEquals(Browser.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void phoneHelpersAnswerFromThePhonesState() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A subscriber ID beginning 46000 must yield the operator name the test expects;
        // getProvidersName maps 46001 and 46003 to their names and gives "" for an unknown code or
        // for null.
        shadowOf(tm).setSubscriberId("460001234567890");
        assertEquals("中国移动", Base.getInfo(app).get("operator"));
        // phoneModel is Build.MODEL followed by the Android release in parentheses.
        assertEquals(Build.MODEL + "(Android " + Build.VERSION.RELEASE + ")", Base.getInfo(app).get("phoneModel"));
        assertEquals("中国联通,中国电信,,", Base.getProvidersName("46001") + "," + Base.getProvidersName("46003") + ","
                + Base.getProvidersName("31026") + "," + Base.getProvidersName(null));
        // getIMEI returns the device ID once READ_PHONE_STATE is granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(tm).setDeviceId("860000000000001");
        assertEquals("860000000000001", Base.getIMEI(app));
        // getMetaValue gives "" both for a missing appKey and for a null context.
        assertEquals("", Base.getMetaValue(app, "appKey"));
        assertEquals("", Base.getMetaValue(null, "appKey"));

        // isScreenLocked follows the keyguard's restricted input mode.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertTrue(Base.isScreenLocked(app));
        // isRunningFront is false while another package's activity is on top of the task, and must
        // become true once topActivity is set to this app's package.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName("com.example.other", "Other");
        shadowOf(am).setTasks(Arrays.asList(task));
        assertFalse(Base.isRunningFront(app));
        task.topActivity = new ComponentName(app.getPackageName(), "Browser");
        assertTrue(Base.isRunningFront(app));
    }
}
