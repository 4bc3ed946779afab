/*
 * Shows a scrollable list of id/text pairs from a server and handles the server's packets. A first
 * batch can be restored at startup from a serialized file in app storage. TcpClient objects report
 * back through onPacket or onClosed; their packets can append or replace list items, offer an app
 * update, start a download or clear the cache. loadAneks is the shared path that turns packet data
 * into list entries and records the first and last ids in the "SaData" preferences. The busy flag,
 * set by the update button and cleared in hideProgress, stops the theme and update buttons from
 * overlapping; success and failure paths end in hideProgress.
 */
package ru.cylarix.sa;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.connection.PacketListener;
import app.connection.DownloadTask;
import app.connection.TextAdapter;
import app.connection.TcpClient;
import app.connection.ActivityUiTask;
import app.connection.LayoutListener;
import app.connection.ScrollListener;
import app.connection.UpdateDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.Utils;

/**
 * Acts as the PacketListener for its own TcpClient instances, so network results arrive through
 * onPacket and onClosed.
 */
public class TextActivity extends AppCompatActivity implements PacketListener {

    public LinearLayout statusLayout;
    public ProgressBar loadingProgress, updateProgress;
    public ConstraintLayout rootLayout;
    public ImageButton themeButton;
    public RecyclerView recyclerView;
    public UpdateDialogFragment updateDialog;
    public TextAdapter adapter;
    public FragmentManager fragmentManager;
    /**
     * Each request replaces its field with a new client, and the fields are kept so onDestroy can
     * disconnect whichever clients exist.
     */
    public TcpClient anekRequest, resumeRequest, extraRequest;
    /**
     * The same list object is handed to the adapter as its items, so any change here must be
     * followed by an adapter notification; it holds Pair<String, String> entries of id and text.
     */
    public ArrayList aneks;
    public volatile boolean busy = false;
    /**
     * Set back to 0 whenever a packet replaces the whole list.
     */
    public volatile int scrollToPosition = 0;
    public String updateUrl;
    /**
     * When true, showError schedules ActivityUiTask state 3 after 1200 ms, and a refused install
     * permission calls finishAffinity.
     */
    public volatile boolean finishOnFailure = false;

    private static final int ACTION_MANAGE_UNKNOWN_APP_SOURCES_REQUEST_CODE = 2131296261;

    /**
     * Resets the progress UI before showing the toast, so the screen is usable again even when
     * finishOnFailure later closes it.
     */
    public final void showError(String message) {
        hideProgress();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        if (finishOnFailure) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new ActivityUiTask(this, 3), 1200);
        }
    }
    /**
     * Each view is null-checked, so this can run whichever view fields are still unset; clearing
     * FLAG_NOT_TOUCHABLE restores touch input if the window has it.
     */
    public final void hideProgress() {
        busy = false;
        if (updateProgress != null)
            updateProgress.setVisibility(View.INVISIBLE);
        if( statusLayout != null )
            statusLayout.setVisibility(View.GONE);
        if( loadingProgress != null )
            loadingProgress.setVisibility(View.GONE);
        if (themeButton != null)
            themeButton.setEnabled(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // FLAG_LAYOUT_NO_LIMITS lets content draw under the status bar, which is why the top bar,
        // button row and list are offset by hand below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
        setContentView(R.layout.activity_text);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        loadingProgress = findViewById(R.id.mainProgressBar);
        statusLayout = findViewById(R.id.loadStatusLayout);
        aneks = new ArrayList<>();
        rootLayout = findViewById(R.id.root);
        themeButton = findViewById(R.id.themeBtn);
        updateProgress = findViewById(R.id.updateProgressBar);
        updateProgress.setVisibility(View.INVISIBLE);
        recyclerView = findViewById(R.id.anekList);

        View topBar = findViewById(R.id.top_bar);
        View buttonRow = findViewById(R.id.btn_row);

        // Верхняя панель занимает строку состояния и ещё 84dp, ряд кнопок отступает на 9dp ниже строки состояния
        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the platform dimen is not found, the id is 0 and the status bar height is taken as 0.
        int statusBarHeight = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;
        // Converts 84dp to pixels: at density 2.75 this is 231 px, and with a 66 px status bar the
        // top area becomes 297 px.
        int topBarHeightPx = Math.round(84 * getResources().getDisplayMetrics().density);
        int totalTopHeightPx = statusBarHeight + topBarHeightPx;

        int buttonRowStatusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int buttonRowGapBottomPx =
                buttonRowStatusBarId > 0
                        ? getResources().getDimensionPixelSize(buttonRowStatusBarId)
                        : 0;
        int desiredGapPx = Math.round(9 * getResources().getDisplayMetrics().density);
        // At density 2.75, 9dp rounds to 25 px, so with a 66 px status bar the button row gets a
        // 91 px top margin.
        int totalButtonMarginTopPx = buttonRowGapBottomPx + desiredGapPx;

        int listPaddingPx = Math.round(4 * getResources().getDisplayMetrics().density);

        ViewGroup.MarginLayoutParams topBarLp = (ConstraintLayout.LayoutParams) topBar.getLayoutParams();
        topBarLp.topMargin = 0;
        topBarLp.height = totalTopHeightPx;
        topBar.setLayoutParams(topBarLp);

        ViewGroup.MarginLayoutParams buttonLp = (ConstraintLayout.LayoutParams) buttonRow.getLayoutParams();
        buttonLp.topMargin = totalButtonMarginTopPx;
        buttonRow.setLayoutParams(buttonLp);

        // With clipping off and the top padding set, the first item starts below the top bar but
        // rows can still scroll underneath it.
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                totalTopHeightPx + listPaddingPx,
                recyclerView.getPaddingRight(),
                recyclerView.getPaddingBottom()
        );
        PacketData packetData = null;
        // openFileInput takes only the file name and resolves it in the same files directory that
        // getFilesDir returns.
        File inputFile = new File(getFilesDir().getAbsolutePath() + "/packetData.tmp");
        try (FileInputStream fis = openFileInput(inputFile.getName());
             ObjectInputStream ois = new ObjectInputStream(fis)) {
            Object obj = ois.readObject();
            packetData = obj instanceof PacketData ? (PacketData) obj : null;
        } catch (IOException | ClassNotFoundException ignored) {
            packetData = null;
        } finally {
            // The file is deleted whether or not reading succeeded, so a saved batch is used at
            // most once.
            if (inputFile.exists()) {
                inputFile.delete();
            }

        }
        if(packetData != null) {
            // Runs before the adapter exists, so filling the list needs no notification; the
            // adapter sees these items when it is attached.
            loadAneks(packetData, false);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        adapter = new TextAdapter();
        adapter.inflater = LayoutInflater.from(this);
        adapter.items = aneks;
        adapter.activity = this;
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ScrollListener(this));

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this, 0));

    }

    @Override
    public final void onDestroy() {
        if(anekRequest != null)
            anekRequest.disconnect();
        if(resumeRequest != null)
            resumeRequest.disconnect();
        if(extraRequest != null)
            extraRequest.disconnect();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume builds a new client with packet (0x21, 0x42, 0) and replaces the previous
        // reference.
        resumeRequest = new TcpClient(new PacketData(0x21, 0x42, 0), this);
    }

    public void theme_btn_click(View view) {
        // Taps are ignored while a request is in progress or the list is still scrolling.
        if (busy || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        // Entry 0 of the settings list is the theme name; any value other than "WhiteTheme"
        // switches to the white theme.
        String theme = Utils.readSettings(this).get(0);
        if (theme.equals("WhiteTheme"))
            applyTheme("BlackTheme");
        else
            applyTheme("WhiteTheme");
    }

    public void update_btn_click(View view) {
        if (busy || recyclerView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
            return;
        }
        // Marks the screen busy and disables the theme button until hideProgress runs on success
        // or failure.
        busy = true;
        themeButton.setEnabled(false);
        updateProgress.setVisibility(View.VISIBLE);
        SharedPreferences Data = view.getContext().getSharedPreferences("SaData", Context.MODE_PRIVATE);
        SharedPreferences.Editor ED = Data.edit();
        // LastAnek is reset to "0" before the request is built from the settings.
        ED.putString("LastAnek", "0");
        ED.apply();
        requestAnek();
    }

    /**
     * Saves the chosen theme as UserTheme and sets the root background. Rows are then rebound; the
     * adapter null check covers calls made before onCreate creates it.
     */
    public final void applyTheme(String theme) {
        if( theme.equals("WhiteTheme")) {
            SharedPreferences Data = getSharedPreferences("SaData", Context.MODE_PRIVATE);
            SharedPreferences.Editor ED = Data.edit();
            ED.putString("UserTheme", "WhiteTheme");
            ED.apply();
            themeButton.setImageResource(R.mipmap.moon_top_button);
            rootLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.holoWhite));
        } else {
            SharedPreferences Data = getSharedPreferences("SaData", Context.MODE_PRIVATE);
            SharedPreferences.Editor ED = Data.edit();
            ED.putString("UserTheme", "BlackTheme");
            ED.apply();
            themeButton.setImageResource(R.mipmap.moon_top_button);
            rootLayout.setBackgroundColor(ContextCompat.getColor(this,R.color.background_dark));
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pairs ids and texts by index and keeps an entry only if both are non-null and the trimmed id
     * parses to a positive int. For example, ids [" 12", "x", "0", "9"] with four texts keep "12"
     * and "9". FirstAnek becomes "12" and LastAnek "8", and 2 is returned. If nothing is kept, it
     * shows a toast and returns 0 without touching the list.
     */
    public final int loadAneks(PacketData packetData, boolean clear) {
        ArrayList<Pair<String, String>> newAneks = new ArrayList<>();
        String newFirstAnek = null;
        int lastAnekNumber = 0;
        if (packetData != null) {
            List<String> ids = packetData.getNewAneksId();
            List<String> texts = packetData.getAneksData();
            if (ids != null && texts != null && !ids.isEmpty() && !texts.isEmpty()) {
                // When the two lists differ in length, entries past the shorter one are ignored.
                int size = Math.min(ids.size(), texts.size());
                for (int i = 0; i < size; i++) {
                    String idStr = ids.get(i);
                    String anekText = texts.get(i);
                    if (idStr != null && anekText != null) {
                        try {
                            idStr = idStr.trim();
                            int anekNumber = Integer.parseInt(idStr);
                            if (anekNumber <= 0) {
                                continue;
                            }
                            if (newFirstAnek == null) {
                                newFirstAnek = idStr;
                            }
                            newAneks.add(new Pair<>(idStr, anekText));
                            // This tracks the last accepted id in list order, not the smallest
                            // one.
                            lastAnekNumber = anekNumber;
                        } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                            // Пропускаем некорректные записи, но продолжаем обработку других данных
                        }
                    }
                }
            }
        }
        // This returns before clearing, so a replace request with no valid entries keeps the
        // current list.
        if (newAneks.isEmpty()) {
            hideProgress();
            Toast.makeText(this, "Пока нет новых анекдотов, попробуйте позже", Toast.LENGTH_SHORT).show();
            return 0;
        }

        if (clear) {
            aneks.clear();
        }
        aneks.addAll(newAneks);
        // The stored LastAnek is one below the last accepted id and never negative: a last id of 1
        // stores "0".
        lastAnekNumber--;
        lastAnekNumber = Math.max(lastAnekNumber, 0);

        String LastAnek = Integer.toString(lastAnekNumber);
        SharedPreferences Data = getSharedPreferences("SaData", Context.MODE_PRIVATE);
        SharedPreferences.Editor ED = Data.edit();
        ED.putString("LastAnek", LastAnek);
        ED.apply();
        Data = getSharedPreferences("SaData", Context.MODE_PRIVATE);
        ED = Data.edit();
        ED.putString("FirstAnek", newFirstAnek);
        ED.apply();
        hideProgress();
        return newAneks.size();
    }

    public final void requestAnek() {
        ArrayList<String> appData = Utils.readSettings(this);
        // Entry 1 of the settings list is parsed as the number sent with the request packet.
        int reqNum = Integer.parseInt(appData.get(1));
        anekRequest = new TcpClient(new PacketData(0x21, 0x3F, reqNum), this);
    }

    /**
     * Trims the stored URL; if it is empty, only ActivityUiTask state 0 is posted. Otherwise state
     * 1 is posted and a DownloadTask runs on a new single-thread executor. The task receives the
     * main-thread handler and the executor.
     */
    public final void startUpdate() {
        final Handler handler = new Handler(Looper.getMainLooper());
        String url = updateUrl != null ? updateUrl.trim() : "";
        if (url.isEmpty()) {
            handler.post(new ActivityUiTask(this, 0));
            return;
        }
        handler.post(new ActivityUiTask(this, 1));
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(new DownloadTask(this, url, handler, exec, 1));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the return from the install-permission screen opened by packet 67, checking the
        // permission again instead of trusting the result code.
        if (requestCode == ACTION_MANAGE_UNKNOWN_APP_SOURCES_REQUEST_CODE) {
            if (getPackageManager().canRequestPackageInstalls()) {
                startUpdate();
            } else {
                hideProgress();
                Toast.makeText(this, "Нет прав для обновления", Toast.LENGTH_LONG).show();
                if (finishOnFailure) finishAffinity();
            }
        }
    }

    /**
     * Synchronized so packets from different clients are handled one at a time.
     */
    @Override
    public final synchronized void onPacket(PacketData data) {
        // A null packet is handled like a dropped connection.
        if (data == null) {
            new IOException("Empty server response");
            onClosed();
            return;
        }
        switch (data.getCode()) {
            case 62: { // показываем диалог обновления
                // Shows the update dialog in state 0, with no version text.
                fragmentManager = getSupportFragmentManager();
                UpdateDialogFragment dialog = new UpdateDialogFragment();
                dialog.positiveLabel = "Обновить";
                dialog.negativeLabel = "Нет";
                dialog.textActivity = this;
                dialog.state = 0;
                updateDialog = dialog;
                // диалог нельзя закрыть без выбора
                dialog.setCancelable(false);
                // Before show the fragment may have no Dialog yet, so the fragment-level
                // setCancelable is what applies in that case.
                Dialog shownDialog = dialog.getDialog();
                if (shownDialog != null) {
                    shownDialog.setCancelable(false);
                }
                updateDialog.show(fragmentManager, "update");
                break;
            }
            case 64: { // добавляем анекдоты к существующим
                // The size is read before appending, so the inserted range starts at the old end:
                // 10 items plus 5 new gives notifyItemRangeInserted(10, 5).
                int currentCount = aneks.size();
                int addedCount = loadAneks(data, false);
                if (addedCount > 0) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    Objects.requireNonNull(adapter).notifyItemRangeInserted(currentCount, addedCount);
                }
                break;
            }
            case 65: { // заменяем список анекдотов
                // Passing true clears the list before the new entries are added, but only if at
                // least one entry is valid.
                int loadedCount = loadAneks(data, true);
                recyclerView.invalidate();
                if (loadedCount > 0) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    Objects.requireNonNull(adapter).notifyDataSetChanged();
                    scrollToPosition = 0;
                    recyclerView.scrollToPosition(0);
                }
                break;
            }
            case 67:
                // Keeps the URL in a field so startUpdate can read it, either now or after the
                // permission screen returns.
                updateUrl = data.getUpdateUrl();
                if (getPackageManager().canRequestPackageInstalls()) {
                    startUpdate();
                } else {
                    // The request code sent here is the one onActivityResult checks before
                    // starting the update.
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse("package:ru.cylarix.sa")), ACTION_MANAGE_UNKNOWN_APP_SOURCES_REQUEST_CODE);
                }
                break;
            // Shows the same update dialog in state 1, with the version name from the packet.
            case 68: { // доступно обновление - показываем диалог с номером новой версии
                fragmentManager = getSupportFragmentManager();
                String newVersion = data.getNewVersionName();
                UpdateDialogFragment dialog = new UpdateDialogFragment();
                dialog.positiveLabel = "Обновить";
                dialog.negativeLabel = "Нет";
                dialog.textActivity = this;
                dialog.state = 1;
                dialog.newVersion = newVersion;
                updateDialog = dialog;
                // диалог нельзя закрыть без выбора
                dialog.setCancelable(false);
                Dialog shownDialog = dialog.getDialog();
                if (shownDialog != null) {
                    shownDialog.setCancelable(false);
                }
                updateDialog.show(fragmentManager, "update");
                break;
            }
            case 69: {
                // Очищаем кэш
                File cacheDir = getCacheDir();
                // Only direct children of the cache directory are deleted, and delete results are
                // not checked.
                if (cacheDir.isDirectory()) {
                    String[] children = cacheDir.list();
                    if (children != null) {
                        for (String child : children) {
                            new File(cacheDir, child).delete();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onClosed() {
        hideProgress();
        Toast.makeText(this, "Не удалось подключиться к серверу, попробуйте позже", Toast.LENGTH_SHORT).show();
    }
}
