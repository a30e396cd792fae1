/*
 * Process-wide holder: onCreate stores the running Application in a static field and builds
 * AppComponents, and screens read both along with the comManager that BaseAppCompatActivity sets
 * after sign-in.
 */
package com.mivelor.cam;

import android.app.Application;

import com.mivelor.manager.ComManager;

public class MyApplication extends Application {

    private static MyApplication instance;

    public AppComponents appComponents;

    /**
     * Null until sign-in completes.
     */
    public ComManager comManager;

    /**
     * Null before onCreate.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appComponents = new AppComponents(this);
    }
}
