/*
 * Whatever broadcast arrives, asks the system to start the notification-polling service through a
 * package-scoped intent whose action is that service's class name.
 */
package com.pelvinor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service_intent =  new Intent(NotificationListener.class.getName());
        service_intent.setPackage(context.getPackageName());
        context.startService(service_intent);
    }
}
