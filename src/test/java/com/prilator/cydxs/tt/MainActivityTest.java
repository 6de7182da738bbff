/*
 * Runs MainActivity under Robolectric against a faked device GL ES version, then reaches its
 * private engine by reflection to check the engine config, the page it loads, the bridge replies,
 * the network dialog and how pause, resume and Back reach the engine. Bridge checks play the
 * game's side with callFromGame and read the newest entry the activity left in sentToGame. Every
 * test builds its own activity through start, so each gets a fresh engine stub.
 */
package com.prilator.cydxs.tt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The GL ES check runs inside setup, since the test without GL ES 2 sees its toast right
     * after, so the version must be set on the shadowed ActivityManager before building. The value
     * keeps the major version in the upper 16 bits: 0x20000 is 2.0 and 0x10000 is 1.0, which the
     * stub compares against 0x20000.
     */
    private ActivityController<MainActivity> start(int glEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setDeviceConfigurationInfo(info);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Reads the private field by the name player, so this string must match MainActivity's field
     * name.
     */
    private static EgretNativeAndroid player(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "player");
    }

    /**
     * Only the newest entry is compared, so this must follow the bridge call it checks; on an
     * empty list the index is -1 and get throws IndexOutOfBoundsException.
     */
    private static void assertLastSent(EgretNativeAndroid player, String name, String message) {
        assertArrayEquals(new String[] {name, message}, player.sentToGame.get(player.sentToGame.size() - 1));
    }

    @Test
    public void startsTheGameOnGlEs2Device() {
        // 0x20000 passes the stub's check of at least 0x20000, so the activity goes on to
        // initialize the engine.
        MainActivity activity = start(0x20000).get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        EgretNativeAndroid player = player(activity);
        assertFalse(player.config.showFPS);
        assertEquals(30, player.config.fpsLogTime);
        assertTrue(player.config.disableNativeRender);
        assertFalse(player.config.clearCache);
        assertEquals(0, player.config.loadingTimeout);
        // preloadPath must be the files directory with a trailing slash.
        assertEquals(activity.getFilesDir() + "/", player.config.preloadPath);
        assertEquals("https://203.0.113.10/index.html", player.url);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content frame must be the engine's root layout, which exists only after
        // initialize has run.
        assertSame(player.getRootFrameLayout(), content.getChildAt(0));
    }

    @Test
    public void keepsLoadingScreenWithoutGlEs2() {
        // 0x10000 is below 0x20000, so the check fails and the game is never started.
        MainActivity activity = start(0x10000).get();
        TextView loadingText = activity.findViewById(R.id.loadingText);
        // The loading text still shows the checkUpdate string because nothing replaced the loading
        // layout.
        assertEquals(activity.getString(R.string.checkUpdate), loadingText.getText().toString());
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersTheGameOverTheBridge() {
        EgretNativeAndroid player = player(start(0x20000).get());
        // Each call answers under a different name from the one that came in, so the reply name is
        // checked as well as the message.
        player.callFromGame("sendPreVDInit", "");
        assertLastSent(player, "revPreVDInit", "");
        player.callFromGame("sendToNativeForVideo", "");
        assertLastSent(player, "sendToJSForVideo", "ok");
        player.callFromGame("reqAppVersion", "");
        assertLastSent(player, "appVersionResp", "1.3.2");
        player.callFromGame("sdk", "");
        // The id must be 15 digits starting with 35, and a second call must return the same value
        // that was sent.
        assertTrue(MainActivity.getDeviceUuid().matches("35\\d{13}"));
        assertLastSent(player, "sdk_ok", MainActivity.getDeviceUuid());
    }

    @Test
    public void networkErrorDialogTellsTheGameOnConfirm() {
        EgretNativeAndroid player = player(start(0x20000).get());
        // This call sends nothing at once; it only shows the dialog.
        player.callFromGame("NetworkErrorSend", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("网络异常", shadowOf(dialog).getTitle().toString());
        assertEquals("请确认连接网络后重试", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The reply is only sent once the positive button is clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog delivers button clicks as a message on the main looper, so the looper must
        // be idled before the reply is in sentToGame.
        shadowOf(Looper.getMainLooper()).idle();
        assertLastSent(player, "NetworkErrorRec", "");
    }

    @Test
    public void pausesResumesAndExitsTheGame() {
        ActivityController<MainActivity> controller = start(0x20000);
        EgretNativeAndroid player = player(controller.get());
        // onPause and onResume of the activity must reach the engine, which the stub records in
        // paused.
        controller.pause();
        assertTrue(player.paused);
        controller.resume();
        assertFalse(player.paused);
        // The key goes straight to onKeyDown, not through dispatch, and the activity must then be
        // finishing.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
    }
}
