package net.jaltatra.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

import net.jaltatra.R;

/**
 * Shared dialogs: one wait dialog at a time, a confirm dialog, the network-off prompt and the
 * press-back-twice exit.
 */
public class AlertDialogs {
    private static final long EXIT_INTERVAL = 2000;

    private static ProgressDialog mWaitDialog = null;
    private static long mLastBackTime = 0;

    public static void ShowWaitDialog(String message, Context context, boolean cancelable) {
        HideWaitDialog();
        mWaitDialog = new ProgressDialog(context);
        mWaitDialog.setMessage(message);
        mWaitDialog.setCancelable(cancelable);
        mWaitDialog.show();
    }

    public static void HideWaitDialog() {
        if (mWaitDialog != null) {
            try {
                mWaitDialog.dismiss();
            } catch (Exception e) {
                // the window of a finished activity is already gone
            }
            mWaitDialog = null;
        }
    }

    public static void ConfirmClick(Context context, String title, String ok, String cancel,
            String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, null)
                .show();
    }

    public static void ConnectNetWork(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error_net_work)
                .setMessage("The network is off. Open the wireless settings?")
                .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.dlg_cancel, null)
                .show();
    }

    /**
     * The first back press shows a toast; a second one within two seconds finishes the activity.
     */
    public static void ToastExit(Context context, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mLastBackTime != 0 && now - mLastBackTime < EXIT_INTERVAL) {
            mLastBackTime = 0;
            ((Activity) context).finish();
        } else {
            mLastBackTime = now;
            Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
    }
}
