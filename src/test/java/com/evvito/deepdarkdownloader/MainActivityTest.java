package com.evvito.deepdarkdownloader;

import android.Manifest;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String LOADED = "콘텐츠 정보를 불러왔습니다.";
    static final String LOADING_IMAGE = "(이미지 불러오는 중...)";

    HttpServer server;
    File appFolder;

    /** Starts the content server stand-in and points the app at it with its "server" setting. */
    @Before
    public void startContentServer() throws IOException {
        server = ContentServer.start(Paths.get("stubs/content"), 0);
        appFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.evvito.deepdarkdownloader/");
        appFolder.mkdirs();
        setting("server", "http://127.0.0.1:" + server.getAddress().getPort() + "/s/");
    }

    @After
    public void stopContentServer() {
        server.stop(0);
    }

    void setting(String name, String value) throws IOException {
        Files.write(new File(appFolder, name + ".txt").toPath(), value.getBytes());
    }

    /** Runs the main looper, where the app's worker threads post their results, until done. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Fails on any toast that shows an exception, which is how every failure in the app ends. */
    static void assertNoExceptionToast() {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            String text = ReflectionHelpers.getField(shadowOf(toast), "text");
            assertFalse(text, text.contains("Exception") || text.contains("Error"));
        }
    }

    /** Launches the app, waits for its lists and taps menu button id; returns the screen shown. */
    static LinearLayout openList(MainActivity activity, int id) throws InterruptedException {
        waitUntil(() -> activity.isLoaded);
        activity.menuLayout.getChildAt(id).performClick();
        return (LinearLayout) activity.scroll.getChildAt(0);
    }

    static String text(LinearLayout list, int index) {
        return ((TextView) list.getChildAt(index)).getText().toString();
    }

    @Test
    public void startShowsMenuAsksForStorageMakesAppFolderAndLoadsLists() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Deep Dark Downloader", activity.tool.getTitle().toString());
        assertNotNull(activity.tool.getNavigationIcon());
        String[] labels = {"ModPE Script", "MCPE Map", "Music", "Dev / Edu", "Settings"};
        for (int id = 0; id < 5; id++)
            assertEquals(labels[id], ((Button) activity.findViewById(id)).getText().toString());
        assertTrue(text(activity.menuLayout, 5).contains("All rights reserved"));
        assertTrue(appFolder.isDirectory());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        waitUntil(() -> ShadowToast.showedToast(LOADED));
        assertTrue(activity.isLoaded);
        assertNoExceptionToast();
    }

    @Test
    public void scriptListShowsNewestFirstAndRelabelsRowsWithTheirPreviews() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = openList(activity, 0);

        assertEquals("ModPE Script", activity.tool.getTitle().toString());
        assertEquals(1, activity.windowType);
        assertEquals(3, list.getChildCount());
        assertEquals("Block Pack\n" + LOADING_IMAGE, text(list, 0));
        waitUntil(() -> !text(list, 0).contains(LOADING_IMAGE) && !text(list, 2).contains(LOADING_IMAGE));
        assertEquals("Block Pack\n(v. 0.3)\nby Carol", text(list, 0));
        assertEquals("Web Builder\n(v. 2.1)\nby Bob", text(list, 1));
        assertEquals("Torch Light\n(v. 1.0)\nby Alice", text(list, 2));
        assertNotNull(((BitmapDrawable) list.getChildAt(2).getBackground()).getBitmap());
        assertTrue(ShadowToast.showedToast("3개의 스크립트를 불러왔습니다."));
        assertNoExceptionToast();
    }

    @Test
    public void mapListShowsNewestFirstAndRelabelsRowsWithTheirPreviews() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = openList(activity, 1);

        assertEquals("MCPE Map", activity.tool.getTitle().toString());
        assertEquals(2, activity.windowType);
        assertEquals(2, list.getChildCount());
        waitUntil(() -> !text(list, 0).contains(LOADING_IMAGE) && !text(list, 1).contains(LOADING_IMAGE));
        assertEquals("Castle Tour\n(v. 3.0)\nby Evan", text(list, 0));
        assertEquals("Sky Island\n(v. 1.2)\nby Dana", text(list, 1));
        assertNotNull(((BitmapDrawable) list.getChildAt(1).getBackground()).getBitmap());
        assertTrue(ShadowToast.showedToast("2개의 맵을 불러왔습니다."));
        assertNoExceptionToast();
    }

    @Test
    public void previewSettingFalseGivesTextRows() throws Exception {
        setting("previewImage", "false");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = openList(activity, 0);

        assertEquals("   Block Pack (v. 0.3)\n   by Carol", text(list, 0));
        assertEquals("   Torch Light (v. 1.0)\n   by Alice", text(list, 2));
        assertNoExceptionToast();
    }

    @Test
    public void musicListShowsOneRowPerTrackOverTheMusicButton() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = openList(activity, 2);

        assertEquals("Music", activity.tool.getTitle().toString());
        assertEquals(3, activity.windowType);
        assertEquals(2, list.getChildCount());
        assertEquals("      Battle March", text(list, 0));
        assertEquals("      Night Theme", text(list, 1));
        assertEquals(Color.GREEN, ((TextView) list.getChildAt(1)).getCurrentTextColor());
        assertNotNull(((BitmapDrawable) list.getChildAt(1).getBackground()).getBitmap());
        assertTrue(ShadowToast.showedToast("2개의 음악을 불러왔습니다."));
        assertNoExceptionToast();
    }

    @Test
    public void devEduListShowsDevZoneRowsThenEduZoneRows() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = openList(activity, 3);

        assertEquals("Dev/Edu Zone", activity.tool.getTitle().toString());
        assertEquals(6, list.getChildCount());
        assertEquals("Dev Zone", text(list, 0));
        assertEquals("   API Reference (v. 2.0)\n   by Ivan", text(list, 1));
        assertEquals("   Core Library (v. 1.4)\n   by Hana", text(list, 2));
        assertEquals("\nEdu Zone", text(list, 3));
        assertEquals("   Lesson Videos (v. 1.1)\n   by Kim", text(list, 4));
        assertEquals("   First Script (v. 1.0)\n   by Jin", text(list, 5));
        assertNoExceptionToast();
    }

    @Test
    public void withoutServerStartReportsFailureAndListButtonKeepsMenu() throws InterruptedException {
        server.stop(0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> ShadowToast.showedToast("콘텐츠 정보를 불러오지 못했습니다.\n인터넷 연결을 확인해주세요..."));
        assertFalse(activity.isLoaded);

        activity.menuLayout.getChildAt(1).performClick();

        assertTrue(ShadowToast.showedToast("인터넷 연결을 확인해주세요..."));
        assertSame(activity.menuLayout, activity.scroll.getChildAt(0));
        assertEquals(0, activity.windowType);
    }
}
