package com.zendera.tcaudio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void playerLabelsFromServiceMicroseconds() {
        long duration = 205_000_000L; // 3:25 in microseconds, as the service reports it
        assertEquals("3:25", TimeFormatter.format(duration / 1000L, true));
        assertFalse(TimeFormatter.isLong(duration / 1000L));
        long hourLong = 3_723_000_000L;
        assertTrue(TimeFormatter.isLong(hourLong / 1000L));
        assertEquals("1:02:03", TimeFormatter.format(hourLong / 1000L, true));
        // every label of a long track takes the long form
        assertEquals("0:00:09", TimeFormatter.formatLong(9_500L));
    }

    @Test
    public void listDurationAndPathTexts() {
        assertEquals("4:05", TimeFormatter.formatDuration(245_000L, true));
        assertEquals("/sdcard/Music", TimeFormatter.format("/sdcard/Music/a.mp3"));
        assertEquals("", TimeFormatter.format((String) null));
        assertEquals("a.mp3", TimeFormatter.getTitle("/sdcard/Music/a.mp3"));
    }
}
