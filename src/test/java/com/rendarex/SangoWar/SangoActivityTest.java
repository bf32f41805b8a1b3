/*
 * Robolectric tests of SangoActivity's updater against an UpdateServer bound to the port of the
 * app's web URL. serve writes a version.xml listing a version, a so_download flag, a download URL
 * and one <f> entry per file (name, size, MD5, folder), then starts the server. start launches the
 * activity, waits for its worker thread and runs the main looper. The tests then check the status
 * lines on the screen and the files the app wrote.
 */
package com.rendarex.SangoWar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.rendarex.sdk.AppVersion;
import com.rendarex.server.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SangoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's own web URL; the server is bound to its port so the app's requests reach it.
     */
    private final String base = AppVersion.getWebUrl(app);
    /**
     * Matches the app's existing datas/notice.txt, as sameVersionAndFilesNeedNoUpdate shows, so
     * serving it means no change.
     */
    private final byte[] asset = "SangoWar game data, first package\n".getBytes();
    private UpdateServer server;
    private File folder;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    // the server's version folder "res" with its version.xml and files; the server starts on the app's port
    private void serve(int version, int soDownload, byte[] notice, byte[] zip) throws Exception {
        // The folder is named res, so the server serves it at /res/ and the download URL is base +
        // "res/".
        folder = tmp.newFolder("res");
        serve(version, soDownload, "res/", file("datas", "notice.txt", notice) + file("armeabi-v7a", "libclient.zip", zip));
    }

    // the same with the given download url path under the server and <f> entries
    private void serve(int version, int soDownload, String path, String files) throws Exception {
        // For example, version 1 with so_download 1 gives
        // <data><version>1</version><so_download>1</so_download><download_url>base +
        // res/</download_url> followed by the <f> entries.
        String xml = "<data><version>" + version + "</version><so_download>" + soDownload
                + "</so_download><download_url>" + base + path + "</download_url>" + files + "</data>";
        Files.write(new File(folder, "version.xml").toPath(), xml.getBytes());
        server = new UpdateServer(folder, new URL(base).getPort());
    }

    /**
     * The size and MD5 in the entry are taken from the data written now, so a file overwritten
     * later no longer matches its entry.
     */
    private String file(String dir, String name, byte[] data) throws Exception {
        new File(folder, dir).mkdirs();
        Files.write(new File(folder, dir + "/" + name).toPath(), data);
        return "<f><n>" + name + "</n><s>" + data.length + "</s><m>" + md5(data) + "</m><d>" + dir + "</d></f>";
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest non-negative, and %032x pads it to 32 lowercase hex digits, so
        // digests with leading zero bytes keep them.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /**
     * Builds a zip with one stored entry named libclient.so holding the given bytes.
     */
    private static byte[] zip(byte[] so) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        ZipEntry entry = new ZipEntry("libclient.so");
        CRC32 crc = new CRC32();
        crc.update(so);
        // A STORED entry needs its size and CRC set before putNextEntry, otherwise ZipOutputStream
        // throws a ZipException.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(so.length);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(so);
        zip.close();
        return out.toByteArray();
    }

    // starts the app as its launcher does and returns what its screen shows once the updater has ended
    private SangoActivity start() throws Exception {
        SangoActivity activity = Robolectric.buildActivity(SangoActivity.class).setup().get();
        // Waits at most 30 s for the updater thread; a longer run lets the test go on with partial
        // screen text.
        activity.worker.join(30000);
        // Screen updates posted from the worker run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void updateDownloadsChangedDataAndLibraryThenStartsUpToDate() throws Exception {
        byte[] notice = "SangoWar game data, second package\n".getBytes();
        byte[] so = "native library".getBytes();
        // With so_download set to 1, the zip goes to the private libs folder and is unpacked
        // there.
        byte[] zip = zip(so);
        serve(1, 1, notice, zip);
        SangoActivity activity = start();
        File libs = app.getDir("libs", Context.MODE_PRIVATE);
        assertArrayEquals(notice, read(new File(app.getFilesDir(), "datas/notice.txt")));
        assertArrayEquals(zip, read(new File(libs, "libclient.zip")));
        assertArrayEquals(so, read(new File(libs, "libclient.so")));
        // Only after a successful update does the stored version.xml record the new file's MD5.
        assertTrue(new String(read(new File(app.getFilesDir(), "version.xml"))).contains(md5(notice)));
        // The data phase counts the notice and the zip together. For example, the 35-byte notice
        // plus the zip gives progress 0/total, followed by a separate 0/so.length phase for
        // unpacking.
        long total = notice.length + zip.length;
        String library = "library " + libs.getPath() + "/libclient.so\n";
        String text = activity.screen.getText().toString();
        assertTrue(text, text.startsWith("status 1: update available\nprogress 0/" + total + " aaa\n"));
        assertTrue(text, text.contains("progress " + total + "/" + total + "\nprogress 0/" + so.length + " so\n"));
        assertTrue(text, text.endsWith("progress " + so.length + "/" + so.length + "\nstatus 0: up to date\n" + library));
        // A second start finds nothing to download and shows the library from the libs folder.
        assertEquals("status 0: up to date\n" + library, start().screen.getText().toString());
    }

    @Test
    public void fileAlteredInTransitIsDownloadErrorAndNotRecorded() throws Exception {
        byte[] notice = "SangoWar game data, second package\n".getBytes();
        serve(1, 0, notice, zip(new byte[1]));
        // The served file no longer matches the MD5 listed for it, so the check fails with status
        // 7 and the new MD5 is not recorded.
        Files.write(new File(folder, "datas/notice.txt").toPath(), "SangoWar game data, SECOND package\n".getBytes());
        String text = start().screen.getText().toString();
        assertTrue(text, text.endsWith("status 7: download error\n"));
        assertFalse(new String(read(new File(app.getFilesDir(), "version.xml"))).contains(md5(notice)));
    }

    @Test
    public void libraryZipThatFailsToUnzipIsDownloadError() throws Exception {
        // Cutting the zip to 500 bytes ends it inside the 1000-byte stored entry. file() lists the
        // MD5 of the cut bytes, so the download verifies but unpacking fails.
        byte[] zip = Arrays.copyOf(zip(new byte[1000]), 500);
        serve(1, 1, asset, zip);
        String text = start().screen.getText().toString();
        assertTrue(text, text.endsWith("status 7: download error\n"));
        assertFalse(new String(read(new File(app.getFilesDir(), "version.xml"))).contains(md5(zip)));
    }

    @Test
    public void fileListedOutsideTheAppFolderIsNotWritten() throws Exception {
        // The string form of serve does not create the folder, so it is made here.
        folder = tmp.newFolder("res");
        // The entry is placed at the folder root with its folder changed to "..". The URL
        // res/x/../notice.txt still finds the file, but writing it would land outside the files
        // folder, so the app reports status 7.
        serve(1, 0, "res/x/", file("", "notice.txt", asset).replace("<d></d>", "<d>..</d>"));
        String text = start().screen.getText().toString();
        assertTrue(text, text.endsWith("status 7: download error\n"));
        assertFalse(new File(app.getFilesDir().getParentFile(), "notice.txt").exists());
    }

    @Test
    public void sameVersionAndFilesNeedNoUpdate() throws Exception {
        // Version 1 with the app's own data needs no update, and without a so download the library
        // comes from nativeLibraryDir.
        serve(1, 0, asset, zip(new byte[1]));
        SangoActivity activity = start();
        assertArrayEquals(asset, read(new File(app.getFilesDir(), "datas/notice.txt")));
        assertEquals("status 0: up to date\nlibrary " + new File(app.getApplicationInfo().nativeLibraryDir,
                "libclient.so").getPath() + "\n", activity.screen.getText().toString());
    }

    @Test
    public void otherServerVersionIsWrongAppVersion() throws Exception {
        // The app's version is 1, as the other tests serve it, so 2 is reported as a wrong app
        // version.
        serve(2, 1, asset, zip(new byte[1]));
        assertEquals("status 4: wrong app version\n", start().screen.getText().toString());
    }

    @Test
    public void noServerIsRemoteDataError() throws Exception {
        // No server is started, so nothing answers on the port and the app reports a remote data
        // error.
        assertEquals("status 6: remote data error\n", start().screen.getText().toString());
    }
}
