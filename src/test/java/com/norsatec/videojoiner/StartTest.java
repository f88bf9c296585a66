package com.norsatec.videojoiner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android's launcher would. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTabsAndVideoListWithDefaultRules() {
        new File(MainActivity.PATTERNS_FILE).delete();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("视频", ((TextView) activity.findViewById(R.id.video)).getText().toString());
        assertEquals("扫描规则", ((TextView) activity.findViewById(R.id.pattern)).getText().toString());
        assertEquals("设置", ((TextView) activity.findViewById(R.id.setting)).getText().toString());
        assertSame(activity.getVFragment(), activity.getFragmentManager().findFragmentById(R.id.flCenter));
        assertTrue(activity.getVFragment().isVisible());

        VideoScannerAdapter rules = activity.getVsAdapter();
        assertEquals(2, rules.getCount());
        assertEquals("FLV分段视频", rules.getItem(0).name);
        assertTrue(rules.getItem(0).enable);
        assertTrue(rules.getItem(1).pattern.contains("files is '\\d+\\.mp4'"));
    }
}
