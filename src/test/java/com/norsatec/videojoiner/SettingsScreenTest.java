/*
 * Drives the settings tab and checks that each choice shows on screen, lands in the static SETTING
 * and in the settings file, and is read back by a fresh MainActivity.Setting. The folder chooser
 * is an alert dialog whose view holds the current folder's path as child 0 and the entries as a
 * list in child 1; open() taps an entry and reads the new path.
 */
package com.norsatec.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** The settings tab: output folder, format and cache removal, kept in the settings file. */
public class SettingsScreenTest extends AppTest {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps an entry of the open folder dialog and returns the folder it shows. */
    private static String open(String entry) {
        LinearLayout view = (LinearLayout) shadowOf(dialog()).getView();
        // The click passes no view, only the position of each entry equal to the name.
        ListView list = (ListView) view.getChildAt(1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) list.performItemClick(null, i, i);
        }
        return ((TextView) view.getChildAt(0)).getText().toString();
    }

    @Test
    public void settingsShowAtOnceAndAreReadBackAtTheNextStart() throws Exception {
        // The entries asserted below give the order: '..' first, then visible folders by name
        // ignoring case, then hidden ones, with plain files left out.
        for (String folder : new String[] { "out/beta", "out/Alpha", "out/.cache", "out/gamma" }) sdcard(folder).mkdirs();
        new File(sdcard("out"), "file.txt").createNewFile();
        String out = sdcard("out").getPath();
        start();
        click(R.id.setting);
        assertEquals(out, text(R.id.savePathText));

        click(R.id.savePath);
        ListView list = (ListView) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(1);
        String[] entries = { "..", "Alpha", "beta", "gamma", ".cache" };
        assertEquals(entries.length, list.getAdapter().getCount());
        for (int i = 0; i < entries.length; i++) assertEquals(entries[i], list.getAdapter().getItem(i));
        assertEquals(out + "/Alpha", open("Alpha"));
        // '..' moves back to the parent, so the next pick is made from out again.
        assertEquals(out, open(".."));
        assertEquals(out + "/beta", open("beta"));
        press(OK);
        assertEquals(out + "/beta", MainActivity.SETTING.getOutputPath());
        assertEquals(out + "/beta", text(R.id.savePathText));

        click(R.id.savePath);
        open("..");
        // Cancel leaves the output folder as it was, even after browsing.
        press(CANCEL);
        assertEquals(out + "/beta", MainActivity.SETTING.getOutputPath());

        click(R.id.videoFormat);
        // Item 1 of the format list is .flv; item 1 of the cache list turns removal on.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(".flv", text(R.id.videoFormatText));
        click(R.id.deleteCache);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("是", text(R.id.deleteCacheText));
        assertTrue(MainActivity.SETTING.getRemoveCache());

        File file = new File(MainActivity.DATA_PATH + "/" + MainActivity.PKG_NAME + "/.setting");
        // The file holds the path, the format and the flag on three lines, with no newline at the
        // end.
        assertEquals(out + "/beta\n.flv\ntrue", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        MainActivity.Setting next = new MainActivity.Setting();
        assertEquals(out + "/beta", next.getOutputPath());
        assertEquals(".flv", next.getOutputFormat());
        assertTrue(next.getRemoveCache());

        click(R.id.deleteCache);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("否", text(R.id.deleteCacheText));
        sdcard("out/beta").delete();
        // When the saved folder no longer exists, a new Setting falls back to /sdcard/videos,
        // while the flag keeps the false chosen above.
        next = new MainActivity.Setting();
        assertEquals("/sdcard/videos", next.getOutputPath());
        assertFalse(next.getRemoveCache());
        // the chosen folder is gone: the chooser opens at its parent
        click(R.id.savePath);
        assertEquals(out, ((TextView) ((LinearLayout) shadowOf(dialog()).getView()).getChildAt(0)).getText().toString());
    }
}
