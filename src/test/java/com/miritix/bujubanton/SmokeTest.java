package com.miritix.bujubanton;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        AppHost host = new AppHost();
        Audio539791 activity = Robolectric.buildActivity(Audio539791.class).setup().get();
        host.pump();
        assertEquals("Bujubanton Audio", activity.getTitle().toString());
    }
}
