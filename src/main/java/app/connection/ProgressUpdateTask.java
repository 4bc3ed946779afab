/*
 * A Runnable that updates the progress bar of the TextActivity owning a ProgressCallback, for
 * posting to the UI thread. Mode 0 sets the current progress and is ignored while the bar is
 * indeterminate. Any other mode receives the total length and chooses between a determinate bar
 * starting at zero and an indeterminate one.
 */
package app.connection;

import android.widget.ProgressBar;

import ru.cylarix.sa.TextActivity;

import task.ProgressCallback;

public final class ProgressUpdateTask implements Runnable {
    public final ProgressCallback holder;
    public final int mode;
    public final long progress;

    public ProgressUpdateTask(ProgressCallback listener, long value, int i) {
        this.mode = i;
        this.holder = listener;
        this.progress = value;
    }

    @Override
    public final void run() {
        ProgressCallback listener;
        int i = this.mode;
        listener = this.holder;
        long value = this.progress;
        switch (i) {
            case 0:
                // owner is cast to TextActivity, so a callback with any other owner throws
                // ClassCastException here.
                TextActivity textActivity = (TextActivity) listener.owner;
                ProgressBar progressBar = textActivity.loadingProgress;
                if (progressBar != null && !progressBar.isIndeterminate()) {
                    textActivity.loadingProgress.setProgress((int) value);
                    return;
                }
                return;
            default:
                TextActivity textActivity2 = (TextActivity) listener.owner;
                ProgressBar progressBar2 = textActivity2.loadingProgress;
                if (progressBar2 != null) {
                    // Only a known length that fits in an int gives a determinate bar
                    if (value > 0 && value <= Integer.MAX_VALUE) {
                        // For example, a length of 5000 gives max 5000 and progress 0, while -1 or
                        // 3000000000 leaves the bar indeterminate.
                        progressBar2.setIndeterminate(false);
                        textActivity2.loadingProgress.setMax((int) value);
                        textActivity2.loadingProgress.setProgress(0);
                        return;
                    }
                    progressBar2.setIndeterminate(true);
                    return;
                }
                return;
        }
    }
}
