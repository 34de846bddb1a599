package net.pellavex.garcon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.PicassoProvider;

import net.pellavex.garcon.network.ServiceGenerator;
import net.pellavex.garcon.service.FCMService;
import net.pellavex.garcon.util.FCMHandler;
import net.pellavex.garcon.util.SharedPrefs;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

/**
 * Plays the system's part for the app under Robolectric, as a device would: the backend replacement
 * on 127.0.0.1 behind the garcon.api setting, Picasso's provider, every activity the app starts
 * (started in turn, the one below stopped, a finished one destroyed), and time passing on the main
 * looper while OkHttp and Picasso answer from their own threads.
 */
final class App {
    private static Backend backend;
    private static App last;
    private final List<ActivityController<? extends Activity>> tasks = new ArrayList<>();

    /** The replacement, started once per JVM: the app's Retrofit keeps the first base URL it sees. */
    static synchronized Backend backend() {
        if (backend == null) {
            backend = Backend.start();
            System.setProperty("garcon.api", backend.url());
        }
        return backend;
    }

    /** A fresh install: a new replacement state, no push data, the default language. */
    App() {
        // a new process: the last test's activities hear no more events (EventBus keeps its subscribers)
        if (last != null) {
            for (ActivityController<? extends Activity> c : last.tasks) {
                if (EventBus.getDefault().isRegistered(c.get())) EventBus.getDefault().unregister(c.get());
            }
        }
        last = this;
        backend().reset();
        Robolectric.setupContentProvider(PicassoProvider.class);
        FCMHandler.instance.clearFCMData();
        ServiceGenerator.language = "en";
    }

    /** Starts the launcher activity that the manifest names, as the launcher icon does. */
    App launch() {
        return start(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
                SplashActivity.class.getName()));
    }

    App start(Intent intent) {
        if (!tasks.isEmpty() && !top().isFinishing()) tasks.get(tasks.size() - 1).pause().stop();
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // A launch is one main-thread message on a device: the replacement answers after it, not
            // between the create and visible steps, where a screen drops answers while not visible.
            synchronized (backend()) {
                tasks.add(Robolectric.buildActivity(type, intent).setup());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Recreates the top activity as a rotation does, its state saved and restored. */
    App rotate() {
        synchronized (backend()) {
            tasks.get(tasks.size() - 1).recreate();
        }
        return idle(100);
    }

    /**
     * As a user who leaves a screen while its answer is on its way: runs act, lets the replacement
     * answer only the requests made so far until ready holds, then runs leave before it answers more.
     */
    App leave(Runnable act, BooleanSupplier ready, Runnable leave) {
        Backend b = backend();
        synchronized (b) {
            act.run();
            step();
            while (!ready.getAsBoolean()) {
                try {
                    b.wait(200);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                step();
            }
            leave.run();
            step();
        }
        return idle(500);
    }

    Activity top() {
        return tasks.get(tasks.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    <A extends Activity> A top(Class<A> type) {
        Activity activity = top();
        if (!type.isInstance(activity)) throw new AssertionError("on " + activity.getClass().getSimpleName());
        return (A) activity;
    }

    /** The fragment shown in the top activity's fragment_container, or null. */
    Fragment fragment() {
        Activity activity = top();
        return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.fragment_container) : null;
    }

    /** Lets time pass for ms of the main looper's clock, starting and ending activities on the way. */
    App idle(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            step();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    /** Lets time pass until done holds, 20 s of real time at most. */
    App until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out on " + describe());
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        step();
        return this;
    }

    /** Waits until the top activity is of that type. */
    <A extends Activity> A until(Class<A> type) {
        until(() -> type.isInstance(top()));
        return top(type);
    }

    /** Waits until some view of the top activity, or of a dialog, shows text. */
    App untilText(String text) {
        return until(() -> texts().contains(text));
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            start(next);
        }
        for (int i = tasks.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = tasks.get(i);
            if (c.get().isFinishing() && tasks.size() > 1) {
                boolean wasTop = i == tasks.size() - 1;
                tasks.remove(i);
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
                if (wasTop) {
                    ActivityController<? extends Activity> below = tasks.get(tasks.size() - 1);
                    if (!below.get().isFinishing()) below.restart().resume();
                }
            }
        }
    }

    /** The latest dialog while it shows, or null. */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    View view(int id) {
        Dialog dialog = shownDialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) view = top().findViewById(id);
        if (view == null) throw new AssertionError("no view " + RuntimeEnvironment.getApplication()
                .getResources().getResourceEntryName(id) + " on " + describe());
        return view;
    }

    App click(int id) {
        view(id).performClick();
        return idle(100);
    }

    App type(int id, String text) {
        ((EditText) view(id)).setText(text);
        return this;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The seeded user logged in on this device as a login leaves it: token "token" + userId. */
    App loggedIn(long userId) {
        backend().tokens.put("token" + userId, userId);
        SharedPrefs.setToken(RuntimeEnvironment.getApplication(), "token" + userId);
        SharedPrefs.setUserID(RuntimeEnvironment.getApplication(), userId);
        return this;
    }

    /**
     * Opens the picker of that field until it lists entry, as its list may still be on its way
     * from the replacement (the app then says so in an alert, which is closed); the picker stays open.
     */
    App picker(int field, String entry) {
        return until(() -> {
            Dialog open = shownDialog();
            if (open != null) {
                if (find(open.getWindow().getDecorView(), entry) != null) return true;
                open.dismiss();
            }
            view(field).performClick();
            return false;
        });
    }

    /** Taps that view while the replacement is down behind its gateway: the app shows the gateway's page, which is closed. */
    App unreachable(int id) {
        backend().down(true);
        click(id).untilText(Backend.GATEWAY_PAGE);
        backend().down(false);
        view(android.R.id.button1).performClick();
        return idle(100);
    }

    /** Picks that item of the drawer's menu. */
    App drawer(int item) {
        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return idle(100);
    }

    /** A field's error text, or null. */
    String error(int id) {
        CharSequence e = ((EditText) view(id)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Taps the shown view (not a field) with exactly this text, in a showing dialog first, at its
     * nearest ancestor that takes clicks.
     */
    App tap(String text) {
        return press(find(text, true), text);
    }

    /** Taps as tap(text) does, under root. */
    App tap(View root, String text) {
        return press(find(root, text, true), text);
    }

    private App press(View found, String text) {
        if (found == null) throw new AssertionError("no \"" + text + "\" on " + describe());
        holder(found).performClick();
        return idle(100);
    }

    /** Taps the view with that id in the row that shows text. */
    App tapIn(String text, int id) {
        near(text, id).performClick();
        return idle(100);
    }

    /** The view with that id in the row (or panel) that shows text, in a showing dialog first. */
    View near(String text, int id) {
        View found = find(text, false);
        if (found == null) throw new AssertionError("no \"" + text + "\" on " + describe());
        return row(found, id).findViewById(id);
    }

    /** The nearest ancestor of the view showing text under root that holds a view with that id. */
    static View row(View root, String text, int id) {
        return row(find(root, text), id);
    }

    private static View row(View view, int id) {
        while (view.findViewById(id) == null) view = (View) view.getParent();
        return view;
    }

    /**
     * The shown view (not a field) with exactly this text (one that takes taps if tappable), in a
     * showing dialog first, else in the top activity, or null.
     */
    View find(String text, boolean tappable) {
        Dialog dialog = shownDialog();
        View found = dialog != null ? find(dialog.getWindow().getDecorView(), text, tappable) : null;
        return found != null ? found : find(top().getWindow().getDecorView(), text, tappable);
    }

    /** The shown view (not a field) with exactly this text under root, or null. */
    static View find(View root, String text) {
        return find(root, text, false);
    }

    private static View find(View view, String text, boolean tappable) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && !(view instanceof EditText) && text.contentEquals(((TextView) view).getText())
                && (!tappable || holder(view) != null)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text, tappable);
            if (found != null) return found;
        }
        return null;
    }

    /** The view or its nearest ancestor that takes taps (a click listener, else clickable as a tab is), or null. */
    private static View holder(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) return v;
        }
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) return v;
        }
        return null;
    }

    /** The data of the replacement's last push of that type to that receiver ("user:1", "device:fcm-1", ...). */
    @SuppressWarnings("unchecked")
    static Map<String, String> lastPush(String to, String type) {
        Map<String, String> data = null;
        for (Map<String, Object> p : backend().pushes) {
            if (to.equals(p.get("to")) && type.equals(p.get("notification_type"))) {
                data = (Map<String, String>) p.get("data");
            }
        }
        return data;
    }

    /** Hands that push to the app's FCMService, as FCM would. */
    App push(String to, String type) {
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(lastPush(to, type)));
        return idle(100);
    }

    /** A request to the replacement (token, if any, as the app sends it); the answer, which must be a success. */
    static JsonObject call(String method, String path, String token, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(backend().url() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            if (token != null) c.setRequestProperty("Authorization", "Token " + token);
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(JsonParser.parseString(body).toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() >= 300) throw new AssertionError(path + ": " + c.getResponseCode());
            return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Texts shown by the visible views of the top activity and of a showing dialog. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(top().getWindow().getDecorView(), out);
        Dialog dialog = shownDialog();
        if (dialog != null) collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    String describe() {
        Fragment fragment = fragment();
        return top().getClass().getSimpleName() + (fragment == null ? "" : " / " + fragment.getClass().getSimpleName());
    }

    /** Saves a picture of the top activity (native graphics) as target/screens/name.png. */
    void picture(String name) throws java.io.IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
