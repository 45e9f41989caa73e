package com.activeandroid.app;

import com.activeandroid.Database;

/**
 * Part of the ActiveAndroid stand-in: the application base, which opens the app's database before
 * the app's own onCreate goes on.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Database.open(this);
    }
}
