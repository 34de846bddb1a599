package net.pellavex.garcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.pellavex.garcon.util.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallGoesToTheTutorialAfterTheSplash() {
        App app = new App().launch();
        app.idle(1000);
        assertTrue(app.top() instanceof SplashActivity);
        app.until(TutorialActivity.class);
        app.untilText("Find a restaurant");
    }

    @Test
    public void storedTokenWithoutTableSessionGoesToServices() {
        SharedPrefs.setToken(RuntimeEnvironment.getApplication(), "abc");
        App app = new App().launch();
        app.until(SelectRoleActivity.class);
        assertEquals(0, SharedPrefs.getTableSession(app.top()));
    }
}
