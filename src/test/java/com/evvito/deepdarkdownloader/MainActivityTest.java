package com.evvito.deepdarkdownloader;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String APP_FOLDER = "Android/data/com.evvito.deepdarkdownloader/";

    /** Fails on any toast that shows an exception, which is how every failure in the app ends. */
    static void assertNoExceptionToast() {
        Application app = RuntimeEnvironment.getApplication();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            String text = ReflectionHelpers.getField(shadowOf(toast), "text");
            assertFalse(text, text.contains("Exception") || text.contains("Error"));
        }
    }

    @Test
    public void startShowsMenuAsksForStorageAndMakesAppFolder() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNoExceptionToast();
        assertTrue(activity.tool.getParent() instanceof LinearLayout);
        assertEquals("Deep Dark Downloader", activity.tool.getTitle().toString());
        assertTrue(activity.tool.getNavigationIcon() != null);
        String[] labels = {"ModPE Script", "MCPE Map", "Music", "Dev / Edu", "Settings"};
        for (int id = 0; id < 5; id++)
            assertEquals(labels[id], ((Button) activity.findViewById(id)).getText().toString());
        TextView footer = (TextView) activity.menuLayout.getChildAt(5);
        assertTrue(footer.getText().toString().contains("All rights reserved"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), APP_FOLDER).isDirectory());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
