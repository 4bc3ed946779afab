/*
 * Handles clicks on the update dialog's two buttons, chosen by mode. Mode 0, the positive button,
 * creates a TcpClient with a PacketData built from 67 and stores it on whichever activity the
 * fragment holds. It sets finishOnFailure when the update is mandatory (state 0). Any other mode,
 * the negative button, closes the app's activities for a mandatory update or shows a toast for an
 * optional one.
 */
package app.connection;

import android.content.DialogInterface;
import android.widget.Toast;

import ru.cylarix.sa.MainActivity;
import ru.cylarix.sa.PacketData;
import ru.cylarix.sa.TextActivity;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final UpdateDialogFragment owner;
    public final int mode;

    public UpdateDialogClickListener(UpdateDialogFragment that, int i) {
        this.mode = i;
        this.owner = that;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch(this.mode) {
            case 0:
                int state = this.owner.state;
                MainActivity mainActivity;
                // In state 0 MainActivity takes priority; TextActivity is used only when the
                // fragment holds no MainActivity.
                if (state == 0) {
                    mainActivity = this.owner.mainActivity;
                    if (mainActivity != null) {
                        mainActivity.finishOnFailure = true;
                        // The TcpClient constructor starts its own thread and connect, so creating
                        // it begins the connection.
                        mainActivity.secondaryTask = new TcpClient(new PacketData(67), mainActivity);
                        return;
                    }
                }

                TextActivity textActivity;
                if (state == 0) {
                    textActivity = this.owner.textActivity;
                    if (textActivity != null) {
                        textActivity.finishOnFailure = true;
                        textActivity.extraRequest = new TcpClient(new PacketData(67), textActivity);
                        return;
                    }
                }

                // In state 1 textActivity is used without a null check, so an optional update must
                // be shown with a TextActivity set.
                if (state == 1) {
                    textActivity = this.owner.textActivity;
                    textActivity.finishOnFailure = false;
                    textActivity.extraRequest = new TcpClient(new PacketData(67), textActivity);
                    return;
                }
                // Any other state does nothing on the positive button.
                return;
            default:
                UpdateDialogFragment fragment = this.owner;
                if (fragment.state == 0) {
                    // requireActivity throws if the fragment is no longer attached.
                    fragment.requireActivity().finishAffinity();
                } else {
                    Toast.makeText(fragment.getContext(), "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043e\u0442\u043c\u0435\u043d\u0435\u043d\u043e!", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
