package com.zalmelix.tksforparents;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

/**
 * What the device and the school's server give the app: Firebase's start-up, a fresh portal
 * stand-in (stubs/portal.py) on this machine, and time for the background tasks to finish.
 */
public class Host {
    public static Process pPortal;

    /** Starts as after a fresh install: no session, Firebase set up. */
    public static Context start() {
        Context context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty())
            FirebaseApp.initializeApp(context);
        App.sAccountId = App.sUsername = App.sType = App.sBlog = App.sEvents = "";
        return context;
    }

    /** Starts a portal stand-in with its own data and points API at it. */
    public static void startPortal() throws Exception {
        stopPortal();
        pPortal = new ProcessBuilder("python3", "stubs/portal.py", "0").start();
        String sLine = new BufferedReader(new InputStreamReader(pPortal.getInputStream())).readLine();
        System.setProperty("portal.url", "http://127.0.0.1:" + sLine.split(" ")[1] + "/api/parents/");
    }

    public static void stopPortal() {
        if (pPortal != null)
            pPortal.destroy();
    }

    /** Runs the main thread's queue until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > lEnd)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The texts that a screen shows, one a line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return (((TextView) view).length() == 0 ? "[" + ((TextView) view).getHint() + "]" : ((TextView) view).getText()) + "\n";
        String sTexts = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sTexts += texts(((ViewGroup) view).getChildAt(i));
        return sTexts;
    }
}
