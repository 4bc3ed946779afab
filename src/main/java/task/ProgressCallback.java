package task;

import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.connection.ProgressUpdateTask;
import app.connection.ProgressUpdater;

/**
 * Hands a download's progress to the main thread: kind 16 for MainActivity (ProgressUpdater),
 * 17 for TextActivity (ProgressUpdateTask); mode 1 carries the total length, mode 0 the bytes so far.
 */
public final class ProgressCallback {
    public final AppCompatActivity owner;
    public final Handler handler;
    public final int kind;
    public boolean lengthSent;

    public ProgressCallback(AppCompatActivity owner, Handler handler, int kind, boolean lengthSent) {
        this.owner = owner;
        this.handler = handler;
        this.kind = kind;
        this.lengthSent = lengthSent;
    }

    public void report(long total, long read) {
        if (!lengthSent) {
            lengthSent = true;
            post(total, 1);
        }
        post(read, 0);
    }

    private void post(long value, int mode) {
        if (kind == 16) {
            handler.post(new ProgressUpdater(this, value, mode));
        } else {
            handler.post(new ProgressUpdateTask(this, value, mode));
        }
    }
}
