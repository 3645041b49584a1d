/*
 * Drives CheckActivity's hot update from start until it launches MainActivity. Each test writes
 * version_config.json and so_<version>_v7/v8 archives into a fresh temp folder, points the DIR
 * property at it, and relies on the server from GameHost.startServer to serve those files.
 * Boostrap's static baseSoDir and updateDir are nulled first, so the asserts see only what this
 * run set. Cases cover stored zip, 7z, deflated zip, MD5 mismatch, refused connection and the
 * auditing and underMark flags. tearDown restores DIR, clears REFUSE and deletes the folder.
 */
package com.unity3d.hookplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.zenvitec.tianci_hw.GameHost;
import com.zenvitec.tianci_hw.MainActivity;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** CheckActivity's hot update against the server stand-in, from a hot-update folder per test. */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {

    /**
     * Names the folder whose files the tests expect the server to hand out as config and patches.
     */
    private static final String DIR = "platform.stub.hotupdate.dir";
    private static final String REFUSE = "platform.stub.refuse";

    /**
     * The value before the test; null means the property was unset.
     */
    private String oldDir;
    private File dir;

    @Before
    public void setUp() throws IOException {
        oldDir = System.getProperty(DIR);
        // A new folder per test, so no config or archive from another test can be served.
        dir = Files.createTempDirectory("hotupdate").toFile();
        System.setProperty(DIR, dir.getPath());
        GameHost.startServer();
        // These fields are static and outlive a test; stale values would make the assertNull
        // checks meaningless.
        Boostrap.baseSoDir = null;
        Boostrap.updateDir = null;
    }

    @After
    public void tearDown() {
        System.clearProperty(REFUSE);
        // System.setProperty rejects a null value, so an unset property must be cleared instead.
        if (oldDir == null) {
            System.clearProperty(DIR);
        } else {
            System.setProperty(DIR, oldDir);
        }
        CheckActivity.deleteFile(dir);
    }

    @Test
    public void higherSoResIsDownloadedCheckedUnpackedAndRecorded() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // 1536 KiB of zeros (1,572,864 bytes); the download tip then shows roughly 1.5 MB of 1.5
        // MB, and the size assert compares this exact count.
        files.put("libil2cpp.so", new byte[1536 * 1024]);
        files.put("Data/Managed/Metadata/global-metadata.dat", text("metadata 2"));
        byte[] patch = zip(files);
        writePatch(2, patch);
        // The MD5 is taken over the exact archive bytes the server will send, in uppercase hex.
        writeConfig("{\"auditing\":false,\"underMark\":false,\"soRes\":2,\"soMd5\":\"" + md5(patch) + "\"}");

        // The controller is not set up in one step, so the tip watcher can be attached after
        // create builds the views and before start begins the download.
        ActivityController<CheckActivity> controller = Robolectric.buildActivity(CheckActivity.class);
        // the tips are watched from onCreate on: a quick download posts them all at once
        CheckActivity check = controller.create().get();
        List<String> tips = watchTip(check);
        controller.start().postCreate(null).resume().visible();
        awaitGameStarted(check);

        // Both format arguments are the full size, so this is the tip shown once every byte has
        // arrived.
        String mb = String.format(check.getStringValue("downloadTip", "string"),
                patch.length / 1024f / 1024f, patch.length / 1024f / 1024f);
        assertTrue(tips + "", tips.contains(mb));
        assertTrue(tips + "", tips.contains(String.format(check.getStringValue("unpackResTip", "string"), 100f)));
        File sof = new File(check.getFilesDir(), "sof");
        assertEquals(1536 * 1024, new File(sof, "libil2cpp.so").length());
        assertEquals("metadata 2", read(new File(sof, "Data/Managed/Metadata/global-metadata.dat")));
        // The downloaded archive must be gone once its contents are unpacked into sof.
        assertFalse(new File(check.getFilesDir(), "patch.zip").exists());
        // After an update, updateDir points at the unpacked folder and baseSoDir at the files
        // folder.
        assertEquals(sof.getPath(), Boostrap.updateDir);
        assertEquals(check.getFilesDir().getPath(), Boostrap.baseSoDir);

        // The version is recorded: the next start finds nothing newer and downloads nothing.
        new File(dir, "so_2_v7.zip").delete();
        // With both archives deleted, the second start can't fetch version 2 again even if it
        // tried.
        new File(dir, "so_2_v8.zip").delete();
        // Reset so the next assertNull shows that the second start chose not to update at all.
        Boostrap.updateDir = null;
        awaitGameStarted(Robolectric.buildActivity(CheckActivity.class).setup().get());
        assertNull(Boostrap.updateDir);
        assertEquals("metadata 2", read(new File(sof, "Data/Managed/Metadata/global-metadata.dat")));
    }

    @Test
    public void sevenZipPatchWhereUse7zIsSet() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("libil2cpp.so", text("il2cpp 3"));
        files.put("Data/Managed/Metadata/global-metadata.dat", text("metadata 3"));
        byte[] patch = sevenZ(files);
        writePatch(3, patch);
        writeConfig("{\"soRes\":3,\"soMd5\":\"" + md5(patch) + "\"}");

        ActivityController<CheckActivity> controller = Robolectric.buildActivity(CheckActivity.class);
        // The private use7z field is set on the controller's instance before setup, so the flag is
        // already in place when the lifecycle runs.
        Field use7z = CheckActivity.class.getDeclaredField("use7z");
        use7z.setAccessible(true);
        use7z.setBoolean(controller.get(), true);
        CheckActivity check = controller.setup().get();
        awaitGameStarted(check);

        assertEquals("il2cpp 3", read(new File(check.getFilesDir(), "sof/libil2cpp.so")));
        assertEquals("metadata 3", read(new File(check.getFilesDir(), "sof/Data/Managed/Metadata/global-metadata.dat")));
    }

    @Test
    public void deflatedZipWithSizesAfterTheDataIsUnpackedInFull() throws Exception {
        // A default ZipEntry is deflated with size and CRC unknown, so ZipOutputStream writes them
        // after the data and the local header holds zeros; the unpacker must read the whole entry
        // regardless.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("libil2cpp.so"));
            zip.write(text("il2cpp 5"));
        }
        byte[] patch = out.toByteArray();
        writePatch(5, patch);
        writeConfig("{\"soRes\":5,\"soMd5\":\"" + md5(patch) + "\"}");

        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        awaitGameStarted(check);

        assertEquals("il2cpp 5", read(new File(check.getFilesDir(), "sof/libil2cpp.so")));
    }

    @Test
    public void wrongMd5DownloadsAgain() throws Exception {
        // The config carries the good archive's MD5 while the server first hands out the bad one.
        Map<String, byte[]> good = new LinkedHashMap<>();
        good.put("libil2cpp.so", text("il2cpp 4"));
        Map<String, byte[]> bad = new LinkedHashMap<>();
        bad.put("libil2cpp.so", text("broken"));
        byte[] patch = zip(good);
        writePatch(4, zip(bad));
        writeConfig("{\"soRes\":4,\"soMd5\":\"" + md5(patch) + "\"}");

        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        // The toast shows the mismatch was caught, and no MainActivity start may follow it.
        GameHost.await("the MD5 mismatch", () -> "error md5".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(check).peekNextStartedActivity());
        // The good archive is swapped in while the same activity keeps running, so a later
        // successful start means it downloaded again by itself.
        writePatch(4, patch);
        awaitGameStarted(check);

        assertEquals("il2cpp 4", read(new File(check.getFilesDir(), "sof/libil2cpp.so")));
    }

    @Test
    public void unreachableServerRetriesOnceThenOffersRetryOrQuit() throws Exception {
        // soRes 1 with an empty MD5; the refused connection means the config itself never arrives.
        writeConfig("{\"soRes\":1,\"soMd5\":\"\"}");
        System.setProperty(REFUSE, "true");

        CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
        GameHost.await("the retry/quit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int asked = 0;
        // Every CheckActivity log line with this exact message marks one config request; two are
        // expected before the dialog is shown.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CheckActivity")) {
            asked += item.msg.equals("开始下载config文件") ? 1 : 0;
        }
        assertEquals(2, asked);
        assertEquals(check.getStringValue("noNetTip", "string"), shadowOf(dialog).getMessage().toString());
        assertEquals(check.getStringValue("noTip", "string"),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // Cleared before Retry is pressed, so the next attempt reaches the server and the game
        // starts.
        System.clearProperty(REFUSE);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitGameStarted(check);
    }

    @Test
    public void auditingOrUnderMarkSkipsTheUpdate() throws Exception {
        // soRes 9 has no archive on the server, so each flag must skip the update entirely; sof
        // must still exist, since list() returns null for a missing folder.
        for (String flag : new String[] {"auditing", "underMark"}) {
            writeConfig("{\"" + flag + "\":true,\"soRes\":9,\"soMd5\":\"\"}");
            CheckActivity check = Robolectric.buildActivity(CheckActivity.class).setup().get();
            awaitGameStarted(check);
            assertNull(flag, Boostrap.updateDir);
            assertEquals(flag, 0, new File(check.getFilesDir(), "sof").list().length);
        }
    }

    /**
     * getNextStartedActivity takes started intents off the queue one at a time, so the poll moves
     * past other intents until MainActivity's appears.
     */
    private static void awaitGameStarted(Activity check) {
        GameHost.await("MainActivity started", () -> {
            Intent intent = shadowOf(check).getNextStartedActivity();
            return intent != null && MainActivity.class.getName().equals(intent.getComponent().getClassName());
        });
        // the worker thread starts the game while its last tips still wait on the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records every text the tip line shows. */
    private static List<String> watchTip(Activity check) {
        List<String> tips = new ArrayList<>();
        // Only StrokeTextView children of the content view are watched; every text they take
        // afterwards is appended in order.
        ViewGroup content = check.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof StrokeTextView) {
                ((StrokeTextView) child).addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void afterTextChanged(Editable s) {
                        tips.add(s.toString());
                    }
                });
            }
        }
        return tips;
    }

    private void writeConfig(String json) throws IOException {
        write(new File(dir, "version_config.json"), text(json));
    }

    /** The same patch for both ABIs, since the test host may be either. */
    private void writePatch(int version, byte[] patch) throws IOException {
        // Both ABI names get identical bytes, so whichever archive CheckActivity asks for matches
        // the configured MD5.
        write(new File(dir, "so_" + version + "_v7.zip"), patch);
        write(new File(dir, "so_" + version + "_v8.zip"), patch);
    }

    /** Replaces the file at once, so the server never reads half of it. */
    private static void write(File file, byte[] bytes) throws IOException {
        // The bytes go to a sibling .part file and are then moved over the target in one step, so
        // any read sees either the old file or the new one.
        File part = new File(file.getPath() + ".part");
        Files.write(part.toPath(), bytes);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** A zip with sizes in the entry headers (stored), as a packing tool writes it to a file. */
    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                CRC32 crc = new CRC32();
                crc.update(file.getValue());
                // STORED entries need size and CRC set before putNextEntry, otherwise
                // ZipOutputStream throws a ZipException; that is also what puts the sizes in the
                // headers.
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(file.getValue().length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] sevenZ(Map<String, byte[]> files) throws IOException {
        // SevenZOutputFile writes to a file rather than a stream, so the archive is built in a
        // temp file, read back and the file deleted.
        File file = File.createTempFile("patch", ".7z");
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                // The entry is named by the map key; no file at that path is read, and the bytes
                // come from the write call that follows.
                out.putArchiveEntry(out.createArchiveEntry(new File(f.getKey()), f.getKey()));
                out.write(f.getValue());
                out.closeArchiveEntry();
            }
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive, and %032X pads it to 32 uppercase hex digits, so a
        // digest starting with byte 0x0A still gives "0A…".
        return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String read(File file) throws IOException {
        // Archive contents were written as UTF-8 by text, so they are read back the same way for
        // the equality checks.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
