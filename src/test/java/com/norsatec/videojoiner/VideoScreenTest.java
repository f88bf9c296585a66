/*
 * Exercises the video tab end to end on files under the emulated storage. Scan rules decide which
 * folders become rows, how each row is named and how its segments are ordered; taps then mark
 * rows, save them through Video into the output folder, or cut a time range. Rules are written
 * before start(), because the scan runs as the activity starts. settle() then waits for the scan
 * and save threads, so rows and toasts can be checked at once. Rows are looked up by folder path
 * or by video name.
 */
package com.norsatec.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The video tab: scan and list, select, save and cut. */
public class VideoScreenTest extends AppTest {

    private VideoAdapter videos() {
        return (VideoAdapter) ((ListView) activity.findViewById(R.id.videoList)).getAdapter();
    }

    /** Rows by the path of their folder. */
    private Map<String, VideoAdapter.VideoHolder> rows() {
        Map<String, VideoAdapter.VideoHolder> rows = new HashMap<String, VideoAdapter.VideoHolder>();
        for (int i = 0; i < videos().getCount(); i++) {
            VideoAdapter.VideoHolder row = videos().getItem(i);
            assertTrue(row.name, row.name.startsWith(String.format("%3d    ", i + 1)));
            rows.put(row.path, row);
        }
        return rows;
    }

    /**
     * setLength makes a file of that size without writing data: 1572864 is 1.5 and 524288 is 0.5
     * of 1048576, the MB unit shown in the list.
     */
    private static void sparse(File file, long length) throws Exception {
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
    }

    @Test
    public void scanListsTheFoldersThatEnabledRulesAccept() throws Exception {
        File v1 = videoFolder("cache/v1", "flv", "1.flv", "2.flv", "10.flv");
        sparse(new File(v1, "3.flv"), 1572864);
        videoFolder("cache/v2", "flv", "2.flv");
        File v3 = videoFolder("cache/x1/v3", "flv", "1.flv", "2.flv");
        File other = videoFolder("other/v1", "mp4", "1.mp4", "2.mp4");
        long time = 1700000000000L;
        v1.setLastModified(time);
        sdcard("out").mkdirs();
        sparse(sdcard("out/v3.mp4"), 524288);
        // The flv rule needs a folder named v and digits that holds 1.flv, so cache/v2 is left out
        // while x1/v3, two levels down, is found. The off rule adds nothing, and the mp4 root,
        // written in capitals, still finds other/v1.
        writeRules("#flv\ntrue\n/sdcard/cache\nfolder is 'v\\d+'\nfolder has '1.flv'\nfiles is '\\d+\\.flv'\nfiles sort number\n"
                + "#off\nfalse\n/sdcard/cache\n"
                + "#mp4\ntrue\n/SDCARD/other\nfiles is '\\d+\\.mp4'\n");
        start();

        Map<String, VideoAdapter.VideoHolder> rows = rows();
        assertEquals(rows.keySet().toString(), 3, rows.size());
        VideoAdapter.VideoHolder row = rows.get(v1.getPath());
        assertTrue(row.name.endsWith("    v1"));
        // Sizes are shown in MB with one decimal.
        assertEquals("1.5MB", row.size);
        // The date is the folder's own modification time.
        assertEquals(new SimpleDateFormat("yy/MM/dd HH:mm").format(new Date(time)), row.date);
        assertEquals("", row.saved);
        // files sort number orders by numeric value, so 10.flv comes after 3.flv.
        String[] order = { "/1.flv", "/2.flv", "/3.flv", "/10.flv" };
        for (int i = 0; i < order.length; i++) {
            assertTrue(row.video.get(i).getFileName().endsWith(order[i]));
        }
        // The saved column shows the size of an output file already named after the folder, with
        // the default .mp4.
        assertEquals("0.5MB", rows.get(v3.getPath()).saved);
        // A second folder named v1 gets the suffix _1 in its row name.
        assertTrue(rows.get(other.getPath()).name.endsWith("    v1_1"));
    }

    @Test
    public void titleRulesNameTheVideosFromInfoFiles() throws Exception {
        Files.write(new File(videoFolder("titled/t42", "flv", "1.flv"), "42.txt").toPath(),
                "id:42\ntitle:My Movie\n".getBytes("UTF-8"));
        Files.write(new File(videoFolder("decoded/d", "flv", "1.flv"), "info.txt").toPath(),
                "title:Wide\n".getBytes("UTF-16LE"));
        byte[] secret = "title:Secret\n".getBytes("UTF-8");
        VideoScanner.bitxor(secret, 0, secret.length, new byte[] { 0x5a });
        Files.write(new File(videoFolder("xored/x", "flv", "1.flv"), "info.dat").toPath(), secret);
        byte[] both = "title:Both\n".getBytes("UTF-16LE");
        VideoScanner.bitxor(both, 0, both.length, new byte[] { 0x5a });
        Files.write(new File(videoFolder("both/b", "flv", "1.flv"), "info.dat").toPath(), both);
        videoFolder("titled/none", "flv", "1.flv");
        writeRules("#titled\ntrue\n/sdcard/titled\ntitle in '?{?{folder}|find(\\d+)}.txt'\ntitle is '(?<=title:)[^\\n]+'\n"
                + "#decoded\ntrue\n/sdcard/decoded\ntitle in 'info.txt|decode(UTF-16LE)'\ntitle is '(?<=title:)\\w+'\n"
                + "#xored\ntrue\n/sdcard/xored\ntitle in 'info.dat|bitxor(#0,#40,#5a)'\ntitle is '(?<=title:)\\w+'\n"
                + "#both\ntrue\n/sdcard/both\ntitle in 'info.dat|decode(UTF-16LE)|bitxor(#0,#40,#5a)'\ntitle is '(?<=title:)\\w+'\n");
        start();

        Map<String, VideoAdapter.VideoHolder> rows = rows();
        assertEquals("My Movie", rows.get(sdcard("titled/t42").getPath()).video.getName());
        // With no info file, the name falls back to the folder's name.
        assertEquals("none", rows.get(sdcard("titled/none").getPath()).video.getName());
        assertEquals("Wide", rows.get(sdcard("decoded/d").getPath()).video.getName());
        assertEquals("Secret", rows.get(sdcard("xored/x").getPath()).video.getName());
        assertEquals("Both", rows.get(sdcard("both/b").getPath()).video.getName());
    }

    private void assertOrder(VideoAdapter.VideoHolder row, String... names) {
        assertEquals(names.length, row.video.length());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], new File(row.video.get(i).getFileName()).getName());
        }
    }

    @Test
    public void sortRulesOrderTheSegments() throws Exception {
        File byDate = videoFolder("bydate/d", "flv", "1.flv", "2.flv", "3.flv");
        long time = 1700000000000L;
        new File(byDate, "1.flv").setLastModified(time + 3000);
        new File(byDate, "2.flv").setLastModified(time + 1000);
        new File(byDate, "3.flv").setLastModified(time + 2000);
        File byFile = videoFolder("byfile/f", "flv", "a.flv", "b.flv", "c.flv");
        Files.write(new File(byFile, "list.txt").toPath(), "b.flv\na.flv\nc.flv\n".getBytes("UTF-8"));
        videoFolder("byfind/n", "flv", "part3-x.flv", "part10-y.flv", "part2-z.flv");
        writeRules("#date\ntrue\n/sdcard/bydate\nfiles sort date\n"
                + "#file\ntrue\n/sdcard/byfile\nfiles is '.+\\.flv'\nfiles sort 'list.txt'\n"
                + "#find\ntrue\n/sdcard/byfind\nfiles sort 'find(\\d+)'\n");
        start();

        Map<String, VideoAdapter.VideoHolder> rows = rows();
        assertOrder(rows.get(byDate.getPath()), "2.flv", "3.flv", "1.flv");
        assertOrder(rows.get(byFile.getPath()), "b.flv", "a.flv", "c.flv");
        assertOrder(rows.get(sdcard("byfind/n").getPath()), "part2-z.flv", "part3-x.flv", "part10-y.flv");
    }

    private boolean marked(int row) {
        return videos().getItem(row).mark;
    }

    /**
     * The selection count, as marked/total.
     */
    private String count() {
        return ((TextView) activity.findViewById(R.id.selectVideoCount)).getText().toString();
    }

    /** The menu bar's visibility, which the rows' check boxes share. */
    private int menuBar() {
        // The row view is built fresh, so its check box reflects the current state.
        ListView list = (ListView) activity.findViewById(R.id.videoList);
        View row = list.getAdapter().getView(0, null, list);
        int visibility = activity.findViewById(R.id.videoMenueBar).getVisibility();
        assertEquals(visibility, row.findViewById(R.id.videoCheck).getVisibility());
        return visibility;
    }

    @Test
    public void tapsCheckAllAndIntervalSelectRows() throws Exception {
        for (int i = 0; i < 6; i++) sdcard("sel/f" + i).mkdirs();
        writeRules("#sel\ntrue\n/sdcard/sel\n");
        start();
        assertEquals(6, videos().getCount());
        assertEquals(View.GONE, menuBar());

        tapRow(R.id.videoList, 1);
        assertTrue(marked(1));
        assertEquals(View.VISIBLE, menuBar());
        assertEquals("1/6", count());
        tapRow(R.id.videoList, 1);
        assertFalse(marked(1));
        assertEquals(View.GONE, menuBar());

        tapRow(R.id.videoList, 0);
        click(R.id.checkAll);
        assertEquals("6/6", count());
        click(R.id.checkAll);
        assertFalse(marked(0) || marked(5));
        assertEquals(View.GONE, menuBar());

        tapRow(R.id.videoList, 1);
        tapRow(R.id.videoList, 4);
        click(R.id.checkInterval);
        assertEquals("4/6", count());
        assertTrue(marked(1) && marked(2) && marked(3) && marked(4));
        assertFalse(marked(0) || marked(5));
        // a run of marked rows is cut back to its two ends
        click(R.id.checkInterval);
        assertEquals("2/6", count());
        assertTrue(marked(1) && marked(4));
    }

    /** Sets the output format as the settings tab does, then checks the rows and saves them. */
    private void save(String format, int... rows) {
        // Each listed row is tapped once, so it must be unmarked beforehand.
        MainActivity.SETTING.setOutputFormat(format);
        for (int row : rows) tapRow(R.id.videoList, row);
        click(R.id.saveVideo);
    }

    private int row(String name) {
        for (int i = 0; i < videos().getCount(); i++) {
            // With no title rule, a video's name is its folder's name.
            if (name.equals(videos().getItem(i).video.getName())) return i;
        }
        throw new AssertionError(name);
    }

    @Test
    public void saveJoinsTheCheckedVideosIntoTheOutputFolder() throws Exception {
        videoFolder("cache/a", "flv", "1.flv", "2.flv");
        videoFolder("cache/b", "mp4", "1.mp4", "2.mp4");
        sdcard("cache/empty").mkdirs();
        writeRules("#cache\ntrue\n/sdcard/cache\n");
        start();

        save(".flv", row("a"), row("b"));
        for (String name : new String[] { "a", "b" }) {
            File out = sdcard("out/" + name + ".flv");
            // 20 frames a segment, and each FLV segment ends with an end-of-sequence tag
            assertEquals(name.equals("a") ? 42 : 40, VideoTest.tags(out.getPath(), 9).size());
            // The saved column shows the written file's length in MB to one decimal.
            assertEquals(String.format("%.1fMB", out.length() / 1048576f), videos().getItem(row(name)).saved);
            assertFalse(videos().getItem(row(name)).mark);
        }
        assertEquals(View.GONE, menuBar());
        // A save clears the marks, hides the bar and toasts the output folder.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("已保存到:" + sdcard("out").getPath()));

        MainActivity.SETTING.setRemoveCache(true);
        save(".mp4", row("a"));
        assertTrue(sdcard("out/a.mp4").isFile());
        // With cache removal on, the source folder of the saved video is deleted and the other
        // folder is kept.
        assertFalse(sdcard("cache/a").exists());
        assertTrue(sdcard("cache/b").exists());

        save(".mp4", row("empty"));
        // An empty folder writes nothing and ends in an error toast instead of a file.
        assertEquals("读写异常 未写入内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondTapWhileSavingCancelsAfterTheCurrentVideo() throws Exception {
        videoFolder("cache/a", "flv", "1.flv", "2.flv");
        videoFolder("cache/b", "flv", "1.flv", "2.flv");
        writeRules("#cache\ntrue\n/sdcard/cache\n");
        start();
        tapRow(R.id.videoList, 0);
        tapRow(R.id.videoList, 1);
        String first = videos().getItem(0).video.getName(), second = videos().getItem(1).video.getName();
        TextView symbol = (TextView) activity.findViewById(R.id.saveVideoSymbol);

        // the writer is held inside the first video until the second tap has been made
        Field stream = Video.class.getDeclaredField("videoStream");
        stream.setAccessible(true);
        synchronized (stream.get(null)) {
            activity.findViewById(R.id.saveVideo).performClick();
            // Waits up to 2000 rounds of 5 ms for the save symbol to take the colour 0xFFBFDFFF,
            // which it takes once the save has started, running the main looper so the change can
            // post.
            for (int i = 0; i < 2000 && symbol.getCurrentTextColor() != 0xFFBFDFFF; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(5);
            }
            activity.findViewById(R.id.saveVideo).performClick();
            // The second tap only asks for a cancel; the first video is still finished.
            assertEquals("正在取消...", ShadowToast.getTextOfLatestToast());
        }
        settle();
        assertTrue(sdcard("out/" + first + ".mp4").isFile());
        assertFalse(sdcard("out/" + second + ".mp4").exists());
        // After the cancel the symbol ends at 0xFF6FAFFF.
        assertEquals(0xFF6FAFFF, symbol.getCurrentTextColor());
    }

    private void cut(int row, String range) {
        ListView list = (ListView) activity.findViewById(R.id.videoList);
        // Calls the long-press listener directly, with no row view, to open the range dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        ((EditText) shadowOf(dialog()).getView()).setText(range);
        press(OK);
    }

    @Test
    public void longPressCutsTheTypedRange() throws Exception {
        videoFolder("cache/a", "flv", "1.flv", "2.flv");
        writeRules("#cache\ntrue\n/sdcard/cache\n");
        start();

        cut(0, "0:01-0:03");
        // The cut file is named after the video and the range, with ':' turned into '_'.
        File out = sdcard("out/a_0_01-0_03.mp4");
        assertTrue(out.isFile());
        assertEquals("截取完成", ShadowToast.getTextOfLatestToast());
        // the frames from the key frame at 0:01 to before 0:03, and the first segment's end tag
        assertEquals(22, VideoTest.tags(out.getPath(), 9).size());
        // A cut does not count as a saved copy of the video.
        assertEquals("", videos().getItem(0).saved);

        cut(0, "0:03-0:01");
        cut(0, "soon");
        // A reversed range and text that is no time write no file, which leaves only the first
        // cut.
        assertEquals(1, sdcard("out").list().length);
    }
}
