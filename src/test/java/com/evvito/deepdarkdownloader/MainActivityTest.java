/*
 * Robolectric tests that drive MainActivity against a local HTTP server serving the files under
 * stubs/content, with each test getting a fresh server on a free port. Before each test, the
 * "server" setting file in the app folder is pointed at that server. Each test launches the
 * activity, then pumps the main looper with waitUntil until toasts, rows or flags show that the
 * app's background work has finished. It then taps views by child index and checks titles, row
 * texts, popups, toasts, DownloadManager requests and started intents. Tests that need other
 * content add a context over one share path with serve, or write setting files before launch,
 * because the activity reads them at startup.
 */
package com.evvito.deepdarkdownloader;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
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

/**
 * Robolectric runs the activity on the JVM, and shadowOf gives each test access to toasts,
 * dialogs, popups, download requests and started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected only after a launch where every list fetch succeeded: the start test sees it
     * together with isLoaded true, and the missing-list test asserts it is absent.
     */
    static final String LOADED = "콘텐츠 정보를 불러왔습니다.";
    /**
     * Suffix on a preview row's label until its image arrives; tests poll until it disappears
     * before checking the final labels.
     */
    static final String LOADING_IMAGE = "(이미지 불러오는 중...)";
    /**
     * Toast text after a launch where a list could not be fetched; the first line is also shown
     * alone when a list button fails.
     */
    static final String NOT_LOADED = "콘텐츠 정보를 불러오지 못했습니다.\n인터넷 연결을 확인해주세요...";

    /**
     * Restarted for every test, so contexts added by serve never leak into the next test.
     */
    HttpServer server;
    /**
     * Share base URL ending in "/s/"; assertDownload and the media info key build expected links
     * by appending a share path to it.
     */
    String base;
    /**
     * External-storage folder where the activity reads and writes its name.txt setting files and
     * backgroundImage.jpg.
     */
    File appFolder;

    /** Starts the content server stand-in and points the app at it with its "server" setting. */
    @Before
    public void startContentServer() throws IOException {
        // Port 0 lets the OS pick a free port, so tests never collide with a fixed port; the real
        // port is read back from the server address.
        server = ContentServer.start(Paths.get("stubs/content"), 0);
        appFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.evvito.deepdarkdownloader/");
        // Files.write does not create parent folders, so the folder must exist before setting()
        // writes into it.
        appFolder.mkdirs();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/s/";
        setting("server", base);
    }

    @After
    public void stopContentServer() {
        // A delay of 0 stops at once without waiting for exchanges still in progress.
        server.stop(0);
    }

    /** Answers every request under sharePath with body instead of the stand-in's files, or with 404 when body is null. */
    void serve(String sharePath, String body) {
        server.createContext("/s/" + sharePath, exchange -> {
            // A length of -1 sends no body, giving a bare 404; otherwise the length is the byte
            // count of body in the platform charset, matching what is written next.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.getBytes().length);
            if (body != null) exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
    }

    /**
     * Writes value as the whole content of name.txt, replacing any earlier value; the activity
     * picks it up only when it is launched afterwards.
     */
    void setting(String name, String value) throws IOException {
        Files.write(new File(appFolder, name + ".txt").toPath(), value.getBytes());
    }

    /** Runs the main looper, where the app's worker threads post their results, until done. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms sleep plus a looper idle, so a condition has roughly ten
        // seconds to become true before the final assertion fails.
        for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks the condition once more so a timeout fails the test instead of returning
        // silently.
        assertTrue(done.getAsBoolean());
    }

    /** Fails on any toast that shows an exception, which is how every failure in the app ends. */
    static void assertNoExceptionToast() {
        // Scans every toast shown since the test started, not only the latest one.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The shadow keeps the toast text in a field without a public getter, so it is read by
            // reflection.
            String text = ReflectionHelpers.getField(shadowOf(toast), "text");
            assertFalse(text, text.contains("Exception") || text.contains("Error"));
        }
    }

    /** Launches the app, waits for its lists and taps menu button id; returns the screen shown. */
    static LinearLayout openList(MainActivity activity, int id) throws InterruptedException {
        // Waits for isLoaded because list buttons fail with a toast and keep the menu while
        // loading is unfinished, as the no-server test shows.
        waitUntil(() -> activity.isLoaded);
        // Menu children are in button order, so id 0 is "ModPE Script", 1 "MCPE Map", 2 "Music", 3
        // "Dev / Edu" and 4 "Settings".
        activity.menuLayout.getChildAt(id).performClick();
        // The tapped screen replaces the menu as the scroll view's only child.
        return (LinearLayout) activity.scroll.getChildAt(0);
    }

    static String text(LinearLayout list, int index) {
        return ((TextView) list.getChildAt(index)).getText().toString();
    }

    /** The inner layout of the popup that a row opened: its texts and buttons. */
    static LinearLayout popupDetails() {
        // Only the most recently shown popup is checked, so a test must tap a row before reading
        // details.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Popup content is a vertical layout: child 0 is the title text (see popupTitle) and child
        // 1 a scroll view wrapping the details layout.
        return (LinearLayout) ((ScrollView) ((LinearLayout) popup.getContentView()).getChildAt(1)).getChildAt(0);
    }

    static String popupTitle() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return text((LinearLayout) popup.getContentView(), 0);
    }

    /** The last request handed to the system DownloadManager is for link, saved as Download/fileName. */
    void assertDownload(MainActivity activity, String link, String fileName) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // Only the newest request is inspected; for example, link "scr1/Torch%20Light.js" must
        // give base + "scr1/Torch%20Light.js?dl=1" and a destination ending in "/Download/Torch
        // Light.js", with a plain space in the file name.
        DownloadManager.Request request = manager.getRequest(manager.getRequestCount() - 1);
        assertEquals(base + link + "?dl=1", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/" + fileName));
    }

    static void assertViewIntent(MainActivity activity, String link) {
        // Takes the next unconsumed started activity, so each call checks the next intent the
        // activity started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
    }

    /** Taps the toolbar, picks the category where the dialog offers one, types text and searches. */
    static void search(MainActivity activity, int category, String text) {
        activity.tool.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        // Two children means a category spinner followed by the text field; a one-child form, as
        // on the music list, ignores category.
        if (form.getChildCount() == 2) ((Spinner) form.getChildAt(0)).setSelection(category);
        ((EditText) form.getChildAt(form.getChildCount() - 1)).setText(text);
        // Runs pending main-thread work after the selection and text change, before the search
        // button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void pressBack(MainActivity activity) {
        // Both down and up events are dispatched, forming one complete back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startShowsMenuAsksForStorageAndLoadsLists() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Deep Dark Downloader", activity.tool.getTitle().toString());
        assertNotNull(activity.tool.getNavigationIcon());
        String[] labels = {"ModPE Script", "MCPE Map", "Music", "Dev / Edu", "Settings"};
        for (int id = 0; id < 5; id++)
            assertEquals(labels[id], ((Button) activity.findViewById(id)).getText().toString());
        assertTrue(text(activity.menuLayout, 5).contains("All rights reserved"));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The permission request is not answered here, yet the lists still load.
        waitUntil(() -> ShadowToast.showedToast(LOADED));
        assertTrue(activity.isLoaded);
        assertNoExceptionToast();
    }

    @Test
    public void startWithOneListMissingReportsFailureAndKeepsSearchOff() throws InterruptedException {
        // A 404 on this one share path is enough for the launch to report failure and leave
        // isLoaded false.
        serve("3ptra1cmzt63996/", null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> ShadowToast.showedToast(NOT_LOADED));
        assertFalse(ShadowToast.showedToast(LOADED));
        assertFalse(activity.isLoaded);
    }

    @Test
    public void listButtonGivesUpOnAServerThatNeverAnswers() throws Exception {
        // Connections complete in the socket's backlog but get no answer until it closes after 20 s.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The listening socket never accepts, so connections wait in its backlog of 50 with no
            // answer; this thread closes it after 20 s so the test cannot hang indefinitely.
            new Thread(() -> { try { Thread.sleep(20000); silent.close(); } catch (Exception e) { } }).start();
            setting("server", "http://127.0.0.1:" + silent.getLocalPort() + "/s/");
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            long start = System.currentTimeMillis();
            // No wait for isLoaded: the menu button is tapped right after launch, so it triggers a
            // fetch against the silent server.
            activity.menuLayout.getChildAt(0).performClick();
            // Under 15 s, well before the 20 s close, so the return comes from the app giving up,
            // not from the socket closing.
            assertTrue(System.currentTimeMillis() - start < 15000);
            assertTrue(ShadowToast.showedToast("인터넷 연결을 확인해주세요..."));
            assertSame(activity.menuLayout, activity.scroll.getChildAt(0));
        }
    }

    @Test
    public void scriptListShowsNewestFirstAndRelabelsRowsWithTheirPreviews() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = openList(activity, 0);

        assertEquals("ModPE Script", activity.tool.getTitle().toString());
        // windowType values seen in these tests: 0 menu, 1 scripts, 2 maps, 3 music and 5 search
        // results.
        assertEquals(1, activity.windowType);
        assertEquals(3, list.getChildCount());
        // Rows start with only a title and the loading suffix, then get version and author once
        // their preview loads.
        assertEquals("Block Pack\n" + LOADING_IMAGE, text(list, 0));
        // Waiting on the first and last rows covers both ends of the list before all three labels
        // are checked.
        waitUntil(() -> !text(list, 0).contains(LOADING_IMAGE) && !text(list, 2).contains(LOADING_IMAGE));
        assertEquals("Block Pack\n(v. 0.3)\nby Carol", text(list, 0));
        assertEquals("Web Builder\n(v. 2.1)\nby Bob", text(list, 1));
        assertEquals("Torch Light\n(v. 1.0)\nby Alice", text(list, 2));
        // A loaded preview becomes the row's bitmap background.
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

        // With previews off there is no loading phase: rows start as indented text with title and
        // version on one line and author below.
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
        // Music rows are indented with six spaces and show only the title.
        assertEquals("      Battle March", text(list, 0));
        assertEquals("      Night Theme", text(list, 1));
        // Row 1 checks a green text color on top of the bitmap background.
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
        // Two header rows plus two entries per zone make six children.
        assertEquals(6, list.getChildCount());
        assertEquals("Dev Zone", text(list, 0));
        assertEquals("   API Reference (v. 2.0)\n   by Ivan", text(list, 1));
        assertEquals("   Core Library (v. 1.4)\n   by Hana", text(list, 2));
        // The second header starts with a newline, which separates it from the Dev Zone rows
        // above.
        assertEquals("\nEdu Zone", text(list, 3));
        assertEquals("   Lesson Videos (v. 1.1)\n   by Kim", text(list, 4));
        assertEquals("   First Script (v. 1.0)\n   by Jin", text(list, 5));
        assertNoExceptionToast();
    }

    @Test
    public void withoutServerStartReportsFailureAndListButtonKeepsMenu() throws InterruptedException {
        // With the server stopped before launch, every fetch fails, both at startup and when a
        // list button is tapped later.
        server.stop(0);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> ShadowToast.showedToast(NOT_LOADED));
        assertFalse(activity.isLoaded);
        activity.tool.performClick();
        // Tapping the toolbar before loading finishes shows a toast instead of the search dialog.
        assertTrue(ShadowToast.showedToast("잠시 뒤에 실행해주세요..."));

        activity.menuLayout.getChildAt(1).performClick();

        assertTrue(ShadowToast.showedToast("인터넷 연결을 확인해주세요..."));
        assertSame(activity.menuLayout, activity.scroll.getChildAt(0));
        assertEquals(0, activity.windowType);
    }

    @Test
    public void scriptDetailsShowPreviewAndTextAndDownloadTheJs() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        openList(activity, 0).getChildAt(2).performClick();

        assertEquals("Torch Light", popupTitle());
        LinearLayout details = popupDetails();
        // Details child 0 keeps text until the preview arrives; the test waits for that text to be
        // cleared, then expects a bitmap background on the same view.
        waitUntil(() -> text(details, 0).isEmpty());
        assertNotNull(((BitmapDrawable) details.getChildAt(0).getBackground()).getBitmap());
        // Child 1 holds the labeled author, version and description lines, each ending in a
        // newline; child 2 is the download button.
        assertEquals("제작자 : Alice\n버전 : 1.0\nPlaces a torch where you stand.\nWorks at night too.\n", text(details, 1));
        details.getChildAt(2).performClick();
        assertDownload(activity, "scr1/Torch%20Light.js", "Torch Light.js");
        assertNoExceptionToast();
    }

    @Test
    public void downloadModesPickTheExtensionOrOpenTheLink() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout scripts = openList(activity, 0);
        scripts.getChildAt(0).performClick();
        popupDetails().getChildAt(2).performClick();
        // The same button works by entry: Block Pack saves a .modpkg, Web Builder opens an
        // external link, and Sky Island saves a .zip.
        assertDownload(activity, "scr3/Block%20Pack.modpkg", "Block Pack.modpkg");

        scripts.getChildAt(1).performClick();
        popupDetails().getChildAt(2).performClick();
        assertViewIntent(activity, "http://example.com/web-builder");

        // Back returns to the menu, and the lists stay loaded, so the map button can be tapped
        // without openList.
        pressBack(activity);
        activity.menuLayout.getChildAt(1).performClick();
        ((LinearLayout) activity.scroll.getChildAt(0)).getChildAt(1).performClick();
        assertEquals("Sky Island", popupTitle());
        popupDetails().getChildAt(2).performClick();
        assertDownload(activity, "map1/Sky%20Island.zip", "Sky Island.zip");
        assertNoExceptionToast();
    }

    @Test
    public void musicDetailsPreviewFromTheMiddleStopOnSecondPressAndDownloadTheMp3() throws InterruptedException {
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it; this one is the track's ?dl=1 link with a 180000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "mus1/Night%20Theme.mp3?dl=1"), new ShadowMediaPlayer.MediaInfo(180000, 0));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        openList(activity, 2).getChildAt(1).performClick();

        assertEquals("Night Theme", popupTitle());
        LinearLayout details = popupDetails();
        // Music details have no preview slot: child 0 is text, child 1 play/stop and child 2
        // download.
        assertEquals("작곡가 : Fiona\nCalm piano.\nLoops well.\n", text(details, 0));
        details.getChildAt(1).performClick();
        AlertDialog start = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("미리 듣기 시점 선택", shadowOf(start).getTitle().toString());
        // Item 1 of the start-point dialog should start playback at 60000 ms or later out of
        // 180000.
        shadowOf(start).clickOnItem(1);
        waitUntil(() -> ShadowToast.showedToast("음악 재생 시작"));
        assertTrue(activity.media.isPlaying());
        assertTrue(activity.media.getCurrentPosition() >= 60000);

        // A second press of the same button stops playback instead of showing the dialog again.
        details.getChildAt(1).performClick();
        assertFalse(activity.media.isPlaying());
        assertTrue(ShadowToast.showedToast("재생 중인 음악을 멈춥니다."));
        details.getChildAt(2).performClick();
        assertDownload(activity, "mus1/Night%20Theme.mp3", "Night Theme.mp3");
        assertNoExceptionToast();
    }

    @Test
    public void devEduDetailsDownloadTheJsOrOpenTheLinkAsGiven() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LinearLayout list = openList(activity, 3);
        // Indices 0 and 3 are zone headers, so 2 is Core Library and 4 is Lesson Videos.
        list.getChildAt(2).performClick();

        assertEquals("Core Library", popupTitle());
        // Dev/Edu details have no preview slot either, so the download button is child 1.
        assertEquals("제작자 : Hana\n버전 : 1.4\nHelper functions.\nFor script makers.\n", text(popupDetails(), 0));
        popupDetails().getChildAt(1).performClick();
        assertDownload(activity, "dev1/Core%20Library.js", "Core Library.js");

        list.getChildAt(4).performClick();
        assertEquals("Lesson Videos", popupTitle());
        popupDetails().getChildAt(1).performClick();
        assertViewIntent(activity, "https://example.com/lessons");
        assertNoExceptionToast();
    }

    @Test
    public void searchOnTheMenuFindsTitleOrAuthorInAllListsAndOpensAResult() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> activity.isLoaded);
        // Category 0 with "o" matches titles or authors: Night Theme gets in through Fiona, while
        // Core Library, which also contains "o", is not among the five, so Dev/Edu entries are not
        // searched here.
        search(activity, 0, "o");
        // Both conditions are needed: the results screen can appear before the progress dialog is
        // cleared.
        waitUntil(() -> activity.windowType == 5 && activity.progressDialog == null);

        Dialog progress = ShadowDialog.getLatestDialog();
        // The latest dialog is the progress dialog, not the search AlertDialog, and it must be
        // closed.
        assertFalse(progress instanceof AlertDialog || progress.isShowing());
        assertEquals("o", activity.tool.getTitle().toString());
        assertEquals(5, activity.windowType);
        LinearLayout results = (LinearLayout) activity.scroll.getChildAt(0);
        assertEquals(5, results.getChildCount());
        assertEquals("   Torch Light (v. 1.0)\n   제작자 : Alice", text(results, 0));
        assertEquals("   Web Builder (v. 2.1)\n   제작자 : Bob", text(results, 1));
        assertEquals("   Castle Tour (v. 3.0)\n   제작자 : Evan", text(results, 3));
        assertEquals("   Night Theme\n   작곡가 : Fiona", text(results, 4));
        results.getChildAt(4).performClick();
        assertEquals("Night Theme", popupTitle());
        // Result 2 is left unchecked by text, but it opens Block Pack, whose download gives the
        // .modpkg.
        results.getChildAt(2).performClick();
        popupDetails().getChildAt(2).performClick();
        assertDownload(activity, "scr3/Block%20Pack.modpkg", "Block Pack.modpkg");
        assertNoExceptionToast();
    }

    @Test
    public void searchOverALineWithoutFieldsStillClosesItsProgressDialog() throws InterruptedException {
        // Two "::"-separated entries with an empty line between them replace this path's content
        // for the rest of the test.
        serve("rphrwwbmknskl84/", "Night Theme::Fiona::Calm piano.::mus1/Night%20Theme\n\nBattle March::Gary::Drums.::mus2/Battle%20March");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> activity.isLoaded);
        search(activity, 0, "o");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertFalse(progress instanceof AlertDialog);
        // The search need not produce results here: the checks are that the progress dialog closes
        // and the screen stays on the menu.
        waitUntil(() -> !progress.isShowing());
        assertEquals(0, activity.windowType);
    }

    @Test
    public void searchInOneCategoryNumbersResultsByListAndOpensTheirPopups() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitUntil(() -> activity.isLoaded);
        // Spinner position 2 with "Sky" leaves Sky Island as the only result.
        search(activity, 2, "Sky");
        waitUntil(() -> activity.windowType == 5 && activity.progressDialog == null);
        LinearLayout results = (LinearLayout) activity.scroll.getChildAt(0);
        assertEquals(1, results.getChildCount());
        assertEquals("   Sky Island (v. 1.2)\n   제작자 : Dana", text(results, 0));
        results.getChildAt(0).performClick();
        popupDetails().getChildAt(2).performClick();
        assertDownload(activity, "map1/Sky%20Island.zip", "Sky Island.zip");

        pressBack(activity);
        // Searching from inside a list changes the dialog: on the music list it has its own title
        // and no spinner, so the category argument is ignored.
        openList(activity, 2);
        search(activity, 0, "Gary");
        assertEquals("음악 검색", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        waitUntil(() -> activity.windowType == 5 && activity.progressDialog == null);
        results = (LinearLayout) activity.scroll.getChildAt(0);
        assertEquals("   Battle March\n   작곡가 : Gary", text(results, 0));
        results.getChildAt(0).performClick();
        assertEquals("Battle March", popupTitle());
        assertNoExceptionToast();
    }

    /** The device's MediaStore, as far as the picker's result needs it: the _data path of a picked image. */
    public static class PickedImages extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Returns one row with the absolute path of a bundled image for any URI, regardless of
            // selection.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{new File("src/main/assets/mapBack.jpg").getAbsolutePath()});
            return cursor;
        }

        /**
         * Nothing to set up; the remaining operations are not used by the picker result and return
         * null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    String readSetting(String name) throws IOException {
        // Reads the whole file as a string in the platform charset, the counterpart of setting().
        return new String(Files.readAllBytes(new File(appFolder, name + ".txt").toPath()));
    }

    @Test
    public void settingsSwitchesWriteAndReadBackAndPickedImageIsCopied() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.menuLayout.getChildAt(4).performClick();
        LinearLayout screen = (LinearLayout) activity.scroll.getChildAt(0);
        assertEquals("Settings", activity.tool.getTitle().toString());
        // With no setting files, previews start on and the other two off.
        assertTrue(((Switch) screen.getChildAt(0)).isChecked());
        assertFalse(((Switch) screen.getChildAt(1)).isChecked());
        assertFalse(((Switch) screen.getChildAt(2)).isChecked());

        // Each tap toggles one switch and rewrites its setting file; one of these taps starts a
        // picker with request code 314.
        screen.getChildAt(0).performClick();
        screen.getChildAt(1).performClick();
        screen.getChildAt(2).performClick();
        assertEquals("false", readSetting("previewImage"));
        assertEquals("true", readSetting("useMaterial"));
        assertEquals("true", readSetting("useBackImage"));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(314, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        Robolectric.setupContentProvider(PickedImages.class, "media");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The copy in the app folder must be byte-identical to the image the provider pointed at.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/mapBack.jpg")), Files.readAllBytes(new File(appFolder, "backgroundImage.jpg").toPath()));

        // Child 3 is skipped; 4 reopens the picker, 5 opens the info dialog and 6 opens a link.
        screen.getChildAt(4).performClick();
        assertEquals(314, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        screen.getChildAt(5).performClick();
        assertEquals("앱 정보 및 도움말", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        screen.getChildAt(6).performClick();
        assertViewIntent(activity, "http://author-blog.example");

        // Reopening Settings rebuilds the switches from the files written above, so all three must
        // show their toggled state.
        pressBack(activity);
        activity.menuLayout.getChildAt(4).performClick();
        screen = (LinearLayout) activity.scroll.getChildAt(0);
        assertFalse(((Switch) screen.getChildAt(0)).isChecked());
        assertTrue(((Switch) screen.getChildAt(1)).isChecked());
        assertTrue(((Switch) screen.getChildAt(2)).isChecked());
        assertNoExceptionToast();
    }

    @Test
    public void backReturnsToTheMenuAndOnTheMenuAsksBeforeExiting() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        openList(activity, 2);
        pressBack(activity);

        assertSame(activity.menuLayout, activity.scroll.getChildAt(0));
        assertEquals("Deep Dark Downloader", activity.tool.getTitle().toString());
        assertEquals(0, activity.windowType);
        assertFalse(activity.isFinishing());

        pressBack(activity);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // On the menu, back opens a confirmation dialog instead of finishing right away.
        assertEquals("애플레케이션 종료", shadowOf(exit).getTitle().toString());
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirming click only takes effect once the looper runs its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithSimpleDesignAndCustomBackgroundBuildsAWorkingMenu() throws Exception {
        // Both settings and the background file must exist before launch, since the activity reads
        // them at startup.
        setting("useMaterial", "true");
        setting("useBackImage", "true");
        Files.copy(Paths.get("src/main/assets/devBack.jpg"), new File(appFolder, "backgroundImage.jpg").toPath());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // With useMaterial on, menu buttons get a flat color: alpha 170 over RGB 178, 100, 255.
        assertEquals(Color.argb(170, 178, 100, 255), ((ColorDrawable) activity.menuLayout.getChildAt(0).getBackground()).getColor());
        // The custom background is set on the scroll view's parent as a bitmap.
        assertEquals(36, ((BitmapDrawable) ((View) activity.scroll.getParent()).getBackground()).getBitmap().getWidth());
        LinearLayout list = openList(activity, 3);
        assertEquals("Dev/Edu Zone", activity.tool.getTitle().toString());
        // List screens use the same color with a lower alpha of 140.
        assertEquals(Color.argb(140, 178, 100, 255), ((ColorDrawable) list.getBackground()).getColor());
        assertNoExceptionToast();
    }
}
