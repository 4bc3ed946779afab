/*
 * A one-shot global-layout callback. On the first layout pass of the TextActivity's RecyclerView
 * it reads the saved settings, applies the white theme when the first entry equals "WhiteTheme"
 * and the black one otherwise, then unregisters itself.
 */
package app.connection;

import android.view.ViewTreeObserver;

import ru.cylarix.sa.TextActivity;

import util.Utils;

public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final int mode;
    public final Object target;

    public LayoutListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    @Override
    public final void onGlobalLayout() {
        ViewTreeObserver viewTreeObserver;
        switch (this.mode) {
            case 0:
                TextActivity textActivity = (TextActivity) this.target;
                // Entry 0 of the settings list holds the theme name; any value other than
                // WhiteTheme falls back to BlackTheme.
                if (Utils.readSettings(textActivity.recyclerView.getContext()).get(0).equals("WhiteTheme")) {
                    textActivity.applyTheme("WhiteTheme");
                } else {
                    textActivity.applyTheme("BlackTheme");
                }
                viewTreeObserver = textActivity.recyclerView.getViewTreeObserver();
                break;
            // Other modes return before the removal below, so such a listener stays registered.
            default:
                return;
        }
        // Unregistering makes the theme apply once rather than on every later layout pass.
        viewTreeObserver.removeOnGlobalLayoutListener(this);
    }
}
