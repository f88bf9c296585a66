/*
 * Tests Video's save and cut paths directly, without Android, on the two small FLV and two MP4
 * test segments. Outputs are read back with the project's own Video.VideoStream reader: samples()
 * pulls each tag's bytes by position and size, tags() keeps one track, and videoDuration()
 * measures a track's span. A join must therefore keep every audio and video sample byte for byte,
 * in order, with rising time stamps and a length close to the inputs' sum. Type 9 is the video
 * track and type 8 the audio track, as in FLV tags.
 */
package com.norsatec.videojoiner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The save and cut jobs, run on Video as VideoFragment calls it, on segments made with ffmpeg. */
public class VideoTest {
    /**
     * Counted in the milliseconds of dTime; it pads durations and sets tolerances.
     */
    private static final int FRAME = 100; // the test segments run at 10 frames a second

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String[] segments(String format) throws Exception {
        // Each format folder holds segments named 1 and 2.
        File dir = new File(getClass().getResource("/segments/" + format).toURI());
        return new String[] { dir + "/1." + format, dir + "/2." + format };
    }

    /** The data of each sample of one track, in order, as the project's reader finds it. */
    private static List<byte[]> samples(String[] files, int type) throws Exception {
        List<byte[]> list = new ArrayList<byte[]>();
        for (String file : files) {
            // Each input is opened once, and each tag's bytes are read at its own position.
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                for (Video.VideoTag tag : new Video.VideoStream().read(file)) {
                    if (tag.type == type) {
                        byte[] data = new byte[tag.size];
                        in.seek(tag.position);
                        in.readFully(data);
                        list.add(data);
                    }
                }
            }
        }
        return list;
    }

    private static void assertSameSamples(String[] inputs, String output) throws Exception {
        for (int type : new int[] { 9, 8 }) {
            List<byte[]> expected = samples(inputs, type), actual = samples(new String[] { output }, type);
            // Guards against both lists being empty or tiny, which would let the comparison pass
            // trivially.
            assertTrue(expected.size() > 10);
            assertEquals(expected.size(), actual.size());
            for (int i = 0; i < expected.size(); i++) {
                assertArrayEquals("sample " + i + " of type " + type, expected.get(i), actual.get(i));
            }
        }
    }

    /** The tags of one track of a file, as the project's reader finds them. */
    static List<Video.VideoTag> tags(String file, int type) {
        List<Video.VideoTag> list = new ArrayList<Video.VideoTag>();
        for (Video.VideoTag tag : new Video.VideoStream().read(file)) {
            if (tag.type == type) list.add(tag);
        }
        return list;
    }

    /** Time from the first video sample to the end of the last one. */
    private static int videoDuration(String file) {
        List<Video.VideoTag> video = tags(file, 9);
        for (int i = 1; i < video.size(); i++) {
            assertTrue(video.get(i).dTime >= video.get(i - 1).dTime);
        }
        // Adds one frame for the last sample's length: 20 frames stamped 0 to 1900 give 2000.
        return video.get(video.size() - 1).dTime - video.get(0).dTime + FRAME;
    }

    private void checkJoin(String[] inputs, String outputFormat) throws Exception {
        String output = tmp.getRoot() + "/joined" + outputFormat;
        // Video takes a name, the segment paths and a working folder; write() returns once the
        // file is done, so the state is checked right after.
        Video video = new Video("joined", inputs, tmp.getRoot().getPath());
        video.write(output);

        assertFalse(video.isWriting());
        // writeCount must match every byte on disk.
        assertEquals(new File(output).length(), video.writeCount());
        assertSameSamples(inputs, output);
        List<Video.VideoTag> audio = tags(output, 8);
        for (int i = 1; i < audio.size(); i++) {
            assertTrue("time stamps rise", audio.get(i).dTime >= audio.get(i - 1).dTime);
        }
        int sum = 0; // videoDuration checks that the video time stamps rise
        for (String input : inputs) sum += videoDuration(input);
        // The joined video may differ from the sum by up to 150 ms, one and a half frames.
        assertEquals(sum, videoDuration(output), FRAME + FRAME / 2);
    }

    @Test
    public void flvSegmentsJoinAsFlvAndMp4() throws Exception {
        // The output format follows the file extension; an MP4 starts with a box whose type 'ftyp'
        // sits at bytes 4 to 8.
        checkJoin(segments("flv"), ".flv");
        checkJoin(segments("flv"), ".mp4");
        byte[] head = Arrays.copyOf(Files.readAllBytes(new File(tmp.getRoot(), "joined.mp4").toPath()), 8);
        assertEquals("ftyp", new String(head, 4, 4, "ISO-8859-1"));
    }

    @Test
    public void mp4SegmentsJoinAsMp4AndFlv() throws Exception {
        checkJoin(segments("mp4"), ".mp4");
        checkJoin(segments("mp4"), ".flv");
        byte[] head = Arrays.copyOf(Files.readAllBytes(new File(tmp.getRoot(), "joined.flv").toPath()), 3);
        // An FLV file begins with the three letters FLV.
        assertEquals("FLV", new String(head, "ISO-8859-1"));
    }

    @Test
    public void rawConcatenatesTheSegmentFiles() throws Exception {
        String[] inputs = segments("mp4");
        // A .raw target writes a file named raw, without the extension, holding the input files
        // back to back.
        new Video("raw", inputs, tmp.getRoot().getPath()).write(tmp.getRoot() + "/raw.raw");

        byte[] first = Files.readAllBytes(new File(inputs[0]).toPath());
        byte[] second = Files.readAllBytes(new File(inputs[1]).toPath());
        byte[] expected = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, expected, first.length, second.length);
        assertArrayEquals(expected, Files.readAllBytes(new File(tmp.getRoot(), "raw").toPath()));
    }

    @Test
    public void aSegmentLostBeforeItIsCopiedFailsTheWrite() throws Exception {
        for (String format : new String[] { ".flv", ".mp4" }) {
            File dir = tmp.newFolder();
            String[] inputs = segments("flv");
            for (int i = 0; i < inputs.length; i++) {
                inputs[i] = Files.copy(new File(inputs[i]).toPath(), new File(dir, i + ".flv").toPath()).toString();
            }
            Video video = new Video("lost", inputs, dir.getPath());
            // read() and fixTimeStamp() are run by hand, so the second input can be deleted after
            // its tags are known but before its data is copied.
            video.read();
            video.fixTimeStamp();
            new File(inputs[1]).delete();
            // VideoStream.write reports the failure with false for both output formats.
            assertFalse(format, new Video.VideoStream().write(video, dir + "/lost" + format));
        }
    }

    @Test
    public void piecesOfOneStreamAreReadAsOneStream() throws Exception {
        String whole = segments("flv")[0];
        byte[] data = Files.readAllBytes(new File(whole).toPath());
        String[] pieces = new String[3];
        for (int i = 0; i < 3; i++) {
            pieces[i] = tmp.getRoot() + "/piece" + i;
            Files.write(new File(pieces[i]).toPath(),
                    Arrays.copyOfRange(data, i * 3000, i < 2 ? (i + 1) * 3000 : data.length));
        }
        for (String format : new String[] { ".flv", ".mp4" }) {
            String output = tmp.getRoot() + "/stream" + format;
            new Video("stream", pieces, tmp.getRoot().getPath()).write(output);
            assertSameSamples(new String[] { whole }, output);
        }
    }

    @Test
    public void cutStartsAtAKeyFrameAndSpansTheRange() throws Exception {
        String[] inputs = segments("flv");
        String output = tmp.getRoot() + "/cut.mp4";
        Video video = new Video("cut", inputs, tmp.getRoot().getPath());
        video.write(output, "0:01", "0:03");

        assertFalse(video.isWriting());
        List<Video.VideoTag> cut = tags(output, 9);
        assertEquals(1, (cut.get(0).codec & 0xff) >>> 4);
        assertEquals(0, cut.get(0).dTime);
        int span = videoDuration(output) - FRAME; // from the first frame to the last, before 0:03
        // From 1 s to before 3 s, the first and last frames lie between 1800 and 2000 ms apart,
        // e.g. frames at 1000 to 2900 ms give 1900.
        assertTrue("span " + span, span > 2000 - 2 * FRAME && span < 2000);
        // the cut begins with the key frame at 1 s of the first segment
        List<byte[]> keyFrame = samples(new String[] { output }, 9);
        List<byte[]> source = samples(inputs, 9);
        // At 10 frames a second, sample 10 is the frame at 1 s.
        assertArrayEquals(source.get(10), keyFrame.get(0));
        // a save after the cut joins the whole video
        String joined = tmp.getRoot() + "/joined.flv";
        // The same Video object can write again after a cut, and this time it joins the whole
        // video.
        video.write(joined);
        assertEquals(videoDuration(inputs[0]) + videoDuration(inputs[1]), videoDuration(joined), FRAME + FRAME / 2);

        // A reversed, empty or unreadable range writes no file.
        for (String[] range : new String[][] { { "0:03", "0:01" }, { "0:02", "0:02" }, { "x", "0:03" } }) {
            String none = tmp.getRoot() + "/none.flv";
            new Video("cut", inputs, tmp.getRoot().getPath()).write(none, range[0], range[1]);
            assertFalse(range[0], new File(none).exists());
        }
    }

    @Test
    public void mp4CutWhoseVideoBeginsLateLastsToItsLastSample() throws Exception {
        // the cut keeps the audio from 0:02, and its video from the next key frame, about 1 s later
        String output = tmp.getRoot() + "/late.mp4";
        new Video("late", segments("flv"), tmp.getRoot().getPath()).write(output, "0:02", "0:04");
        List<Video.VideoTag> video = tags(output, 9);
        int last = video.get(video.size() - 1).dTime;
        assertTrue("video from " + video.get(1).dTime, video.get(1).dTime > 500);

        // Mp4Box wraps the file's bytes, and indexOf gives where a box's type letters start. So
        // +12 in elst skips the type, version-flags and entry count to the first edit's duration,
        // and +20 in mvhd skips the type, version-flags, both times and the timescale to the
        // duration, as laid out in version 0 ISO BMFF boxes.
        Video.Mp4Box file = new Video.Mp4Box("", Files.readAllBytes(new File(output).toPath()));
        int edit = file.at(file.indexOf("elst") + 12).getInt(); // the video track's, in ms
        int movie = file.at(file.indexOf("mvhd") + 20).getInt();
        // Both the edit and the movie duration must reach at least the time of the last video
        // sample.
        assertTrue("edit " + edit + ", movie " + movie + ", last sample " + last, edit >= last && movie >= last);
    }
}
