package cs.boantong.common.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import androidx.core.view.WindowInsetsControllerCompat;

/**
 * App-wide helpers: the application, a base context with a fixed font scale, and screen setup.
 */
public class AxyUtils {
    /**
     * Null until init runs, and getApplication gives null before that.
     */
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * The base context with font scale pinned to 1, so the app's layouts keep their size whatever
     * the system font setting.
     */
    public static Context wrapBaseContext(Context base) {
        // Works on a copy, so the base context's own configuration is left unchanged.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.fontScale = 1f;
        return base.createConfigurationContext(config);
    }

    /**
     * Status bar icons follow the screen's night mode: dark by day, light at night.
     */
    public static void setupActivity(Activity activity) {
        // The mask keeps only the night bits. Night mode "no" or undefined both give light bars
        // with dark icons.
        int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView())
                .setAppearanceLightStatusBars(nightMode != Configuration.UI_MODE_NIGHT_YES);
    }
}
