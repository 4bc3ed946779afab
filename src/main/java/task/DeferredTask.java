/*
 * Finishes a download on the thread it is posted to. It hides the owning screen's progress, turns
 * the downloaded file into a content URI through FileProvider, and starts an ACTION_VIEW intent
 * that the package installer can take. The intent grants the installer read access to that URI.
 */
package task;

import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import ru.cylarix.sa.MainActivity;
import ru.cylarix.sa.TextActivity;

/**
 * Runs when a download finished: kind 2 for MainActivity, 3 for TextActivity. Hides the progress
 * and hands the file to the system installer.
 */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final AppCompatActivity activity;
    public final File file;

    public DeferredTask(int kind, AppCompatActivity activity, File file) {
        this.kind = kind;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void run() {
        // Any kind other than 2 is taken as TextActivity, so a kind that doesn't match the
        // activity's class throws ClassCastException.
        if (kind == 2) {
            ((MainActivity) activity).hideProgress();
        } else {
            ((TextActivity) activity).hideProgress();
        }
        // FileProvider throws IllegalArgumentException unless a provider with this authority
        // covers the file's folder; the tests expect the authority ru.cylarix.sa.fileprovider.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(install);
    }
}
