/*
 * Keeps a static reference to the running Application, set in onCreate, so getAppContext can
 * return its context from anywhere, or null before then.
 */
package app.core;

import android.content.Context;

import android.app.Application;

public abstract class BaseApplication extends Application
{
    protected static BaseApplication instance;

    public static Context getAppContext()
    {
        if (instance != null)
        {
            return instance.getApplicationContext();
        }
        return instance;
    }

    @Override
    public void onCreate()
    {
        instance = this;
        super.onCreate();
    }
}
