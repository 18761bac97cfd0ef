/*
 * Stand-in for the support library's android.support.v4.content.ContextCompat, which support-v4 r7
 * lacks and no registry here serves. Only startForegroundService, handing on to the framework.
 */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    public static ComponentName startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }
}
