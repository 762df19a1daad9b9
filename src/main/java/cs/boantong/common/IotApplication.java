/*
 * Application subclass that passes itself to AxyUtils.init when the process starts.
 */
package cs.boantong.common;

import android.app.Application;

import cs.boantong.common.util.AxyUtils;

public class IotApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AxyUtils.init(this);
    }
}
