package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.events.TestVersion;
import com.velrovia.standby_vanilla.notifications.Notifications;

/**
 * Asks the backend (through StandByService) whether the installed version is up to date. The
 * answer is stored under "is_up_to_date"; when it is false the update notification is shown.
 * Nothing is stored when no answer comes.
 */
public class CheckForAppUpdates {

    private final Context _ctx;
    private String _versionName;

    public CheckForAppUpdates(Context ctx) {
        this._ctx = ctx.getApplicationContext();
        try {
            _versionName = _ctx.getPackageManager().getPackageInfo(_ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        BusProvider.getBus().register(this);
        BusProvider.getBus().post(new TestVersion.Request(_versionName));
    }

    @Subscribe
    public void onTestVersionResponse(TestVersion.Response response) {
        BusProvider.getBus().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(_ctx).edit()
                .putBoolean("is_up_to_date", response.getResult())
                .commit();
        if (!response.getResult()) {
            Notifications.newVersionUpdateNotification(_ctx, _versionName);
        }
    }
}
