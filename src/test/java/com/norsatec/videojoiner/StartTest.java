/*
 * Checks the state right after a plain start with no rules file: the three tab labels, the video
 * fragment shown in the centre frame, and the two built-in scan rules, the first enabled and named
 * for FLV segments, the second matching numbered MP4 files.
 */
package com.norsatec.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** Starts the app as Android's launcher would, with no saved rules file. */
public class StartTest extends AppTest {
    @Test
    public void startShowsTabsAndVideoListWithDefaultRules() {
        start();

        assertEquals("视频", ((TextView) activity.findViewById(R.id.video)).getText().toString());
        assertEquals("扫描规则", ((TextView) activity.findViewById(R.id.pattern)).getText().toString());
        assertEquals("设置", ((TextView) activity.findViewById(R.id.setting)).getText().toString());
        // assertSame checks that the fragment manager holds the same fragment object the activity
        // exposes.
        assertSame(activity.getVFragment(), activity.getFragmentManager().findFragmentById(R.id.flCenter));
        assertTrue(activity.getVFragment().isVisible());

        VideoScannerAdapter rules = activity.getVsAdapter();
        assertEquals(2, rules.getCount());
        assertEquals("FLV分段视频", rules.getItem(0).name);
        assertTrue(rules.getItem(0).enable);
        assertTrue(rules.getItem(1).pattern.contains("files is '\\d+\\.mp4'"));
    }
}
