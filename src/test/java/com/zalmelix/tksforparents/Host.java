package com.zalmelix.tksforparents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the device and the school's server give the app: Firebase's start-up, a fresh portal
 * stand-in (stubs/portal.py) on this machine, and time for the background tasks to finish.
 */
public class Host {
    protected static Process pPortal;

    /** Starts as after a fresh install: no session, Firebase set up. */
    public static Context start() {
        Context context = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(context).isEmpty())
            FirebaseApp.initializeApp(context);
        // As on a device, the external storage stays in one place and holds the Downloads folder,
        // here emptied.
        Path pStorage = new File("target/external-storage").getAbsoluteFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(pStorage);
        ShadowEnvironment.setExternalStoragePublicDirectory(pStorage);
        File[] fDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        for (File fDownload : fDownloads == null ? new File[0] : fDownloads)
            fDownload.delete();
        App.sAccountId = App.sUsername = App.sType = App.sBlog = App.sEvents = "";
        return context;
    }

    /** Opens Home as after signing in with the account. */
    public static Home home(String sUsername, String sAccountId) {
        start().getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit()
                .putString("Username", sUsername).putString("AccountId", sAccountId).commit();
        return Robolectric.buildActivity(Home.class).setup().get();
    }

    /** The dashboard's page of that class. */
    public static <T> T page(Home home, Class<T> type) {
        for (Fragment fragment : home.getSupportFragmentManager().findFragmentByTag("Dashboard").getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        return null;
    }

    /** Taps the list's row as a user would and returns the intent it starts. */
    public static Intent tap(Activity activity, PortalList list, int iPosition) throws Exception {
        Host.waitFor(() -> list.getView() != null && ((RecyclerView) list.getView()).findViewHolderForAdapterPosition(iPosition) != null);
        ((RecyclerView) list.getView()).findViewHolderForAdapterPosition(iPosition).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A portal stand-in with its own data for a test class, with API pointed at it. */
    public static ExternalResource portal() {
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                pPortal = new ProcessBuilder("python3", "stubs/portal.py", "0").start();
                String sLine = new BufferedReader(new InputStreamReader(pPortal.getInputStream())).readLine();
                System.setProperty("portal.url", "http://127.0.0.1:" + sLine.split(" ")[1] + "/api/parents/");
            }

            @Override
            protected void after() {
                pPortal.destroy();
            }
        };
    }

    /** The URL of a file that the stand-in serves. */
    public static String file(String sName) {
        return System.getProperty("portal.url").replace("api/parents/", "files/") + sName;
    }

    /** Runs the main thread's queue, its clock going on with real time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long lEnd = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
        if (view instanceof TextInputLayout)
            return ((TextInputLayout) view).getHint() + ": " + ((TextInputLayout) view).getEditText().getText() + "\n";
        if (view instanceof TextView)
            return ((TextView) view).length() == 0 ? "" : ((TextView) view).getText() + "\n";
        String sTexts = "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                sTexts += texts(((ViewGroup) view).getChildAt(i));
        return sTexts;
    }
}
