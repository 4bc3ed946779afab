/*
 * A Runnable that performs one of several UI actions on a TextActivity, chosen by the integer mode
 * given at construction. It touches views and the window, so it is meant to run on the main
 * thread. Modes 0 and 2 show the same error text, mode 1 puts the screen into a loading state, and
 * every other mode closes the task's activities.
 */
package app.connection;

import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import ru.cylarix.sa.TextActivity;

public final class ActivityUiTask implements Runnable {
    public final TextActivity activity;
    /**
     * Selects the branch in run(): 0 or 2 shows the error, 1 shows loading, and any other value
     * finishes the activity affinity.
     */
    public final int mode;

    public ActivityUiTask(TextActivity textActivity, int i) {
        this.mode = i;
        this.activity = textActivity;
    }

    @Override
    public final void run() {
        int i = this.mode;
        TextActivity textActivity = this.activity;
        switch (i) {
            case 0: {
                textActivity.showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");
                return;
            }
            case 1:
                View view = textActivity.statusLayout;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                ProgressBar progressBar = textActivity.loadingProgress;
                if (progressBar != null) {
                    // The bar starts indeterminate at 0; a ProgressUpdateTask given a usable
                    // length can later switch it to determinate.
                    progressBar.setIndeterminate(true);
                    textActivity.loadingProgress.setProgress(0);
                    textActivity.loadingProgress.setVisibility(View.VISIBLE);
                }
                // FLAG_NOT_TOUCHABLE: block input while loading
                textActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                return;
            case 2: {
                textActivity.showError("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435");
                return;
            }
            default:
                // finishAffinity closes this activity and every activity below it in the same
                // task.
                textActivity.finishAffinity();
                return;
        }
    }
}
