package com.zendera.tcaudio.swipe;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SortSettingsTest {

    @Test
    public void sortTypeIsStoredAndRead() {
        Context context = RuntimeEnvironment.getApplication();
        SortSettings.instance.setSortType(11, context);
        assertEquals(11, SortSettings.instance.getSortType(context));
        SortSettings.instance.setSortType(10, context);
        assertEquals(10, SortSettings.instance.getSortType(context));
    }
}
