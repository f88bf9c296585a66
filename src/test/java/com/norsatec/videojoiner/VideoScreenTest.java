package com.norsatec.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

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
        writeRules("#flv\ntrue\n/sdcard/cache\nfolder is 'v\\d+'\nfolder has '1.flv'\nfiles is '\\d+\\.flv'\nfiles sort number\n"
                + "#off\nfalse\n/sdcard/cache\n"
                + "#mp4\ntrue\n/SDCARD/other\nfiles is '\\d+\\.mp4'\n");
        start();

        Map<String, VideoAdapter.VideoHolder> rows = rows();
        assertEquals(rows.keySet().toString(), 3, rows.size());
        VideoAdapter.VideoHolder row = rows.get(v1.getPath());
        assertTrue(row.name.endsWith("    v1"));
        assertEquals("1.5MB", row.size);
        assertEquals(new SimpleDateFormat("yy/MM/dd HH:mm").format(new Date(time)), row.date);
        assertEquals("", row.saved);
        String[] order = { "/1.flv", "/2.flv", "/3.flv", "/10.flv" };
        for (int i = 0; i < order.length; i++) {
            assertTrue(row.video.get(i).getFileName().endsWith(order[i]));
        }
        assertEquals("0.5MB", rows.get(v3.getPath()).saved);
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
        videoFolder("titled/none", "flv", "1.flv");
        writeRules("#titled\ntrue\n/sdcard/titled\ntitle in '?{?{folder}|find(\\d+)}.txt'\ntitle is '(?<=title:)[^\\n]+'\n"
                + "#decoded\ntrue\n/sdcard/decoded\ntitle in 'info.txt|decode(UTF-16LE)'\ntitle is '(?<=title:)\\w+'\n"
                + "#xored\ntrue\n/sdcard/xored\ntitle in 'info.dat|bitxor(#0,#40,#5a)'\ntitle is '(?<=title:)\\w+'\n");
        start();

        Map<String, VideoAdapter.VideoHolder> rows = rows();
        assertEquals("My Movie", rows.get(sdcard("titled/t42").getPath()).video.getName());
        assertEquals("none", rows.get(sdcard("titled/none").getPath()).video.getName());
        assertEquals("Wide", rows.get(sdcard("decoded/d").getPath()).video.getName());
        assertEquals("Secret", rows.get(sdcard("xored/x").getPath()).video.getName());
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
}
