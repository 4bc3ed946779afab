package app.connection;

import androidx.recyclerview.widget.RecyclerView;

import ru.cylarix.sa.TextActivity;

/**
 * Asks for the next older page when the list is scrolled down to its end and no request is out.
 */
public final class ScrollListener extends RecyclerView.OnScrollListener {
    public final TextActivity activity;

    public ScrollListener(TextActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy > 0 && !recyclerView.canScrollVertically(1) && !activity.busy) {
            activity.busy = true;
            activity.requestAnek();
        }
    }
}
