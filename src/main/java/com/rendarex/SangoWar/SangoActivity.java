package com.rendarex.SangoWar;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rendarex.update.Updater;

import java.io.File;

// The game's start: brings the game's resources up to date, then names the native library the game
// would load (the game engine itself is not part of this project)
public class SangoActivity extends Activity {
    // bytes the update has to download, set by Updater.checkUpdate
    public static long totalSize = 0;

    private static final String[] STATUS = {"up to date", "update available", "", "no network",
            "wrong app version", "local data error", "remote data error", "download error"};

    Updater updater;
    TextView screen;
    Thread worker;
    // total of the current step (download, unzip), sent with the step's first message
    private long progressTotal = 0;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Updater.DOWNLOAD_PROGRESS) {
                Bundle data = msg.getData();
                String file = data.getString(Updater.DOWNLOAD_FILE);
                if (file != null) {
                    progressTotal = data.getLong(Updater.DOWNLOAD_TOTAL_SIZE);
                }
                show("progress " + data.getLong(Updater.DOWNLOAD_SIZE)
                        + (progressTotal > 0 ? "/" + progressTotal : "")
                        + (file == null ? "" : " " + file));
                return;
            }
            show("status " + msg.what + ": " + STATUS[msg.what]);
            if (msg.what == Updater.NO_NEED_UPDATE) {
                show("library " + (updater.haveDownloadSo() ? updater.getSoFullPath()
                        : new File(getApplicationInfo().nativeLibraryDir, Updater.SO_NAME).getPath()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        updater = new Updater(this);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                updater.exportResource();
                int status = updater.checkUpdate();
                handler.sendEmptyMessage(status);
                if (status == Updater.UPDATE_AVAILABLE) {
                    updater.update(handler);
                }
            }
        });
        worker.start();
    }

    private void show(String line) {
        screen.append(line + "\n");
    }
}
