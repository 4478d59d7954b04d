/*
 * A shortcut entry with no UI: it broadcasts the lock-device action named by a string resource,
 * starts UpdateService, and then finishes at once.
 */
package net.jaltatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class LockShortCutActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // lock screen now.
        sendBroadcast(new Intent(getString(R.string.act_lock_device)));
        startService(new Intent(LockShortCutActivity.this,
                                UpdateService.class));
        finish();
    }    
    
}
