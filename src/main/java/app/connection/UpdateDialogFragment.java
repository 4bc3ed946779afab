/*
 * A dialog asking the user to update the app, configured through public fields before it is shown.
 * State 0 uses the mandatory-update title and message, and any other state uses the
 * optional-update ones with newVersion appended. The button labels come from the caller. Both
 * buttons are wired to UpdateDialogClickListener, which reads state and the two activity fields
 * back from this fragment.
 */
package app.connection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.cylarix.sa.MainActivity;
import ru.cylarix.sa.TextActivity;

public final class UpdateDialogFragment extends DialogFragment {
    public String title;
    public String message;
    public String positiveLabel;
    public String negativeLabel;
    public String newVersion;
    /**
     * 0 means a mandatory update; the click listener starts a download in other states only when
     * the value is 1.
     */
    public int state = 0;
    public MainActivity mainActivity;
    public TextActivity textActivity;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title and message are rebuilt on every creation, so values the caller put there are
        // overwritten.
        if (this.state == 0) {
            this.title = "\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0443\u0441\u0442\u0430\u0440\u0435\u043b\u043e";
            this.message = "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0434\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044f!";
        } else {
            this.title = "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435";
            // A null newVersion is concatenated as the text "null".
            this.message = "\u041d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f " + this.newVersion + "!";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(this.title);
        builder.setMessage(this.message);
        builder.setPositiveButton(this.positiveLabel, new UpdateDialogClickListener(this, 0));
        builder.setNegativeButton(this.negativeLabel, new UpdateDialogClickListener(this, 1));
        // Dismissing with back or an outside touch calls neither button listener.
        builder.setCancelable(true);
        return builder.create();
    }
}
