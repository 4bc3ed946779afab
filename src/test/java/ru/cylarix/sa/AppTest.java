package ru.cylarix.sa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.StubServer;

/** What the tests share: the server stand-in, the main looper driven until a condition holds, the screens as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final Path TEXTS = Paths.get("stubs/texts.txt");
    static final Path APK = Paths.get("stubs/update.apk");

    StubServer server;
    final List<ActivityController<?>> opened = new ArrayList<>();

    /** A screen that is destroyed after the test, so that no request of its own outlives it. */
    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller;
    }

    /** The stand-in with the client's own version (33) as the newest and the minimum. */
    void startServer() throws Exception {
        startServer(33, 33, "1.24", APK);
    }

    void startServer(int minVersion, int latestVersion, String latestName, Path apk) throws Exception {
        startServer(minVersion, latestVersion, latestName, TEXTS, apk);
    }

    void startServer(int minVersion, int latestVersion, String latestName, Path texts, Path apk) throws Exception {
        server = new StubServer(minVersion, latestVersion, latestName, texts, apk);
    }

    /** Robolectric keeps this one across tests: no install rights unless a test grants them. */
    @Before
    public void noInstallRights() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) {
            controller.destroy();
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    /** Runs the main looper (real time passes for the network threads) until the condition holds, at most 20 s. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The splash from its start up to the intent it starts TextActivity with. */
    static Intent splash(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity main = controller.get();
        idleFor(1000);
        until(() -> main.dataReady);
        controller.windowFocusChanged(true);
        idleFor(2000);
        return shadowOf(main).getNextStartedActivity();
    }

    TextActivity openText(Intent intent) {
        TextActivity text = open(TextActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    /** The refresh button, beside the theme button. */
    static View refreshButton(TextActivity text) {
        return ((ViewGroup) text.findViewById(R.id.btn_row)).getChildAt(1);
    }

    /** TextActivity opened with no cached texts, then the refresh button pressed and the reply shown. */
    TextActivity openList() throws InterruptedException {
        TextActivity text = openText(new Intent());
        refreshButton(text).performClick();
        until(() -> !text.busy);
        return text;
    }

    /** The text of the newest text but n, as the data file holds it. */
    static String newest(int n) throws java.io.IOException {
        List<String> lines = java.nio.file.Files.readAllLines(TEXTS);
        return lines.get(lines.size() - 1 - n).split("\t")[1];
    }

    /** The texts the list shows, top to bottom. */
    static List<String> shown(TextActivity text) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = text.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            texts.add(((app.connection.TextViewHolder) holder).title.getText().toString());
        }
        return texts;
    }
}
