package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.StartServiceUtil;

/**
 * Declared in the manifest for BOOT_COMPLETED and MY_PACKAGE_REPLACED: starts StandByService with
 * boot_type "boot" or "update", and the service then logs in again with the stored credentials.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = new Intent(context, StandByService.class);
        startIntent.putExtra("boot_type", Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()) ? "update" : "boot");
        StartServiceUtil.startStandByService(context, startIntent, TAG);
    }
}
