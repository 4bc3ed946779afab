/*
 * Runnable that performs one main-thread step on a MainActivity, chosen by action. Action 1 shows
 * the content and an indeterminate progress bar and makes the window ignore touches. Action 2
 * warns about an unknown network or a VPN, then schedules action 5 one second later. Action 5
 * builds a TcpClient from the settings and stores it in pendingTask. Action 3 replaces the task
 * with TextActivity. Actions 0 and 4 show the download-failure message, and any other value closes
 * all of the task's activities.
 */
package app.connection;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import ru.cylarix.sa.MainActivity;
import ru.cylarix.sa.PacketData;
import ru.cylarix.sa.R;
import ru.cylarix.sa.TextActivity;

import util.Utils;

public final class MainTasks implements Runnable {
    
    public final MainActivity activity;
    public final int action;

    public MainTasks(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                activity.showMessage("Не удалось скачать обновление");
                return;
            case 1:
                View contentLayout = activity.contentLayout;
                if (contentLayout != null) {
                    contentLayout.setVisibility(View.VISIBLE);
                    }
                if (activity.progressBar != null) {
                    activity.progressBar.setIndeterminate(true);
                    activity.progressBar.setProgress(0);
                    activity.progressBar.setVisibility(View.VISIBLE);
                    }
                // Passing FLAG_NOT_TOUCHABLE as both value and mask blocks all touch input on the
                // window. No code in this class clears the flag again.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                return;
            
            case 2:

                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    Toast.makeText(activity, activity.getString(R.string.unknown_network_status), Toast.LENGTH_LONG).show();
                    } else {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                    // A null result means the capabilities are unknown, and it gets the same toast
                    // as a missing ConnectivityManager.
                    if (capabilities == null) {
                        Toast.makeText(activity, activity.getString(R.string.unknown_network_status), Toast.LENGTH_LONG).show();
                    }
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        Toast.makeText(activity, activity.getString(R.string.vpn_connection), Toast.LENGTH_LONG).show();
                    }
                }
                // The delay runs whether or not a warning was shown, so a toast stays on screen
                // for about a second before action 5 runs.
                new Handler(Looper.getMainLooper()).postDelayed(new MainTasks(activity, 5), 1000);
                return;
                        
            case 3:
                
                // The switch is skipped when the activity is already finishing or destroyed, so
                // TextActivity is never started from a dead activity.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Intent intent = new Intent(activity, TextActivity.class);
                    // NEW_TASK with CLEAR_TASK empties the current task before TextActivity
                    // starts, so back does not return to MainActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    activity.finish();
                    }
                return;
            case 4:
                activity.showMessage("Не удалось скачать обновление");
                return;
            case 5:
                ArrayList<String> settingsList = Utils.readSettings(activity);
                // get(2) throws if fewer than three settings are read, and parseInt throws
                // NumberFormatException on a non-numeric third entry.
                activity.pendingTask = new TcpClient(new PacketData(33, 63, Integer.parseInt(settingsList.get(2))), activity);
                return;
            default:
                activity.finishAffinity();
          }
    }
}
