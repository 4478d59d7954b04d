/*
 * Widget provider that hands widget updates to UpdateService. It also maps broadcast actions,
 * named by string resources, to opening the favourite picker, opening the messaging app, opening
 * the options screen or locking the device.
 */
package net.jaltatra;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.jaltatra.utils.DeviceController;

public class ContactPersonProvider extends AppWidgetProvider {

    private static String TAG = "ContactPersonProvider";

    @Override
    public void onEnabled(Context context) {

        Log.d(TAG, "onEnabled called");
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {

        Log.i(TAG, "OnUpdate called");

        // Every update request is passed to UpdateService, whatever ids are in appWidgetIds.
        context.startService(new Intent(context, UpdateService.class));

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The broadcast must carry an action, since toString is called on it both here and below.
        Log.i(TAG, "onReceive called: " + intent.getAction().toString());

        super.onReceive(context, intent);
        String strAct = intent.getAction().toString();

        Intent widgetIntent = new Intent(context, UpdateService.class);
        widgetIntent.setAction(strAct);

        // Each action is compared with a string resource. The activities are started with
        // FLAG_ACTIVITY_NEW_TASK because a broadcast receiver's context is not an activity.
        if (context.getString(R.string.act_show_dial_favor).equals(strAct)) {
            Intent favor = new Intent(context, FavorSelectActivity.class);
            favor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(favor);

        } else if (context.getString(R.string.act_to_system_dial).equals(
                strAct)) {
            // A MAIN intent with the mms-sms type opens the default messaging screen.
            Intent messaging = new Intent(Intent.ACTION_MAIN);
            messaging.setType("vnd.android-dir/mms-sms");
            messaging.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(messaging);
        } else if (context.getString(R.string.act_show_option).equals(strAct)) {
            Intent option = new Intent(context, MyWidgetOption.class);
            option.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(option);
        } else if (context.getString(R.string.act_lock_device).equals(strAct)) {
            DeviceController.GetInstance(context).lockNow();
        }

    }

}
