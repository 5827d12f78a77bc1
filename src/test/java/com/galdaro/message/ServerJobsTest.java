/*
 * Runs the app's server-facing jobs end to end against the HTTP server that NotesServer
 * implements: login, registration, page interception, photo upload, chat, message fetching and the
 * update check. Each test first sets up state (logIn, saveLogin, networkOff or seeded preferences)
 * and then starts an activity or job. It drains the queued background work with runTasks and
 * checks the next activity, toasts, dialogs, preferences, the chat table or notifications.
 * NotesServer keeps accounts, sessions and photos in static maps for the life of the JVM, so a
 * test that needs a photo on the server uploads it first.
 */
package com.galdaro.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.galdaro.AppTestBase;
import com.galdaro.util.AppJsInterface;
import com.galdaro.util.Base;
import com.galdaro.util.CheckNewestVersionAsyncTask;
import com.galdaro.util.CustomDialog;
import com.galdaro.util.FileUpload;
import com.galdaro.util.Http;
import com.galdaro.util.LiteSql;
import com.galdaro.zjdsj.Browser;
import com.galdaro.zjdsj.LoginActivity;
import com.galdaro.zjdsj.LogoActivity;
import com.galdaro.zjdsj.R;
import com.galdaro.zjdsj.ZhuCeActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class ServerJobsTest extends AppTestBase {
    /**
     * The upload page: NotesServer Base64-encodes the raw request body and stores it as the photo
     * of the account that owns the session cookie.
     */
    static final String UPLOAD = url("galdaro_hr.nsf/CBXsp_uploadImg.xsp");

    /** The photo that the server holds for the account, as CBXsp_getPhotos answers it. */
    String serverPhoto(String account) {
        // The suffix "$$0" asks for any photo newer than time 0, so once the account has uploaded
        // one the answer holds it; "zhangsan$$0" splits into "zhangsan" and "0".
        return Http.sendGet(url("galdaro_hr.nsf/CBXsp_getPhotos.xsp?account=" + account + "$$0"), app).get("content");
    }

    /**
     * Fails the test unless the chat table holds exactly one row, and returns that row as
     * "sender,receiver,msg,isRead", e.g. "zhangsan,lisi,你好,1".
     */
    String onlyChatRow() {
        SQLiteDatabase db = LiteSql.getDatabase(app);
        Cursor c = LiteSql.query(app, "select sender,receiver,msg,isRead from chat", db);
        assertEquals(1, c.getCount());
        c.moveToNext();
        String row = c.getString(0) + "," + c.getString(1) + "," + c.getString(2) + "," + c.getInt(3);
        db.close();
        return row;
    }

    @Test
    public void autoLoginLoadsTheUserAndStoresThePhotoUnderTheAccount() {
        // Puts a photo on the server for zhangsan, then blanks account and ou in the app, so only
        // the saved login can restore them when the splash runs.
        logIn("zhangsan", "123456");
        new FileUpload(app, UPLOAD, "zhangsan's photo".getBytes(), "me.jpg").execute();
        runTasks();
        app.setAccount("");
        app.setOu("");
        saveLogin("zhangsan", "123456");

        LogoActivity logo = Robolectric.setupActivity(LogoActivity.class);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(shadowOf(logo).getNextStartedActivity()); // the splash waits for the login, without holding the screen
        // Running the queued jobs lets the login finish; only after that, with one more second of
        // looper time, is Browser started.
        runTasks();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Browser.class.getName(), next(logo));
        assertEquals("张三", app.getUserName());
        // NotesServer answers 信息部 as zhangsan's department, and the app must have saved it in its
        // preferences.
        assertEquals("信息部", app.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE).getString("deptName", ""));
        // A photo time above zero shows that the uploaded photo was stored under zhangsan.
        assertTrue(Base.getPhotoTime(app, "zhangsan") > 0);
    }

    @Test
    public void autoLoginWithoutNetworkFallsBackToTheSavedDetails() {
        // With the network off the login can't reach the server, so the account, ou and user name
        // must come from the preferences seeded here.
        networkOff();
        saveLogin("zhangsan", "123456");
        app.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE).edit().putString("ou", "galdaro").putString("userName", "saved name").commit();

        LogoActivity logo = Robolectric.setupActivity(LogoActivity.class);
        runTasks();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Browser.class.getName(), next(logo));
        assertEquals("saved name", app.getUserName());
        assertEquals("zhangsan", app.getAccount());
    }

    LoginActivity logInOnScreen(String account, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.account)).setText(account);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        runTasks();
        return login;
    }

    @Test
    public void loginOpensBrowserAndSavesTheDetailsOrShowsTheServersReason() {
        // NotesServer answers a wrong password with its login page carrying the reason, and the
        // app must show that reason as the toast and stay on the login screen.
        LoginActivity wrong = logInOnScreen("zhangsan", "wrong");
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        LoginActivity login = logInOnScreen("zhangsan", "123456");
        assertEquals(Browser.class.getName(), next(login));
        // A good login saves the password and takes the ou from the server's answer.
        assertEquals("123456", app.getSharedPreferences("1q2w3errtd", Context.MODE_PRIVATE).getString("password", ""));
        assertEquals("galdaro", app.getOu());

        // Registers wangwu with the password "1&2+3%4", URL-encoded as 1%262%2B3%254. Logging in
        // with it then checks that the app encodes &, + and % when it posts the form.
        Http.sendPost(url("galdaro_mopcontroller.nsf/CBXsp_newRegisterMob_app.xsp"), "account=wangwu&password=1%262%2B3%254", app);
        assertEquals(Browser.class.getName(), next(logInOnScreen("wangwu", "1&2+3%4")));
    }

    @Test
    public void registrationOpensTheServersPageAndFollowsItsAnswer() throws Exception {
        // The expected registration URL carries the device model, the Android release and the
        // operator name that goes with this subscriber ID.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460011234567890");
        ZhuCeActivity zhuCe = Robolectric.setupActivity(ZhuCeActivity.class);
        WebView view = zhuCe.findViewById(R.id.wv_view);
        assertEquals(url("galdaro_mopcontroller.nsf/CBXsp_newRegisterMob_app.xsp?phoneModel=" + Build.MODEL
                + "(Android " + Build.VERSION.RELEASE + ")&operator=中国联通"), shadowOf(view).getLastLoadedUrl());

        // "cbAppJS" is the name the registration answer's script uses to call responseRegSys.
        ZhuCeActivity.JsToJavaError page = (ZhuCeActivity.JsToJavaError) shadowOf(view).getJavascriptInterface("cbAppJS");
        page.responseRegSys("ok");
        assertEquals(Browser.class.getName(), next(zhuCe));
        // Any answer other than "ok" sends the user back to LoginActivity with the failure toast.
        page.responseRegSys("帐号已存在");
        assertEquals(LoginActivity.class.getName(), next(zhuCe));
        assertEquals("注册失败", ShadowToast.getTextOfLatestToast());

        boolean[] confirmed = {false};
        // A page alert must appear as a CustomDialog and be confirmed at once, so the page's
        // script goes on; the dialog's button then only closes it.
        shadowOf(view).getWebChromeClient().onJsAlert(view, "", "帐号已存在", new JsResult(r -> confirmed[0] = true));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialog && dialog.isShowing() && confirmed[0]);
        find(dialog.getWindow().getDecorView(), Button.class).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void serverPagesAreFilledInServedAndCachedForWhenTheFetchFails() throws Exception {
        logIn("zhangsan", "123456");
        Browser browser = Robolectric.setupActivity(Browser.class);
        WebView view = browser.getWebview();
        // The address uses the app's host and ou placeholders; the intercepted answer must be HTML
        // with the user's name, department and number filled in.
        String page = "http://app.server_address/app.ou/galdaro_mopcontroller.nsf/myAccount.xsp";
        for (int i = 0; i < 2; i++) {
            WebResourceResponse res = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, page);
            assertEquals("text/html", res.getMimeType());
            assertTrue(new Scanner(res.getData(), "UTF-8").useDelimiter("\\A").next().contains("张三 · 信息部 (D01)"));
            // On the second pass the network is off, so the same page must come from the copy
            // cached on the first pass.
            networkOff();
        }
    }

    @Test
    public void photoUploadLogsInAgainWhenTheSessionHasEnded() throws Exception {
        logIn("zhangsan", "123456");
        // NotesServer knows no such session and answers the upload with its login page, so the
        // upload succeeds only if it logs in again and resends the photo.
        app.setCookies("DomAuthSessId=ended");
        // The time makes the photo unique, so the check against the server can't match an earlier
        // upload.
        byte[] photo = ("photo " + System.nanoTime()).getBytes();
        // a stream that has only part of the photo ready at first, as a network stream does
        FileUpload upload = new FileUpload(app, UPLOAD, new SequenceInputStream(new ByteArrayInputStream(photo, 0, 6),
                new ByteArrayInputStream(photo, 6, photo.length - 6)), "me.jpg");
        upload.execute();
        runTasks();
        assertTrue(upload.get());
        assertTrue(serverPhoto("zhangsan").contains(Base64.encodeToString(photo, Base64.NO_WRAP)));
        // A file path that does not exist and a page NotesServer has no file for (answered 404)
        // must both end with a false result.
        for (FileUpload failed : new FileUpload[]{new FileUpload(app, UPLOAD, "/no/such/photo.jpg"),
                new FileUpload(app, url("missing.xsp"), photo, "me.jpg")}) {
            failed.execute();
            runTasks();
            assertFalse(failed.get());
        }
    }

    @Test
    public void chatSendStoresTheMessageAsReadAndPostsIt() {
        logIn("zhangsan", "123456");
        // A sent message is stored as coming from the logged-in account and already read (isRead
        // 1).
        new AppJsInterface(app).sendMsg("lisi", "你好");
        runTasks();
        assertEquals("zhangsan,lisi,你好,1", onlyChatRow());
    }

    @Test
    public void mainScreenFetchesTheChatPartnersNewerPhotos() {
        logIn("lisi", "654321");
        new FileUpload(app, UPLOAD, "lisi's photo".getBytes(), "lisi.jpg").execute();
        runTasks();
        logIn("zhangsan", "123456");
        // The chat row with lisi is what leads Browser to ask the server for lisi's newer photo.
        chat("lisi", "zhangsan", 1L);
        Robolectric.setupActivity(Browser.class);
        runTasks();
        assertTrue(Base.getPhotoTime(app, "lisi") > 0);
    }

    @Test
    public void getMessageStoresAndNotifiesAndBindAccountIsRecorded() {
        logIn("lisi", "654321");
        // Posts a message to zhangsan as lisi. NotesServer answers with its id, an upper-case UUID
        // without dashes, hence 32 hex characters.
        String unid = new AppJsInterface(app).postData("http://app.server_address/app.ou/galdaro_message.nsf/CBXsp_sendMsg.xsp",
                "account=zhangsan&msg=hello");
        assertTrue(unid, unid.matches("[0-9A-F]{32}"));
        // The unknown id gets a 404 and must store and notify nothing, since onlyChatRow below
        // still finds exactly one row.
        Server.getMessage(app, "missing", true);
        Server.getMessage(app, unid, true);
        runTasks();
        assertEquals("lisi,zhangsan,hello,0", onlyChatRow());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("hello", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText());

        // Called on the test thread; NotesServer answers "yes", and so gives true, only for an
        // account it knows.
        assertTrue(new Server.AccountBind(app, "zhangsan", "app", "channel", "860000").doInBackground());
        assertFalse(new Server.AccountBind(app, "nobody", "app", "channel", "860000").doInBackground());
    }

    @Test
    public void updateCheckOffersANewerVersionAndDownloadsIt() throws Exception {
        logIn("zhangsan", "123456");
        Browser browser = Robolectric.setupActivity(Browser.class);
        AppJsInterface page = (AppJsInterface) shadowOf(browser.getWebview()).getJavascriptInterface("app");
        // The offer is made twice, declined first and then accepted, which starts the download.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            page.checkNewVersion();
            shadowOf(Looper.getMainLooper()).idle();
            runTasks();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The message compares the running 1.0 with the 1.1 in the server's version record.
            assertTrue(shadowOf(dialog).getMessage().toString().contains("当前版本：1.0 ,发现新版本：1.1"));
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("yes", ReflectionHelpers.getField(app, "checkeVersion"));
        Intent install = null;
        // The download runs on its own thread, so the test polls for the install intent every 100
        // ms for at most 10 s, idling the main looper each time.
        for (int i = 0; i < 100 && install == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(browser).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "朱记大数据.apk").length() > 0);

        // With webSite set to port 1 on the local host, the accepted download must fail, close its
        // progress dialog and show 下载失败.
        CheckNewestVersionAsyncTask unreachable = new CheckNewestVersionAsyncTask(browser, "1.0", 1);
        ReflectionHelpers.setField(unreachable, "webSite", "127.0.0.1:1");
        unreachable.execute();
        runTasks();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ReflectionHelpers.getField(unreachable, "m_progressDlg");
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());

        int shown = ShadowDialog.getShownDialogs().size();
        // With 1.1 as the current version no newer one is offered, so no dialog is added.
        new CheckNewestVersionAsyncTask(browser, "1.1", 2).execute();
        runTasks();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
