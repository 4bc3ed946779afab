/*
 * Robolectric tests of the version check and the update flow against StubServer. They cover an
 * optional update on TextActivity, a mandatory one on the splash, the APK download into the cache
 * with its progress, the install-rights settings screen and a failed download. Each screen shows
 * its update dialog as a fragment tagged "update": dialog finds it, awaitDialog waits for it, and
 * awaitStarted waits for the next intent the screen starts. Install rights are off unless a test
 * grants them, since AppTest resets them before each test.
 */
package ru.cylarix.sa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.connection.UpdateDialogFragment;

/** J7 to J9: the version check, the mandatory update and the download, against the server stand-in. */
public class UpdateTest extends AppTest {
    /**
     * The toast shown after the install-rights screen comes back refused.
     */
    static final String NO_RIGHTS = "Нет прав для обновления";

    @Test
    public void newerVersionIsOfferedAndNoCancels() throws Exception {
        // Minimum 33 lets the client's version 33 in, and latest 34 makes StubServer offer "1.25",
        // so the update is optional.
        startServer(33, 34, "1.25", APK);
        TextActivity text = openText(new Intent());
        AlertDialog dialog = awaitDialog(text);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.25"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertFalse(dialog.isShowing());
        // The toast the client must show once the offer is refused.
        assertEquals("\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e!", ShadowToast.getTextOfLatestToast());
        // Refusing an optional update leaves the screen open.
        assertFalse(text.isFinishing());
    }

    @Test
    public void currentVersionEmptiesTheCacheDir() throws Exception {
        // The client is at the latest version, so the check must end with the cache emptied.
        startServer();
        File leftover = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.apk");
        Files.write(leftover.toPath(), new byte[] {1, 2, 3});
        openText(new Intent());
        // The test waits, up to 20 s, for the file to go.
        until(() -> !leftover.exists());
    }

    @Test
    public void outdatedAppGetsADialogThatCantBeCancelledAndNoClosesTheApp() throws Exception {
        // Minimum 34 is above the client's 33, so StubServer answers 62 and the update is
        // mandatory.
        MainActivity main = outdatedSplash();
        AlertDialog dialog = dialog(main);
        UpdateDialogFragment fragment = (UpdateDialogFragment) main.getSupportFragmentManager().findFragmentByTag("update");
        assertFalse(fragment.isCancelable());
        assertEquals(fragment.title, shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        // Refusing a mandatory update closes the splash.
        assertTrue(main.isFinishing());
    }

    @Test
    public void updateDownloadsWithProgressAndStartsTheInstaller() throws Exception {
        // Rights granted, so the positive button goes straight to the download.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        MainActivity main = outdatedSplash();
        dialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent install = awaitStarted(main);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The authority is the package name plus ".fileprovider", as DeferredTask builds it.
        assertEquals("ru.cylarix.sa.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] apk = Files.readAllBytes(APK);
        // The URI's last segment names the cached file, which must hold exactly StubServer's APK
        // bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(main.getCacheDir(), install.getData().getLastPathSegment()).toPath()));
        // The first report sets the max to the total length and the last sets the progress to all
        // bytes read, so both equal the APK's size.
        assertEquals(apk.length, main.progressBar.getMax());
        assertEquals(apk.length, main.progressBar.getProgress());
        assertFalse(main.isFinishing());
    }

    @Test
    public void withoutRightsTheSettingsOpenAndARefusalClosesOnlyAMandatoryUpdate() throws Exception {
        MainActivity main = outdatedSplash();
        dialog(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent settings = awaitStarted(main);
        // Without rights the client opens the per-app unknown-sources settings for its own
        // package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:ru.cylarix.sa", settings.getDataString());
        // Coming back refused gives the no-rights toast and, for the mandatory update, closes the
        // splash.
        shadowOf(main).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(NO_RIGHTS, ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        // StubServer binds a fixed port, so the old one must close before the new one starts.
        stopServer();
        startServer(33, 34, "1.25", APK);
        TextActivity text = openText(new Intent());
        awaitDialog(text).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settings = awaitStarted(text);
        shadowOf(text).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(NO_RIGHTS, ShadowToast.getTextOfLatestToast());
        // The same refusal on an optional update leaves TextActivity open.
        assertFalse(text.isFinishing());
    }

    @Test
    public void aFailedDownloadSaysSoAndClosesOnlyAMandatoryUpdate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // No such file, so StubServer answers 404 and downloadFile throws.
        startServer(33, 34, "1.25", Paths.get("stubs/missing.apk"));
        TextActivity optional = openText(new Intent());
        awaitDialog(optional).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> ShadowToast.shownToastCount() > 0);
        // The failure toast both updates must show.
        assertEquals("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435", ShadowToast.getTextOfLatestToast());
        // After 1.2 s of looper time the optional screen must still be open.
        idleFor(1200);
        assertFalse(optional.isFinishing());

        stopServer();
        startServer(34, 34, "1.25", Paths.get("stubs/missing.apk"));
        TextActivity mandatory = openText(new Intent());
        awaitDialog(mandatory).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // More than 1, since the toast from the optional part is still counted.
        until(() -> ShadowToast.shownToastCount() > 1);
        // The mandatory screen doesn't close at the toast but within the next 1.2 s.
        assertFalse(mandatory.isFinishing());
        idleFor(1200);
        assertTrue(mandatory.isFinishing());
    }

    /** The splash against a server whose minimum version is above the app's, once it shows the update dialog. */
    MainActivity outdatedSplash() throws Exception {
        startServer(34, 34, "1.25", APK);
        // setup runs the splash through create, start, resume and visible; idleFor(1000) lets its
        // delayed work run before the dialog is awaited.
        MainActivity main = open(MainActivity.class, null).setup().get();
        idleFor(1000);
        awaitDialog(main);
        return main;
    }

    /** The update dialog once the screen shows it. */
    static AlertDialog awaitDialog(AppCompatActivity screen) throws InterruptedException {
        until(() -> dialog(screen) != null && dialog(screen).isShowing());
        return dialog(screen);
    }

    static AlertDialog dialog(AppCompatActivity screen) {
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("update");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    static Intent awaitStarted(AppCompatActivity activity) throws InterruptedException {
        // peek leaves the intent in place so the loop can test it; get then takes it off the
        // queue.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
