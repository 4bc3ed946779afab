/*
 * Serves as the launch screen that reacts to server packets delivered through the PacketListener
 * callbacks. Depending on the packet code it shows an update prompt the user cannot dismiss,
 * caches the packet to a private file, or starts an update download once the app may install
 * packages. Both a cached response and a failed connection (onClosed caches an empty packet
 * instead) lead to markDataReady. The delayed start task is posted only after data is ready and
 * the window has first gained focus, and no sooner than two seconds after that focus. The
 * dataReady and delayScheduled flags keep each stage from running twice, and onDestroy disconnects
 * both TcpClient fields.
 */
package ru.cylarix.sa;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.connection.PacketListener;
import app.connection.MainTasks;
import app.connection.DownloadTask;
import app.connection.TcpClient;
import app.connection.UpdateDialogFragment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity implements PacketListener {

    /**
     * Matches the result of the unknown-sources settings screen in onActivityResult.
     */
    private static final int INSTALL_PERMISSION_REQUEST_CODE = 2131296261;
    /**
     * Minimum hold from first focus to the start task: focus at 10,000 ms and data ready at 10,500
     * ms gives a delay of 1,500 ms.
     */
    private static final long LOADING_FRAME_DELAY_MS = 2000L;
    /**
     * When true, a refused install permission or a showMessage call ends the activity.
     */
    public volatile boolean finishOnFailure = true;
    public volatile boolean dataReady = false;
    public volatile boolean delayScheduled = false;
    /**
     * elapsedRealtime at the first focus gain, used as the base of the start delay.
     */
    public long startTimeMillis;
    public boolean hasFocused = false;
    public ProgressBar progressBar;
    public LinearLayout contentLayout;
    /**
     * Both clients are disconnected in onDestroy when non-null.
     */
    public TcpClient pendingTask;
    public TcpClient secondaryTask;

    public String updateUrl;

    /**
     * A null or blank URL posts MainTasks(this, 0) and stops. Otherwise it posts MainTasks(this,
     * 1) first, then runs DownloadTask on a new single-thread executor, which gets the main
     * handler and the executor itself.
     */
    public final void startDownload() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        final String url = (updateUrl != null) ? updateUrl.trim() : "";

        if (url.isEmpty()) {
            mainHandler.post(new MainTasks(this, 0));
            return;
        }

        mainHandler.post(new MainTasks(this, 1));

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new DownloadTask(this, url, mainHandler, executor, 0));
    }

    @Override
    public final void onPacket(PacketData packet) {
        if (packet == null) {
            new IOException("Empty server response");
            onClosed();
            return;
        }

        if (packet.getCode() == 62) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            UpdateDialogFragment dialog = new UpdateDialogFragment();
            dialog.positiveLabel = "Обновить";
            dialog.negativeLabel = "Нет";
            dialog.mainActivity = this;
            dialog.state = 0;
            // The update prompt must not be dismissed by the user
            dialog.setCancelable(false);
            Dialog existingDialog = dialog.getDialog();
            if (existingDialog != null) {
                existingDialog.setCancelable(false);
            }
            dialog.show(fragmentManager, "update");
            return;
        }

        // A failed cache write goes through onClosed, which writes an empty packet instead, so
        // startup still reaches markDataReady.
        if (packet.getCode() == 64 || packet.getCode() == 65) {
            if (!saveResponse(packet)) {
                new IOException("Failed to cache server response");
                onClosed();
                return;
            }
            markDataReady();
            return;
        }

        // Without install permission the settings screen for this package opens, and
        // onActivityResult re-checks the permission and retries the download.
        if (packet.getCode() == 67) {
            updateUrl = packet.getUpdateUrl();
            if (getPackageManager().canRequestPackageInstalls()) {
                startDownload();
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                        .setData(Uri.parse("package:ru.cylarix.sa"));
                startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE);
            }
        }
    }

    /**
     * Hides the loading views, tells the user, and still lets startup continue through
     * markDataReady.
     */
    @Override
    public final void onClosed() {
        hideProgress();
        Toast.makeText(this, "Не удалось подключиться к серверу, попробуйте позже", Toast.LENGTH_SHORT).show();

        // The empty code-65 packet keeps the cache file holding a packet of a normal response code
        // even after a failure; the result of saveResponse is ignored here.
        List<String> empty = Collections.emptyList();
        saveResponse(new PacketData(65, empty, empty));
        markDataReady();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The permission is checked again on return, because the user may have left the settings
        // screen without granting it.
        if (requestCode == INSTALL_PERMISSION_REQUEST_CODE) {
            if (getPackageManager().canRequestPackageInstalls()) {
                startDownload();
                return;
            }
            hideProgress();
            Toast.makeText(this, "Нет прав для обновления", Toast.LENGTH_LONG).show();

            if (finishOnFailure) {
                finishAffinity();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        // FLAG_LAYOUT_NO_LIMITS lets the window lay out beyond the screen bounds.
        window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        progressBar = findViewById(R.id.progressBar);
        contentLayout = findViewById(R.id.contentLayout);

        View decor = findViewById(android.R.id.content);
        // Posting to the content view runs MainTasks(this, 2) only after onCreate has returned.
        decor.post(new MainTasks(this, 2));

    }

    @Override
    public final void onDestroy() {
        // Each field is read once into a local before the null check.
        TcpClient task = pendingTask;
        if (task != null) {
            task.disconnect();
        }
        task = secondaryTask;
        if (task != null) {
            task.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only the first focus gain counts. If the data is already ready, the start is scheduled
        // here; otherwise markDataReady schedules it later.
        if (hasFocus && !hasFocused) {
            hasFocused = true;
            startTimeMillis = SystemClock.elapsedRealtime();

            if (dataReady) {
                scheduleDelayedStart();
            }
        }
    }

    public final void markDataReady() {
        // Ignored once the activity is finishing or destroyed, or after the first call.
        if (isFinishing() || isDestroyed() || dataReady) return;
        dataReady = true;
        if (hasFocused) {
            scheduleDelayedStart();
        }
    }

    public final void scheduleDelayedStart() {
        if (delayScheduled) return;
        delayScheduled = true;

        // If more than two seconds have passed since focus, hold is negative and is clamped to 0,
        // so the task runs at once.
        long hold = (startTimeMillis + LOADING_FRAME_DELAY_MS) - SystemClock.elapsedRealtime();
        long delay = Math.max(0, hold);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new MainTasks(this, 3), delay);
    }

    /**
     * Serializes the packet into packetData.tmp in private storage, replacing any earlier content.
     * It returns false on any IOException, including one thrown while closing the streams.
     */
    public final boolean saveResponse(PacketData data) {
        try (FileOutputStream fos = openFileOutput("packetData.tmp", Context.MODE_PRIVATE)) {
            try (ObjectOutputStream oos = new ObjectOutputStream(fos)) {
                oos.writeObject(data);
            }
            return true;
        } catch (IOException ex) {
            return false;
        }
    }


    /**
     * When finishOnFailure is set, MainTasks(this, 6) is posted 1,200 ms later, leaving time for
     * the toast to appear.
     */
    public final void showMessage(String mMessage) {
        hideProgress();
        Toast.makeText(this, mMessage, Toast.LENGTH_SHORT).show();
        if (finishOnFailure) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable finishRunnable = new MainTasks(this, 6);
            handler.postDelayed(finishRunnable, 1200);
        }
    }

    public final void hideProgress() {
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // Clears FLAG_NOT_TOUCHABLE so the window accepts touches again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

}
