package com.zalmelix.tksforparents;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the launcher would, and prints what the screen shows:
 * mvn test -Dtest=Start. With -Dportal.url=... -Dusername=... -Dpassword=... it then signs in
 * through that portal and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Host.start();
        App app = Robolectric.buildActivity(App.class).setup().get();
        print(app);
        if (System.getProperty("username") == null)
            return;

        ((EditText) app.findViewById(R.id.etUsername)).setText(System.getProperty("username"));
        ((EditText) app.findViewById(R.id.etPassword)).setText(System.getProperty("password"));
        app.findViewById(R.id.btnLogin).performClick();
        Host.waitFor(() -> app.isFinishing() || app.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        if (!app.isFinishing()) {
            print(app);
            return;
        }
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Host.waitFor(() -> Host.page(home, HomeChilds.class).objAdapter.getItemCount() > 0);
        print(home);
    }

    protected static void print(Activity activity) {
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":\n" + Host.texts(activity.getWindow().getDecorView()));
    }
}
