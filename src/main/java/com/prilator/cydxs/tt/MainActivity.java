/*
 * Launches a web-based game in an embedded native player and bridges it to Android. onCreate asks
 * for storage access, shows a placeholder loading layout, then builds the player, sets its config,
 * registers named callbacks and initializes it with the game address. Once that succeeds, the
 * player's own view replaces the placeholder. Each bridge callback answers a message from the
 * game's script side by calling a named interface back on the player, so the game drives the
 * exchange and the activity only replies. Lifecycle events are passed on to the player.
 */
package com.prilator.cydxs.tt;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

public class MainActivity extends Activity {

    private EgretNativeAndroid player;
    private TextView loadingText;
    private String pendingText;
    private int retryCount = 0;
    /**
     * Returned to the game by the reqAppVersion callback, which falls back to the same literal if
     * this is ever emptied.
     */
    private String appVersion = "1.3.2";
    private String preloadPath;

    private String gameUrl = "https://203.0.113.10/index.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission request is asynchronous, so startup carries on without waiting for the
        // user's answer.
        requestStoragePermission();
        initDefaults();
        setContentView(R.layout.activity_main);
        this.loadingText = this.findViewById(R.id.loadingText);
        this.loadingText.setText(R.string.checkUpdate);
        // The trailing slash is kept so the player gets a directory path it can append file names
        // to.
        preloadPath = this.getApplicationContext().getFilesDir() + "/";
        initPlayer();
    }

    private void initPlayer() {
        this.player = new EgretNativeAndroid(this);

        // Without a supported GL ES version nothing is configured or initialized and only a toast
        // is shown, leaving the placeholder layout on screen.
        if (this.player.checkGlEsVersion()) {
            this.player.config.showFPS = false;
            this.player.config.fpsLogTime = 30;
            this.player.config.disableNativeRender = true;
            this.player.config.clearCache = false;
            this.player.config.loadingTimeout = 0;

            // Callbacks and config are set before initialize so they are in place when the game
            // page starts running.
            registerExternalInterfaces();
            registerSdkInterface();

            this.player.config.preloadPath = this.preloadPath;
            Log.d("MainActivity", "preloadPath  " + this.preloadPath);

            Log.d("MainActivity", "gameUrl  " + this.gameUrl);
            if (this.player.initialize(this.gameUrl)) {
                // Replaces the activity_main layout, so loadingText is no longer on screen after
                // this point.
                setContentView(this.player.getRootFrameLayout());
            } else {
                Toast.makeText(MainActivity.this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(MainActivity.this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.player != null) {
            this.player.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    Handler messageHandler = new Handler() {
        // Message 0 moves pendingText onto the loading label and clears it, so each stored text is
        // shown only once.
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                MainActivity.this.loadingText.setText(MainActivity.this.pendingText);
                MainActivity.this.pendingText = null;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (this.player != null) {
            this.player.resume();
        }
    }

    /**
     * Builds a 15-character string: a fixed two-digit prefix followed by one digit per Build
     * field, each digit being that field's length mod 10. For example, a MODEL of length 12 adds
     * '2' and one of length 7 adds '7'. It is derived only from these lengths, so it stays the
     * same across calls on one device.
     */
    public static String getDeviceUuid() {

        StringBuffer record = new StringBuffer(32);

        record.append("35");

        record.append(Build.BOARD.length() % 10);

        record.append(Build.BRAND.length() % 10);

        record.append(Build.CPU_ABI.length() % 10);

        record.append(Build.DEVICE.length() % 10);

        record.append(Build.DISPLAY.length() % 10);

        record.append(Build.HOST.length() % 10);

        record.append(Build.ID.length() % 10);

        record.append(Build.MANUFACTURER.length() % 10);

        record.append(Build.MODEL.length() % 10);

        record.append(Build.PRODUCT.length() % 10);

        record.append(Build.TAGS.length() % 10);

        record.append(Build.TYPE.length() % 10);

        record.append(Build.USER.length() % 10);

        return record.toString();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //如果是返回键,退出程序
            this.player.exitGame();
        }
        // The back key is still passed to super after exitGame, so the default back handling also
        // runs.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void registerExternalInterfaces() {
        // Each callback ignores the incoming message and only sends a fixed reply on the paired
        // interface name.
        this.player.setExternalInterface("sendPreVDInit", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                MainActivity.this.player.callExternalInterface("revPreVDInit", "");
            }
        });
        this.player.setExternalInterface("sendToNativeForVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                MainActivity.this.player.callExternalInterface("sendToJSForVideo", "ok");
            }
        });

        this.player.setExternalInterface("reqAppVersion", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                MainActivity.this.player.callExternalInterface("appVersionResp", appVersion.length() == 0 ? "1.3.2" : appVersion);
            }
        });

        this.player.setExternalInterface("NetworkErrorSend", new INativePlayer.INativeInterface() {

            @Override
            public void callback(String message) {
                // The dialog offers a single button, and only that button sends NetworkErrorRec
                // back, letting the game know it can retry.
                Dialog networkDialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("网络异常")
                        .setMessage("请确认连接网络后重试").setPositiveButton(
                                "确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        MainActivity.this.player.callExternalInterface("NetworkErrorRec", "");
                                    }
                                }
                        ).show();
                // Set after show() so that taps outside the dialog do not dismiss it without
                // sending the reply.
                networkDialog.setCanceledOnTouchOutside(false);
            }
        });

    }

    private void initDefaults() {
    }

    private void registerSdkInterface() {
        this.player.setExternalInterface("sdk", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                // The player receives the same value that is logged here through sdk_ok.
                String uuid = getDeviceUuid();
                Log.i("Activity UUID:", uuid);
                MainActivity.this.player.callExternalInterface("sdk_ok", uuid);
            }
        });
    }

    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public void requestStoragePermission() {
        // Runtime permission prompts exist only from Android M on; on older versions the manifest
        // grant applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Only the write permission is checked, but when it is missing both read and write
                // are requested together under code 1001.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, storagePermissions, 1001);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
