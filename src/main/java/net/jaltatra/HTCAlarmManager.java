/*
 * Listens, while registered, for the alarm-time and timer-time broadcasts and answers each with a
 * dialog on the owning activity. The dialog buttons send a stop-ringing broadcast whose
 * alarm_action extra says whether to snooze, dismiss or end a finished timer. registerReceivers
 * builds a fresh receiver and registers it through the activity, replacing any earlier one, and
 * unregisterReceiver undoes that. Both share the mReceiver field, which is null whenever nothing
 * is registered. Call unregisterReceiver before the activity is destroyed, because a receiver
 * registered through an activity has to be removed by that same activity.
 */
package net.jaltatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HTCAlarmManager
{
    public static final String TAG = "HTCAlarmManager";
    public static final String ACTION_ALARM_TIME = "com.htc.intent.action.alarm_time";      
    public static final String ACTION_ALARM_TIMEOUT = "com.htc.intent.action.alarm_timeout";//闹钟超时
    
    public static final String ACTION_TIMER_TIME = "com.htc.intent.action.timer_time";      
    public static final String ACTION_TIMER_TIMEOUT = "com.htc.intent.action.timer_timeout";//闹钟超时
    
    /**
     * The activity that registers the receiver, builds the dialogs and sends the stop broadcasts.
     * It must stay alive for as long as a receiver is registered.
     */
    private Activity mActivity;
    
    /**
     * The receiver that is currently registered, or null when there is none; registerReceivers and
     * unregisterReceiver keep this field in step with the activity's registration.
     */
    private BroadcastReceiver mReceiver = null;

    public HTCAlarmManager(Activity activity)
    {
        mActivity = activity;
    }

    /**
     * Picks a dialog by comparing the intent's action against the two registered actions, ignoring
     * case; any other action shows nothing. The receiver is registered without a handler, so this
     * runs on the main thread and can build dialogs directly.
     */
    private void handlerByAction(Intent intent)
    {
        
        // The three listeners differ only in the alarm_action extra they put on the same
        // stop-ringing broadcast: snooze, dismiss or times_up.
        DialogInterface.OnClickListener snoozeListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Log.i(TAG, "DialogInterface:" + String.valueOf(which));
                Intent i = new Intent("com.htc.intent.lockscreen.StopAlarmRinging");
                i.putExtra("alarm_action", "snooze");    
                mActivity.sendBroadcast(i);
            }
        };

        DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Log.i(TAG, "DialogInterface:" + String.valueOf(which));
                Intent i = new Intent("com.htc.intent.lockscreen.StopAlarmRinging");
                i.putExtra("alarm_action", "dismiss");    
                mActivity.sendBroadcast(i);
            }
        };

        DialogInterface.OnClickListener timesUpListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Log.i(TAG, "DialogInterface:" + String.valueOf(which));
                Intent i = new Intent("com.htc.intent.lockscreen.StopAlarmRinging");
                i.putExtra("alarm_action", "times_up");    
                mActivity.sendBroadcast(i);
            }
        };
        
        // An alarm gets two buttons, snooze as the positive button and dismiss as the negative
        // one. The timer dialog below gets a single button, which is labelled with the dismiss
        // string but sends times_up.
        if (intent.getAction().equalsIgnoreCase(ACTION_ALARM_TIME))
        {    
            new AlertDialog.Builder(mActivity)           
            .setTitle(mActivity.getString(R.string.title_alarm))
            .setIcon(android.R.drawable.ic_dialog_info) 
            .setPositiveButton(
                mActivity.getString(R.string.alarm_snooze), snoozeListener
            )
            .setNegativeButton(
                mActivity.getString(R.string.alarm_dismiss), dismissListener
            )
            .show();
        }   
        else if (intent.getAction().equalsIgnoreCase(ACTION_TIMER_TIME))
        {
            new AlertDialog.Builder(mActivity)           
            .setTitle(mActivity.getString(R.string.alarm_time_up))
            .setIcon(android.R.drawable.ic_dialog_info) 
            .setPositiveButton(
                mActivity.getString(R.string.alarm_dismiss), timesUpListener
            )
            .show();
        } 
    }

    /**
     * Any earlier receiver is removed first, so calling this twice never leaves two receivers
     * registered with the activity.
     */
    public void registerReceivers()
    {
        // 注册事件监听
        if (mReceiver != null)
        {
            unregisterReceiver();
        }
        mReceiver = new BroadcastReceiver()
        { 

            @Override
            public void onReceive(Context context, Intent intent)
            {
                handlerByAction(intent);
            }
        };

        // 添加接收的事件
        IntentFilter filter = new IntentFilter();
        // Only these two actions are delivered to handlerByAction.
        filter.addAction(ACTION_ALARM_TIME);
        filter.addAction(ACTION_TIMER_TIME);
      
        mActivity.registerReceiver(mReceiver, filter); 

    }

    public void unregisterReceiver()
    {
        // Does nothing when no receiver is registered. Clearing the field afterwards lets a later
        // registerReceivers see that the old receiver is already gone.
        if (mReceiver != null)
        {
            mActivity.unregisterReceiver(mReceiver); 
            mReceiver = null;
        }
    }

}
