/*
 * Checks that Storage keeps a link auth token in a file named by its second argument, which a new
 * instance reads back. Only the first line returns, a missing or empty file gives null, and a
 * failed write throws IOException.
 */
package com.norlanex.link.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void savedTokenLoadsBackAsItsFirstLine() throws Exception {
        Storage storage = new Storage(activity, "link_token");
        storage.saveLinkAuthToken("token-1\nsecond line");
        assertEquals("token-1", new Storage(activity, "link_token").loadLinkAuthToken());
    }

    @Test
    public void missingOrEmptyFileLoadsNull() throws Exception {
        assertNull(new Storage(activity, "never_saved").loadLinkAuthToken());
        new Storage(activity, "empty").saveLinkAuthToken("");
        assertNull(new Storage(activity, "empty").loadLinkAuthToken());
    }

    @Test
    public void failedSaveThrows() {
        // A directory at the file's path makes opening it for writing fail.
        activity.getFileStreamPath("taken").mkdirs();
        assertThrows(IOException.class, () -> new Storage(activity, "taken").saveLinkAuthToken("token-1"));
    }
}
