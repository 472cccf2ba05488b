package com.zalmelix.tksforparents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric as the launcher would, and prints what the screen shows:
 * mvn test -Dtest=Start (add -Dportal.url=... to use a portal stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        Host.start();
        App app = Robolectric.buildActivity(App.class).setup().get();
        System.out.println("Screen of " + app.getClass().getSimpleName() + ":\n" + Host.texts(app.getWindow().getDecorView()));
    }
}
