/*
 * Launches whatever activity the package's launch intent names, with the helper folder pointed at
 * stubs. It waits until the last view in the content column is a WebView or a Button, then prints
 * each text view's text and the WebView's loaded URL. It asserts nothing; it is run alone to see
 * the first screen as text.
 */
package com.alroro.questiondesk;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as the launcher does, with Robolectric as the device and stubs/ as the folder that
 * a device extracts the helper to, and prints what the screen shows. `mvn -q test -Dtest=Launch`
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        // At most 200 rounds of 100 ms. If neither view appears, the loop just ends and prints
        // what is there.
        for (int i = 0; i < 200; i++) {
            View last = column.getChildAt(column.getChildCount() - 1);
            if (last instanceof WebView || last instanceof Button) break;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        for (int i = 0; i < column.getChildCount(); i++) {
            View view = column.getChildAt(i);
            if (view instanceof TextView) System.out.println(((TextView) view).getText());
            if (view instanceof WebView) System.out.println(shadowOf((WebView) view).getLastLoadedUrl());
        }
        // Destroying the screen also lets the desk end its helper before the run exits.
        screen.destroy();
    }
}
