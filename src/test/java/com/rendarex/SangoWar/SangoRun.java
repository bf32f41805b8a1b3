package com.rendarex.SangoWar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rendarex.sdk.AppVersion;
import com.rendarex.server.UpdateServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The README's run (not one of the tests): starts the update server stand-in on the folder given in
// -Dupdate.server (none: no server) at the app's web URL, starts the app, prints its screen as it
// changes, then the app's files.
@RunWith(RobolectricTestRunner.class)
public class SangoRun {
    @Test
    public void run() throws Exception {
        String folder = System.getProperty("update.server", "");
        UpdateServer server = folder.isEmpty() ? null : new UpdateServer(new File(folder),
                new URL(AppVersion.getWebUrl(RuntimeEnvironment.getApplication())).getPort());
        SangoActivity activity = Robolectric.buildActivity(SangoActivity.class).setup().get();
        int shown = 0;
        boolean running;
        do {
            running = activity.worker.isAlive();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            String text = activity.screen.getText().toString();
            System.out.print(text.substring(shown));
            shown = text.length();
        } while (running);
        System.out.println("app files:");
        Path data = activity.getDataDir().toPath();
        try (Stream<Path> files = Files.walk(data)) {
            files.filter(Files::isRegularFile).forEach(file ->
                    System.out.println(data.relativize(file) + " " + file.toFile().length()));
        }
        if (server != null) {
            server.stop();
        }
    }
}
