package net.pellavex.garcon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the backend replacement, then the app from its launcher activity, walked as
 * the system walks it until no new screen comes. Each screen is printed (activity, top fragment,
 * texts shown) and pictured under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        App app = new App();
        System.out.println("backend replacement at " + App.backend().url());
        app.launch();
        String shown = null;
        int screens = 0;
        for (long quiet = 0; quiet < 5000; quiet += 500) {
            app.idle(500);
            if (!app.describe().equals(shown)) {
                app.idle(2000);
                shown = app.describe();
                quiet = 0;
                String name = String.format("%02d-%s", ++screens, app.top().getClass().getSimpleName());
                app.picture(name);
                System.out.println("== " + shown + "  (target/screens/" + name + ".png)");
                for (String text : app.texts()) System.out.println("   " + text);
            }
        }
    }
}
