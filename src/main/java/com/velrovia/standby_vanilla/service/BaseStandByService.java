package com.velrovia.standby_vanilla.service;

import android.app.Service;

import com.velrovia.standby_vanilla.util.BusProvider;

/**
 * Puts the service on the event bus for its lifetime. Otto only looks at the @Subscribe methods
 * declared by the registered object's own class, so the subclass's handlers are the ones found.
 */
public abstract class BaseStandByService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        BusProvider.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        BusProvider.getBus().unregister(this);
        super.onDestroy();
    }
}
