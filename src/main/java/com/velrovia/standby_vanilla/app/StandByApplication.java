package com.velrovia.standby_vanilla.app;

import android.app.Application;

import com.velrovia.standby_vanilla.util.AppSettings;

/**
 * Holds the one AppSettings reader of the app, built in onCreate.
 */
public class StandByApplication extends Application {

    private AppSettings appSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        appSettings = new AppSettings(this);
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }
}
