/*
 * Runs once on an executor thread and downloads the file at url for one of two activities,
 * selected by flag. Flag 0 expects a MainActivity, and any other flag expects a TextActivity.
 * Progress goes through a ProgressCallback built on the same handler. A DeferredTask carrying the
 * downloaded File is posted on success, and an activity-specific error task is posted on failure.
 */
package app.connection;

import android.os.Handler;

import java.io.File;
import java.util.concurrent.ExecutorService;

import androidx.appcompat.app.AppCompatActivity;

import ru.cylarix.sa.MainActivity;
import ru.cylarix.sa.TextActivity;

import task.DeferredTask;
import task.ProgressCallback;
import util.Utils;

/**
 * Фоновая задача скачивания файла. Результат или ошибка передаются в главный поток через {@link Handler},
 * после чего пул потоков останавливается.
 */
public final class DownloadTask implements Runnable {

    public final AppCompatActivity activity;
    public final String url;
    public final Handler handler;
    public final ExecutorService executor;
    public final int flag;
    
    public DownloadTask(AppCompatActivity activity, String url, Handler handler, ExecutorService executor, int flag) {
        this.flag = flag;
        this.activity = activity;
        this.url = url;
        this.handler = handler;
        this.executor = executor;
    }

    @Override
    public final void run() {
        
        switch (flag) {
            case 0:
                MainActivity mainActivity = (MainActivity) activity;
                try {
                    File file = Utils.downloadFile(mainActivity, url, new ProgressCallback(mainActivity, handler, 16, false));
                    handler.post(new DeferredTask(2, mainActivity, file));
                } catch (Exception e) {
                    // Any exception from the download or from building the DeferredTask lands
                    // here. MainTasks action 4 shows the download-failure message.
                    handler.post(new MainTasks(mainActivity, 4));
                } finally {
                    // shutdown runs on both paths. It lets this task finish but makes the executor
                    // reject any later submissions.
                    executor.shutdown();
                }
                return;
            default:
                TextActivity textActivity = (TextActivity) activity;
                try {
                    File file = Utils.downloadFile(textActivity, url, new ProgressCallback(textActivity, handler, 17, false));
                    handler.post(new DeferredTask(3, textActivity, file));
                } catch (Exception e) {
                    handler.post(new ActivityUiTask(textActivity, 2));
                } finally {
                    executor.shutdown();
                }
        }
    }
}
