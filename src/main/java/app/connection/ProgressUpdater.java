/*
 * Main-thread step that drives the owner MainActivity's progress bar during a download. Kind 0
 * sets the current progress to length, and any other kind prepares the bar for a total of length.
 */
package app.connection;

import ru.cylarix.sa.MainActivity;

import task.ProgressCallback;

public final class ProgressUpdater implements Runnable {
    
    public final int kind;
    public final ProgressCallback progressHolder;
    public final long length;

    public ProgressUpdater(ProgressCallback progressHolder, long length, int flag) {
        this.kind = flag;
        this.progressHolder = progressHolder;
        this.length = length;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity activity = (MainActivity) progressHolder.owner;
                // Updates are ignored while the bar is indeterminate, so they only take effect
                // after the other kind has set a known total.
                if (activity.progressBar != null && !activity.progressBar.isIndeterminate()) {
                    activity.progressBar.setProgress((int) length);
                    }
                return;
            default:
                activity = (MainActivity) progressHolder.owner;
                if (activity.progressBar != null) {
                    // A zero, negative or over-int length cannot serve as max, so the bar stays
                    // indeterminate. For example, -1 or 3000000000 both take the else branch.
                    if (length > 0 && length <= Integer.MAX_VALUE) {
                        activity.progressBar.setIndeterminate(false);
                        activity.progressBar.setMax((int) length);
                        activity.progressBar.setProgress(0);
                    } else {
                        activity.progressBar.setIndeterminate(true);
                    }
                }
        }
    }
}
