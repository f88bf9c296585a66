/*
 * Base for the screen tests: it wipes and rebuilds the emulated storage and resets the shared
 * static settings before each test, starts MainActivity under Robolectric, and drives taps, list
 * rows and dialogs. Each driver step ends in settle(), which waits for the app's worker threads
 * and then runs what they posted to the main looper, so a test can check the screen right after
 * the step.
 */
package com.norsatec.videojoiner;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Runs the app from MainActivity on folders made under the emulated external storage. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Set by start(); the tap helpers find their views in it, so start() must run before them.
     */
    protected MainActivity activity;

    protected static File sdcard(String path) {
        return new File(MainActivity.SETTING.getSdcard() + "/" + path);
    }

    /**
     * Deletes the children first because File.delete fails on a folder that is not empty;
     * listFiles gives null for a plain or missing file, which ends the recursion.
     */
    protected static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }

    @Before
    public void clearStorage() {
        // MainActivity.SETTING is static and outlives each test, so its output folder, format and
        // cache flag are reset here along with the files.
        delete(new File(MainActivity.SETTING.getSdcard()));
        new File(MainActivity.DATA_PATH + "/" + MainActivity.PKG_NAME).mkdirs();
        MainActivity.SETTING.setOutputPath(sdcard("out").getPath());
        MainActivity.SETTING.setOutputFormat(".mp4");
        MainActivity.SETTING.setRemoveCache(false);
    }

    /** A folder under the storage holding copies of the test segments of one format. */
    protected File videoFolder(String path, String format, String... names) throws Exception {
        File dir = sdcard(path);
        dir.mkdirs();
        File source = new File(getClass().getResource("/segments/" + format).toURI());
        for (int i = 0; i < names.length; i++) {
            // Copies alternate between the two sample segments: names {a, b, c} get segments 1, 2
            // and 1 of the format.
            Files.copy(new File(source, (i % 2 + 1) + "." + format).toPath(), new File(dir, names[i]).toPath());
        }
        return dir;
    }

    protected static void writeRules(String rules) throws IOException {
        Files.write(new File(MainActivity.PATTERNS_FILE).toPath(), rules.getBytes(StandardCharsets.UTF_8));
    }

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets the app's own threads finish, then runs what they posted to the main looper. */
    protected static void settle() {
        // Polls every 10 ms for at most 20 s; a thread counts only if its own class lies in the
        // app's package, so plain Thread objects are not waited for.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling inside the loop lets posted work run, and that work may start further threads
            // before the check.
            ShadowLooper.idleMainLooper();
            boolean running = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                running |= thread.isAlive() && thread.getClass().getName().startsWith("com.norsatec.");
            }
            if (!running) break;
            if (System.currentTimeMillis() > end) fail("the app's threads did not finish");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs what the final thread posted before it ended.
        ShadowLooper.idleMainLooper();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    protected void tapRow(int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // The row view is built fresh from the adapter, and both position and id are the row
        // index.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    protected static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static void press(int button) {
        dialog().getButton(button).performClick();
        settle();
    }

    protected static final int OK = DialogInterface.BUTTON_POSITIVE;
    protected static final int CANCEL = DialogInterface.BUTTON_NEGATIVE;
}
