/*
 * Drives the scan rules tab and checks both the adapter and the rules file the tab writes. A rules
 * file holds, for each rule, a name after '#', an enabled flag of true or false, and pattern
 * lines; the tests write such files, start the app, tap rows or buttons, and switch back to the
 * video tab, which saves the rules and rescans. The helpers read the video list size, the tick
 * text of a rule row and the saved file.
 */
package com.norsatec.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The scan rules tab: ticking rules in select mode, editing them in edit mode. */
public class RulesScreenTest extends AppTest {

    private int videoRows() {
        return ((ListView) activity.findViewById(R.id.videoList)).getAdapter().getCount();
    }

    /**
     * Builds a new row view from the adapter instead of reading a shown child, so it reflects the
     * adapter's current state; the text is empty for an unticked rule.
     */
    private String tick(int row) {
        ListView list = (ListView) activity.findViewById(R.id.videoScannerList);
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.videoScannerTick)).getText().toString();
    }

    private static String rulesFile() throws Exception {
        return new String(Files.readAllBytes(new File(MainActivity.PATTERNS_FILE).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void tickedRulesAreSavedAndScannedOnReturnToTheVideoTab() throws Exception {
        for (String folder : new String[] { "a/x", "b/y", "c/z" }) sdcard(folder).mkdirs();
        // Only rule ra is enabled, so the start lists a/x alone.
        writeRules("#ra\ntrue\n/sdcard/a\n#rb\nfalse\n/sdcard/b\n#rc\nfalse\n/sdcard/c\n");
        start();
        assertEquals(1, videoRows());

        click(R.id.pattern);
        // In select mode a tap toggles a rule: row 1 (rb) gets ticked, row 0 (ra) loses its tick.
        tapRow(R.id.videoScannerList, 1);
        tapRow(R.id.videoScannerList, 0);
        assertEquals("\u221A", tick(1));
        assertEquals("", tick(0));
        click(R.id.video);
        assertEquals(1, videoRows());
        assertEquals(sdcard("b/y").getPath(),
                ((VideoAdapter.VideoHolder) ((ListView) activity.findViewById(R.id.videoList)).getAdapter().getItem(0)).path);
        // Saved rules are separated by a blank line, and ra is now written as disabled.
        assertTrue(rulesFile().startsWith("#ra\nfalse\n/sdcard/a\n\n#rb\ntrue\n"));

        click(R.id.pattern);
        // With some rules unticked, check-all ticks all three; the second press below, with all
        // ticked, clears them all.
        click(R.id.videoScannerCheckAll);
        assertEquals("\u221A\u221A\u221A", tick(0) + tick(1) + tick(2));
        click(R.id.video);
        assertEquals(3, videoRows());
        click(R.id.pattern);
        click(R.id.videoScannerCheckAll);
        assertEquals("", tick(0) + tick(1) + tick(2));
        click(R.id.video);
        assertEquals(0, videoRows());
        assertFalse(rulesFile().contains("true"));
    }

    @Test
    public void aRulesFileOverFourKilobytesIsLoadedWhole() throws Exception {
        sdcard("last/x").mkdirs();
        StringBuilder rules = new StringBuilder();
        for (int i = 0; i < 200; i++) rules.append("#off\nfalse\n/sdcard/none\n");
        writeRules(rules + "#last\ntrue\n/sdcard/last\n");
        start();
        assertEquals(201, activity.getVsAdapter().getCount());
        assertEquals(1, videoRows());
    }

    @Test
    public void checkAllFollowsRulesAddedAndDeletedInEditMode() throws Exception {
        writeRules("#ra\ntrue\n/sdcard/a\n#rb\ntrue\n/sdcard/b\n");
        start();
        click(R.id.pattern);
        // The mode button switches to edit mode, where add opens a dialog whose view is a single
        // text field for the new rule's pattern.
        click(R.id.videoScannerMode);
        click(R.id.videoScannerAdd);
        ((EditText) shadowOf(dialog()).getView()).setText("/sdcard/c");
        press(OK);
        click(R.id.videoScannerMode);
        // the added rule is ticked, so with one rule unticked check-all ticks them all
        tapRow(R.id.videoScannerList, 0);
        click(R.id.videoScannerCheckAll);
        assertEquals("\u221A\u221A\u221A", tick(0) + tick(1) + tick(2));

        click(R.id.videoScannerMode);
        // In edit mode a tap selects row 0 for the delete, which asks for confirmation.
        tapRow(R.id.videoScannerList, 0);
        click(R.id.videoScannerDelete);
        press(OK);
        click(R.id.videoScannerMode);
        // the deleted rule was ticked: with one of the two left unticked, check-all ticks both
        tapRow(R.id.videoScannerList, 0);
        click(R.id.videoScannerCheckAll);
        assertEquals("\u221A\u221A", tick(0) + tick(1));
    }

    /**
     * Sends a down and an up event at one point, so the field gets a real touch before its text is
     * set.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private EditText field(int row, int id) {
        ListView list = (ListView) activity.findViewById(R.id.videoScannerList);
        // getChildAt counts only the views on screen, so the adapter position is shifted by the
        // first visible one.
        return (EditText) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(id);
    }

    @Test
    public void editModeAddsRenamesDeletesAndSavesRules() throws Exception {
        sdcard("n/n1").mkdirs();
        start();
        VideoScannerAdapter rules = activity.getVsAdapter();
        // With no rules file the app starts with its two built-in rules.
        assertEquals(2, rules.getCount());
        click(R.id.pattern);
        click(R.id.videoScannerMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.videoScannerAdd).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.videoScannerCheckAll).getVisibility());

        // a rule with an invalid folder pattern: the scan keeps the default pattern and says why
        click(R.id.videoScannerAdd);
        ((EditText) shadowOf(dialog()).getView()).setText("/sdcard/n\nfolder is '['");
        // The new rule goes to the end of the list, after the two built-in ones.
        press(OK);
        assertEquals(3, rules.getCount());
        assertEquals("已添加", ShadowToast.getTextOfLatestToast());

        // Tapping a row in edit mode shows its editable fields, here the name of the first
        // built-in rule.
        tapRow(R.id.videoScannerList, 0);
        EditText name = field(0, R.id.videoScannerNameEdit);
        assertEquals("FLV分段视频", name.getText().toString());
        touch(name);
        name.setText("renamed");
        click(R.id.videoScannerSave);
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        assertEquals("renamed", rules.getItem(0).name);
        // Save writes the file at once and keeps the invalid pattern text as it was typed.
        assertTrue(rulesFile().startsWith("#renamed\ntrue\n"));
        assertTrue(rulesFile().contains("folder is '['"));

        tapRow(R.id.videoScannerList, 1);
        // Row 1 is the built-in MP4 rule, whose name no longer appears in the file after the save.
        click(R.id.videoScannerDelete);
        press(OK);
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rules.getCount());
        click(R.id.videoScannerSave);
        assertFalse(rulesFile().contains("MP4"));

        String error = null;
        // The expected toast is built by compiling the same bad pattern, since the scan reports
        // the PatternSyntaxException's own text.
        try {
            Pattern.compile("[");
        } catch (PatternSyntaxException e) {
            error = e.toString();
        }
        click(R.id.video);
        // The added rule, with its default folder pattern, finds n/n1.
        assertEquals(1, videoRows());
        assertTrue(ShadowToast.showedToast(error));

        // A second start reads the saved file, and the pattern comes back with a newline after
        // each line.
        start();
        assertEquals(2, activity.getVsAdapter().getCount());
        assertEquals("renamed", activity.getVsAdapter().getItem(0).name);
        assertEquals("/sdcard/n\nfolder is '['\n", activity.getVsAdapter().getItem(1).pattern);
    }
}
