/*
 * Builds a downloader app's single screen in code: a toolbar over a ScrollView whose one child is
 * swapped between the main menu, the category lists, the settings page and search results. At
 * start it reads settings from small text files in the app's external-storage folder and starts
 * five background fetches that fill categoryData with "\n"-separated lists, whose entries hold
 * "::"-separated fields. The list builders fetch a list themselves when its slot is still null.
 * Tapping an entry opens a popup that either queues a DownloadManager request or opens a link, and
 * music entries can be previewed for 40 seconds through the shared MediaPlayer. windowType records
 * which view is shown and drives back navigation and the search scope.
 */
package com.evvito.deepdarkdownloader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends AppCompatActivity {

    /**
     * External storage root. All app files live under
     * Android/data/com.evvito.deepdarkdownloader below it.
     */
    final String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Shown in the info text on the settings page.
     */
    final String version = "2.2";
    /**
     * Base address of the file-share server that every share link is built on. The "server"
     * setting file, read in onCreate, points the app at another one.
     */
    String server = "https://www.dropbox.com/s/";
    /**
     * Holds one child at a time: every screen change calls removeViewAt(0) before addView, because
     * a ScrollView accepts only a single direct child.
     */
    ScrollView scroll;
    Toolbar tool;
    /**
     * Built once in onCreate and re-added as it is by onBackPressed, so returning to the menu does
     * not rebuild the buttons.
     */
    LinearLayout menuLayout;
    /**
     * 0 main menu, 1 scripts, 2 maps, 3 music, 4 dev/edu or settings, 5 search results. The
     * toolbar opens search only below 4, and searchDialog uses values 1 to 3 as the search scope.
     */
    int windowType = 0;
    /**
     * Read once in onCreate from the "useMaterial" file. When set, flat colors replace the asset
     * images, so toggling it in settings shows only after a restart.
     */
    boolean useMaterial = false;
    /**
     * Set by searchProgressDialog(true) and dismissed and cleared by searchProgressDialog(false).
     */
    Dialog progressDialog = null;
    /**
     * Set only by the fetch thread that finishes last, and only when all five lists arrived. It
     * gates the search dialog, whose scan assumes the lists are present.
     */
    boolean isLoaded = false;
    /**
     * Slots in fetch order: 0 script, 1 map, 2 music, 3 dev, 4 edu. Null means not fetched yet or
     * the fetch failed.
     */
    String[] categoryData = new String[5];
    /**
     * One player shared by every preview. A new preview resets it, and onDestroy releases it.
     */
    MediaPlayer media = new MediaPlayer();
    /**
     * Counts the previews started. A preview's 40-second stop leaves the player alone once another
     * preview has started or the activity is destroyed.
     */
    volatile int previews = 0;

    /**
     * Builds the view tree, applies the stored look settings and starts the list fetches. All of
     * it runs inside one try, so an exception at any step ends the remaining setup steps and is
     * shown only as a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // Turns on StrictMode's default thread and VM policies, which report slow calls such
            // as disk or network access made on the main thread.
            StrictMode.enableDefaults();

            // Requests both storage permissions when either one is missing. The request is
            // asynchronous, so the setup below continues before the user answers.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                toast("콘텐츠 다운로드 및 앱 설정 저장을 위해, 내장메모리 읽기/쓰기 관련 권한이 필요합니다.");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
            }

            // readData returns null for a missing file, and String.valueOf turns that into "null",
            // so the comparison cannot throw and the default false stays.
            String materialSetting = String.valueOf(readData("useMaterial"));
            if (materialSetting.equals("true")) useMaterial = true;

            // readData gives null for an absent or empty file, which keeps the default address;
            // otherwise the whole file content, lines joined by "\n", becomes the base for every
            // fetch and download.
            String link = readData("server");
            if (link != null) server = link;

            final AssetManager am = getAssets();

            tool = new Toolbar(this);
            LinearLayout layout = new LinearLayout(this);
            scroll = new ScrollView(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            tool.setTitle("Deep Dark Downloader");
            tool.setBackgroundColor(Color.argb(160, 255, 180, 255));
            tool.setNavigationIcon(R.mipmap.icon);
            // Tapping the toolbar opens the search dialog once the content lists are loaded
            tool.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // searchDialog indexes its four-entry types array by windowType, so only the
                    // menu (0) and the three single-list pages (1 to 3) open it.
                    if (windowType < 4) {
                        if (isLoaded) searchDialog();
                        else toast("잠시 뒤에 실행해주세요...");
                    }
                }
            });

            // Leaves 10 dp between the toolbar and the scroll area.
            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
            margin.setMargins(0, 0, 0, dip2px(10));
            tool.setLayoutParams(new LinearLayout.LayoutParams(margin));


            setSupportActionBar(tool);

            layout.addView(tool);

            menuLayout = new LinearLayout(this);
            menuLayout.setOrientation(LinearLayout.VERTICAL);

            // Each menu button is a quarter of the usable width tall. At 1080 px width and density
            // 3, dip2px(40) is 120, so the height is (1080 - 120) / 4 = 240 px.
            int buttonHeight = (getWindowManager().getDefaultDisplay().getWidth() - dip2px(40)) / 4;
            String[] menus = new String[5];
            menus[0] = "ModPE Script";
            menus[1] = "MCPE Map";
            menus[2] = "Music";
            menus[3] = "Dev / Edu";
            menus[4] = "Settings";
            // Asset base names in the same order as menus; button n loads images[n] + "Btn.jpg"
            // unless useMaterial is set.
            final String[] images = {"script", "map", "music", "dev", "settings"};
            // Translucent panel color put behind a category page in material mode.
            int color = Color.argb(140, 178, 100, 255);

            final Button[] btns = new Button[menus.length];
            for (int n = 0; n < menus.length; n++) {
                btns[n] = new Button(this);
                btns[n].setText(menus[n]);
                btns[n].setTextColor(Color.WHITE);
                btns[n].setTextSize(20);
                btns[n].setHeight(buttonHeight);
                // The shared click listener switches on v.getId(), so the id must equal the menu
                // index.
                btns[n].setId(n);
                // Clearing the transformation method keeps the label as written instead of the
                // button's default all-caps form.
                btns[n].setTransformationMethod(null);
                // Gives button n a staggered slide-in, so the five buttons arrive one after
                // another (see setAnimation for the numbers).
                setAnimation(btns[n], n);
                if (useMaterial)
                    btns[n].setBackgroundColor(Color.argb(170, 178, 100, 255));
                else
                    btns[n].setBackgroundDrawable(getAlphaImage(am.open(images[n] + "Btn.jpg"), 160));


                // Buttons are 3 dp apart, or 5 dp in material mode.
                int mar = dip2px(3);
                if (useMaterial) mar = dip2px(5);
                ViewGroup.MarginLayoutParams margin1 = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
                margin1.setMargins(mar, mar, mar, mar);
                btns[n].setLayoutParams(new LinearLayout.LayoutParams(margin1));


                btns[n].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inner padding put around a category page when useMaterial is set.
                        int pad = dip2px(20);
                        switch (v.getId()) {
                            // Each case builds the page first and swaps views only if that worked.
                            // A null layout means the build failed, so the menu stays and the user
                            // is told to check the connection.
                            case 0:
                                LinearLayout layout = scriptLayout();
                                if (layout == null) {
                                    toast("인터넷 연결을 확인해주세요...");
                                    break;
                                }

                                tool.setTitle("ModPE Script");
                                // Drops the menu before adding the page, since the scroll view may
                                // hold only one child.
                                scroll.removeViewAt(0);
                                scroll.addView(layout);
                                try {
                                    if (useMaterial) {
                                        layout.setBackgroundColor(color);
                                        layout.setPadding(pad, pad, pad, pad);
                                    } else
                                        scroll.setBackgroundDrawable(getAlphaImage(am.open("scriptBack.jpg"), 170));

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Recorded after the swap so that back navigation and the toolbar
                                // search know which page is shown.
                                windowType = 1;
                                break;

                            case 1:
                                LinearLayout layout1 = mapLayout();
                                if (layout1 == null) {
                                    toast("인터넷 연결을 확인해주세요...");
                                    break;
                                }

                                tool.setTitle("MCPE Map");
                                scroll.removeViewAt(0);
                                scroll.addView(layout1);
                                try {
                                    if (useMaterial) {
                                        layout1.setBackgroundColor(color);
                                        layout1.setPadding(pad, pad, pad, pad);
                                    } else
                                        scroll.setBackgroundDrawable(getAlphaImage(am.open("mapBack.jpg"), 160));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                windowType = 2;
                                break;

                            case 2:
                                LinearLayout layout2 = musicLayout();
                                if (layout2 == null) {
                                    toast("인터넷 연결을 확인해주세요...");
                                    break;
                                }

                                tool.setTitle("Music");
                                scroll.removeViewAt(0);
                                scroll.addView(layout2);
                                try {
                                    if (useMaterial) {
                                        layout2.setBackgroundColor(color);
                                        layout2.setPadding(pad, pad, pad, pad);
                                    } else
                                        scroll.setBackgroundDrawable(getAlphaImage(am.open("musicBack.jpg"), 160));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                windowType = 3;
                                break;

                            case 3:
                                LinearLayout layout3 = devLayout();
                                if (layout3 == null) {
                                    toast("인터넷 연결을 확인해주세요...");
                                    break;
                                }

                                tool.setTitle("Dev/Edu Zone");
                                scroll.removeViewAt(0);
                                scroll.addView(layout3);
                                try {
                                    if (useMaterial) {
                                        layout3.setBackgroundColor(color);
                                        layout3.setPadding(pad, pad, pad, pad);
                                    } else
                                        scroll.setBackgroundDrawable(getAlphaImage(am.open("devBack.jpg"), 160));

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                windowType = 4;
                                break;

                            // Settings gets windowType 4 like Dev/Edu, which keeps the toolbar
                            // search closed and still lets back return to the menu.
                            case 4:
                                LinearLayout layout4 = settingLayout();

                                tool.setTitle("Settings");
                                scroll.removeViewAt(0);
                                scroll.addView(layout4);
                                try {
                                    if (useMaterial) {
                                        layout4.setBackgroundColor(color);
                                        layout4.setPadding(pad, pad, pad, pad);
                                    } else
                                        scroll.setBackgroundDrawable(getAlphaImage(am.open("settingsBack.jpg"), 160));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                windowType = 4;
                                break;

                        }
                    }
                });

                menuLayout.addView(btns[n]);
            }

            TextView maker = new TextView(this);
            maker.setText("\n\n© 2017 Sample Maker, All rights reserved.\n");
            maker.setTextSize(13);
            maker.setTextColor(Color.WHITE);
            maker.setGravity(Gravity.CENTER);
            menuLayout.addView(maker);

            // 10 dp padding shared by the outer layout, the menu and the scroll view.
            int pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);
            menuLayout.setPadding(pad, pad, pad, pad);
            scroll.addView(menuLayout);
            // Translucent black behind the menu; onBackPressed restores the same color when
            // returning from a page.
            if (!useMaterial) scroll.setBackgroundColor(Color.argb(70, 0, 0, 0));
            scroll.setLayoutParams(new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            scroll.setPadding(pad, pad, pad, pad);
            layout.addView(scroll);

            // Default background of the whole screen. The material colors and the custom image
            // below override it, which is why they are applied after it.
            Bitmap raw = BitmapFactory.decodeStream(am.open("main.jpg"));
            layout.setBackgroundDrawable(new BitmapDrawable(raw));

            // Material mode replaces the colors and the image set above with flat ones and removes
            // the outer padding.
            if (useMaterial) {
                maker.setTextColor(Color.BLACK);
                scroll.setBackgroundColor(Color.argb(255, 250, 235, 255));
                layout.setBackgroundColor(Color.argb(255, 250, 235, 255));
                tool.setBackgroundColor(Color.argb(255, 158, 0, 250));
                layout.setPadding(0, 0, 0, 0);
            }

            // Shows the image that onActivityResult copied into the app folder. The scroll view
            // becomes transparent so the image is not darkened.
            String backImageSetting = String.valueOf(readData("useBackImage"));
            if (backImageSetting.equals("true")) {
                try {
                    scroll.setBackgroundColor(Color.TRANSPARENT);
                    layout.setBackgroundDrawable(new BitmapDrawable(BitmapFactory.decodeFile(sdcard + "/Android/data/com.evvito.deepdarkdownloader/backgroundImage.jpg")));
                } catch (Exception e) {
                    toast(e.toString());
                }
            }

            // Delay -1 selects the short 70 px slide for the whole screen.
            setAnimation(layout, -1);
            setContentView(layout);

            // Creates the folder that saveData writes into. The settings reads above run before
            // this, and on a first run they simply find no files.
            File folder = new File(sdcard + "/Android/data/com.evvito.deepdarkdownloader/");
            folder.mkdirs();

            // Marks every list as not loaded before the fetch threads begin writing their own
            // slots.
            for (int n = 0; n < 5; n++)
                categoryData[n] = null;

            toast("콘텐츠 정보 불러오는 중...");
            // Returns at once; the lists and isLoaded are filled in later by the background
            // threads.
            receiveDataFromServer();
        } catch (Exception e) {
            toast(e.toString());
        }

    }

    /**
     * Bumping previews before the release makes a preview thread that is still sleeping find a
     * changed count and return without touching the released player.
     */
    @Override
    protected void onDestroy() {
        previews++;
        media.release();
        super.onDestroy();
    }

    /**
     * Starts one fetch per category, in links order (script, map, music, dev, edu), into the
     * categoryData slot with the same index. The thread that brings count to 5 reports the
     * outcome. It sets isLoaded only when all five lists came back non-null.
     */
    private void receiveDataFromServer() {
        // Atomic, so that two threads finishing together can't lose a count and leave it below 5.
        final AtomicInteger count = new AtomicInteger();
        // Path parts appended to server, one per categoryData slot. Each fetch URL is server +
        // part + "%20Data.txt?dl=1", the same address the list builders use when they fall back.
        final String[] links = {"pimxr1xq5h0w7m6/Deep%20Dark%20Downloader", "3yz34ezj4rzbbad/Deep%20Dark%20Downloader%20Map", "rphrwwbmknskl84/Deep%20Dark%20Downloader%20Music", "x93f0uwvby9c7jc/Deep%20Dark%20Downloader%20Dev", "3ptra1cmzt63996/Deep%20Dark%20Downloader%20Edu"};

        // Each category list is fetched on its own thread; the last one to finish reports the result
        for (int n = 0; n < 5; n++) {
            // Each thread writes only its own slot, so the five threads never write the same array
            // element.
            final int index = n;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // A failed fetch leaves null here, which the completeness check below and the
                    // builders' fallback both rely on.
                    categoryData[index] = getDataFromServer(server + links[index] + "%20Data.txt?dl=1");

                    // Every thread writes its slot before incrementing, so the thread that sees 5
                    // can read all five slots.
                    if (count.incrementAndGet() == 5) {
                        // A single null slot means at least one fetch failed, and isLoaded stays
                        // false.
                        if (Arrays.asList(categoryData).contains(null))
                            toast("콘텐츠 정보를 불러오지 못했습니다.\n인터넷 연결을 확인해주세요...");
                        else {
                            toast("콘텐츠 정보를 불러왔습니다.");
                            isLoaded = true;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Builds the script list from categoryData[0], or fetches it on the calling thread when the
     * slot is empty. Fields used are 0 title, 1 author, 2 version, 4 download kind and 6 image
     * path; downloadWindow also reads 3 and 5. An exception while building, such as a failed fetch
     * that leaves nothing to split, is toasted and the method returns null.
     */
    private LinearLayout scriptLayout() {

        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            String[] data;
            // The list is split on "\n", matching how getDataFromServer joins the lines it reads.
            if (categoryData[0] == null)
                data = getDataFromServer(server + "pimxr1xq5h0w7m6/Deep%20Dark%20Downloader%20Data.txt?dl=1").split("\n");
            else
                data = categoryData[0].split("\n");

            // Newest entries are at the end of the list, so show them in reverse order
            final String[] cache = new String[data.length];
            // With three lines, cache[0] = data[2], cache[1] = data[1] and cache[2] = data[0].
            for (int n = 0; n < data.length; n++)
                cache[n] = data[data.length - n - 1];

            // Image rows are 16:9 of the width less 46 dp. At 1080 px and density 3 this is (1080
            // - 138) * 9 / 16 = 529 px after integer division.
            int rowHeight = (getWindowManager().getDefaultDisplay().getWidth() - dip2px(46)) * 9 / 16;

            // Only an exact "false" turns previews off, so a missing setting file ("null") keeps
            // images on.
            boolean imageMode = true;
            String setting = String.valueOf(readData("previewImage"));
            if (setting.equals("false"))
                imageMode = false;

            // Text-only rows get a fixed 70 dp height.
            if (!imageMode)
                rowHeight = dip2px(70);

            final Button[] btns = new Button[cache.length];
            for (int n = 0; n < cache.length; n++) {
                // Final so that the image thread and its UI runnable can read the fields.
                final String[] parts = cache[n].split("::");
                btns[n] = new Button(this);

                if (imageMode) {
                    btns[n].setText(parts[0] + "\n(이미지 불러오는 중...)");
                    // The image is fetched off the UI thread, and the button is changed only
                    // inside runOnUiThread.
                    final int index = n;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // getImageDrawable returns an empty drawable on failure, so the button
                            // still gets its final label.
                            final BitmapDrawable bitmap = getImageDrawable(parts[6]);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btns[index].setBackgroundDrawable(bitmap);
                                    btns[index].setText(parts[0] + "\n(v. " + parts[2] + ")\nby " + parts[1]);
                                }
                            });

                        }
                    }).start();
                } else {
                    btns[n].setText("   " + parts[0] + " (v. " + parts[2] + ")\n   by " + parts[1]);
                    btns[n].setBackgroundColor(Color.argb(120, 0, 0, 0));
                    btns[n].setGravity(Gravity.LEFT);
                }
                btns[n].setTextColor(Color.WHITE);
                // The click listener reads cache[v.getId()], so the id is the row's index in the
                // newest-first order.
                btns[n].setId(n);
                btns[n].setTransformationMethod(null);
                btns[n].setHeight(rowHeight);
                btns[n].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Field 4 equal to "2" marks a .modpkg file; any other value is treated as
                        // a .js script.
                        String[] parts = cache[v.getId()].split("::");
                        if (parts[4].equals("2"))
                            downloadWindow(parts, ".modpkg");
                        else
                            downloadWindow(parts, ".js");
                    }
                });

                int mar = dip2px(3);
                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
                margin.setMargins(mar, mar, mar, mar);
                btns[n].setLayoutParams(new LinearLayout.LayoutParams(margin));

                layout.addView(btns[n]);
            }

            int pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);
            setAnimation(layout, -1);

            // Reports how many entries were listed.
            toast(cache.length + "개의 스크립트를 불러왔습니다.");
            return layout;

        } catch (Exception e) {
            toast(e.toString());
        }
        return null;
    }

    /**
     * Works like scriptLayout on categoryData[1], but every map downloads as .zip. An exception
     * returns null without a toast; the caller then shows its connection message.
     */
    private LinearLayout mapLayout() {

        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            String[] data;
            if (categoryData[1] == null)
                data = getDataFromServer(server + "3yz34ezj4rzbbad/Deep%20Dark%20Downloader%20Map%20Data.txt?dl=1").split("\n");
            else
                data = categoryData[1].split("\n");

            final String[] cache = new String[data.length];
            for (int n = 0; n < data.length; n++)
                cache[n] = data[data.length - n - 1];

            // Same 16:9 row height as the script list.
            int rowHeight = (getWindowManager().getDefaultDisplay().getWidth() - dip2px(46)) * 9 / 16;

            boolean imageMode = true;
            String setting = String.valueOf(readData("previewImage"));
            if (setting.equals("false"))
                imageMode = false;

            if (!imageMode)
                rowHeight = dip2px(70);

            final Button[] btns = new Button[cache.length];
            for (int n = 0; n < cache.length; n++) {
                final String[] parts = cache[n].split("::");
                btns[n] = new Button(this);

                if (imageMode) {
                    btns[n].setText(parts[0] + "\n(이미지 불러오는 중...)");
                    final int index = n;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final BitmapDrawable bitmap = getImageDrawable(parts[6]);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btns[index].setBackgroundDrawable(bitmap);
                                    btns[index].setText(parts[0] + "\n(v. " + parts[2] + ")\nby " + parts[1]);
                                }
                            });
                        }
                    }).start();
                } else {
                    btns[n].setText("   " + parts[0] + " (v. " + parts[2] + ")\n   by " + parts[1]);
                    btns[n].setBackgroundColor(Color.argb(120, 0, 0, 0));
                    btns[n].setGravity(Gravity.LEFT);
                }
                btns[n].setTextColor(Color.WHITE);
                btns[n].setId(n);
                btns[n].setTransformationMethod(null);
                btns[n].setHeight(rowHeight);

                int mar = dip2px(3);
                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
                margin.setMargins(mar, mar, mar, mar);
                btns[n].setLayoutParams(new LinearLayout.LayoutParams(margin));

                btns[n].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] parts = cache[v.getId()].split("::");
                        // Maps always use the .zip extension for the saved file and the server
                        // path.
                        downloadWindow(parts, ".zip");
                    }
                });

                layout.addView(btns[n]);
            }

            int pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);
            setAnimation(layout, -1);

            toast(cache.length + "개의 맵을 불러왔습니다.");
            return layout;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Builds the music list from categoryData[2]. The fields are 0 title, 1 composer, 2
     * description and 3 server path of the .mp3, and tapping a row opens musicWindow. An exception
     * returns null without a toast.
     */
    private LinearLayout musicLayout() {

        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            String[] data;
            if (categoryData[2] == null)
                data = getDataFromServer(server + "rphrwwbmknskl84/Deep%20Dark%20Downloader%20Music%20Data.txt?dl=1").split("\n");
            else
                data = categoryData[2].split("\n");

            final String[] cache = new String[data.length];
            for (int n = 0; n < data.length; n++)
                cache[n] = data[data.length - n - 1];

            // Rows are the width less 40 dp and a quarter of that tall; at 1080 px and density 3
            // that is 960 by 240 px.
            int rowWidth = getWindowManager().getDefaultDisplay().getWidth() - dip2px(40);

            AssetManager am = getAssets();
            Bitmap raw = BitmapFactory.decodeStream(am.open("musicBtn.png"));
            BitmapDrawable bitmap = new BitmapDrawable(raw);
            // The alpha is set once on the drawable that every row shares as its background.
            bitmap.setAlpha(170);

            final Button[] btns = new Button[cache.length];
            for (int n = 0; n < cache.length; n++) {
                final String[] parts = cache[n].split("::");
                btns[n] = new Button(this);
                // The leading spaces keep the title clear of the left part of the button image.
                btns[n].setText("      " + parts[0]);
                btns[n].setTextColor(Color.GREEN);
                btns[n].setId(n);
                btns[n].setTransformationMethod(null);
                btns[n].setWidth(rowWidth);
                btns[n].setHeight(rowWidth / 4);
                btns[n].setBackgroundDrawable(bitmap);
                btns[n].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hands musicWindow the fields of the tapped line, found by the row index
                        // stored as the id.
                        musicWindow(cache[v.getId()].split("::"));
                    }
                });
                layout.addView(btns[n]);
            }

            int pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);
            setAnimation(layout, -1);
            toast(cache.length + "개의 음악을 불러왔습니다.");
            return layout;

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Builds one page with a dev section from categoryData[3] and an edu section from
     * categoryData[4], each newest first, and every row opens downloadLibrary. If either list
     * cannot be loaded or parsed, the exception discards the whole page and null is returned.
     */
    private LinearLayout devLayout() {
        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            // 8 dp is the inner padding of each row; the variable is reused as 10 dp for the page
            // at the end.
            int pad = dip2px(8);

            String[] data;
            if (categoryData[3] == null)
                data = getDataFromServer(server + "x93f0uwvby9c7jc/Deep%20Dark%20Downloader%20Dev%20Data.txt?dl=1").split("\n");
            else
                data = categoryData[3].split("\n");

            final String[] cache = new String[data.length];
            for (int n = 0; n < data.length; n++)
                cache[n] = data[data.length - n - 1];

            TextView devTitle = new TextView(this);
            devTitle.setText("Dev Zone");
            devTitle.setTextColor(Color.WHITE);
            devTitle.setTextSize(22);
            devTitle.setGravity(Gravity.CENTER);
            devTitle.setPadding(0, 0, 0, dip2px(5));
            layout.addView(devTitle);

            final Button[] btns = new Button[cache.length];
            for (int n = 0; n < cache.length; n++) {
                // Both sections read fields 0 title, 1 author and 2 version for the label.
                final String[] parts = cache[n].split("::");
                btns[n] = new Button(this);

                btns[n].setText("   " + parts[0] + " (v. " + parts[2] + ")\n   by " + parts[1]);
                btns[n].setBackgroundColor(Color.argb(120, 0, 0, 0));
                btns[n].setGravity(Gravity.LEFT);
                btns[n].setTextColor(Color.WHITE);
                btns[n].setId(n);
                btns[n].setTransformationMethod(null);
                btns[n].setHeight(dip2px(70));
                btns[n].setPadding(pad, pad, pad, pad);
                btns[n].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Looks up the dev entry by id in cache.
                        String[] parts = cache[v.getId()].split("::");
                        downloadLibrary(parts);
                    }
                });

                int mar = dip2px(3);
                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
                margin.setMargins(mar, mar, mar, mar);
                btns[n].setLayoutParams(new LinearLayout.LayoutParams(margin));

                layout.addView(btns[n]);
            }

            String[] data2;
            if (categoryData[4] == null)
                data2 = getDataFromServer(server + "3ptra1cmzt63996/Deep%20Dark%20Downloader%20Edu%20Data.txt?dl=1").split("\n");
            else
                data2 = categoryData[4].split("\n");

            final String[] cache2 = new String[data2.length];
            for (int n = 0; n < data2.length; n++)
                cache2[n] = data2[data2.length - n - 1];

            TextView eduTitle = new TextView(this);
            eduTitle.setText("\nEdu Zone");
            eduTitle.setTextColor(Color.WHITE);
            eduTitle.setTextSize(22);
            eduTitle.setGravity(Gravity.CENTER);
            eduTitle.setPadding(0, 0, 0, dip2px(5));
            layout.addView(eduTitle);

            final Button[] btns2 = new Button[cache2.length];
            for (int n = 0; n < cache2.length; n++) {
                final String[] parts = cache2[n].split("::");
                btns2[n] = new Button(this);

                btns2[n].setText("   " + parts[0] + " (v. " + parts[2] + ")\n   by " + parts[1]);
                btns2[n].setBackgroundColor(Color.argb(120, 0, 0, 0));
                btns2[n].setGravity(Gravity.LEFT);
                btns2[n].setTextColor(Color.WHITE);
                // Ids restart at 0 in the edu section; each listener reads its own array (cache or
                // cache2), so equal ids in the two sections do not clash.
                btns2[n].setId(n);
                btns2[n].setHeight(dip2px(70));
                btns2[n].setPadding(pad, pad, pad, pad);
                btns2[n].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] parts = cache2[v.getId()].split("::");
                        downloadLibrary(parts);
                    }
                });

                int mar = dip2px(3);
                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
                margin.setMargins(mar, mar, mar, mar);
                btns2[n].setLayoutParams(new LinearLayout.LayoutParams(margin));

                layout.addView(btns2[n]);
            }

            pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);
            setAnimation(layout, -1);

            return layout;

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Builds the settings page: three switches stored as "true"/"false" text files through
     * saveData, an info text, and buttons for picking a background, showing help and opening the
     * author's page. An exception is toasted and null is returned.
     */
    private LinearLayout settingLayout() {
        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            Switch image = new Switch(this);
            image.setText("미리 보기 사용");
            image.setTextColor(Color.WHITE);
            image.setTextSize(17);

            // Preview images default to on (anything but "false" checks the switch), while the
            // other two switches default to off (only "true" checks them).
            String previewSetting = String.valueOf(readData("previewImage"));
            if (previewSetting.equals("false"))
                image.setChecked(false);
            else
                image.setChecked(true);

            // The listener is attached after setChecked, so loading the stored state does not
            // write it back or show a toast.
            image.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveData("previewImage", String.valueOf(isChecked));
                }
            });

            layout.addView(image);

            Switch material = new Switch(this);
            material.setText("간단한 디자인 사용");
            material.setTextColor(Color.WHITE);
            material.setTextSize(17);

            String materialSetting = String.valueOf(readData("useMaterial"));
            if (materialSetting.equals("true"))
                material.setChecked(true);
            else
                material.setChecked(false);

            material.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // onCreate is the only reader of useMaterial, so a restart is needed.
                    saveData("useMaterial", String.valueOf(isChecked));
                    toast("앱을 다시 시작하여야 적용됩니다.");
                }
            });

            layout.addView(material);

            Switch back = new Switch(this);
            back.setText("커스텀 배경화면 사용");
            back.setTextColor(Color.WHITE);
            back.setTextSize(17);

            String backImageSetting = String.valueOf(readData("useBackImage"));
            if (backImageSetting.equals("true"))
                back.setChecked(true);
            else
                back.setChecked(false);

            back.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The value is saved before the image check, so the setting stays on even if
                    // the picker is then cancelled.
                    saveData("useBackImage", String.valueOf(isChecked));

                    // Ask for an image if the custom background is enabled but none was picked yet
                    File file = new File(sdcard + "/Android/data/com.evvito.deepdarkdownloader/backgroundImage.jpg");
                    // Opens the picker only when the switch is turned on and no image has been
                    // copied yet. Turning it off, or on with an image already present, needs a
                    // restart because onCreate reads the setting.
                    if (isChecked && !file.exists()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            // Asks for an image chosen from MediaStore's external image
                            // collection. Request code 314 is the one onActivityResult accepts.
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
                            startActivityForResult(intent, 314);
                        } else
                            toast("안드로이드 버전이 낮아서 해당 기능을 사용하실 수 없습니다.");
                    } else toast("앱을 다시 시작하여야 적용됩니다.");
                }
            });

            layout.addView(back);

            TextView info = new TextView(this);
            info.setText("\nName : Deep Dark Downloader" + "\nVersion : " + version + "\nDeveloper : Sample Maker\n\nDeep Dark Downloader에 있는 콘텐츠들은 기본적으로 다른 곳에서의 2차 공유 및 상업적 이용이 금지되어 있습니다.\n");
            info.setTextSize(19);
            info.setTextColor(Color.WHITE);
            layout.addView(info);

            // Lets the user replace an existing background image; the result comes back through
            // onActivityResult under code 314.
            Button backPicker = new Button(this);
            backPicker.setText("커스텀 배경화면 설정");
            backPicker.setTextColor(Color.WHITE);
            backPicker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
                        startActivityForResult(intent, 314);
                    } else
                        toast("안드로이드 버전이 낮아서 해당 기능을 사용하실 수 없습니다.");
                }
            });
            layout.addView(backPicker);

            Button help = new Button(this);
            help.setText("앱 정보 및 도움말");
            help.setTextColor(Color.WHITE);
            help.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog("앱 정보 및 도움말", "Deep Dark Downloader는 Sample Maker가 원래 Dark Cheater에서 실행이 가능한 Deep Dark Cheater에 있는 스크립트와 맵, 음악을 다운로드 할 수 있는 다운로더로서, 공식 줄임말은 DDD입니다.\n이 앱은 DDD의 앱 버전입니다. 메인 화면에서의 \"Deep Dark Downloader\"라는 문구를 터치하면 콘텐츠 검색이 가능합니다. 다운로드 버튼을 누르면 바로 다운로드되거나 다운로드 링크(대부분 adf.ly)로 이동합니다. adf.ly 링크의 경우, 5초를 기다리신 뒤, 광고 \"건너뛰기\" 버튼을 누르시면 됩니다.\n음악 파일의 미리 듣기 기능은 40초 까지만 가능합니다.\n컨텐츠 목록을 불러올 때 렉이 걸리는 이유는 파싱으로 작동하기 때문입니다.\n\"미리 보기 사용\"을 활성화 시키면 스크립트에서의 DDD처럼 스크립트 목록과 맵 목록에서 이미지 미리보기가 가능합니다.\n\nDeep Dark Downloader에 있는 콘텐츠들은 기본적으로 다른 곳에서의 2차 공유 및 상업적 이용이 금지되어 있습니다.");
                }
            });
            layout.addView(help);

            Button blog = new Button(this);
            blog.setText("제작자 블로그");
            blog.setTextColor(Color.WHITE);
            blog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the author's page in whatever app handles web links.
                    Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse("http://author-blog.example"));
                    startActivity(url);
                    toast("제작자 블로그로 이동합니다.");
                }
            });
            layout.addView(blog);

            TextView maker = new TextView(this);
            maker.setText("\n\n© 2017 Sample Maker, All rights reserved.\n");
            maker.setTextSize(13);
            maker.setTextColor(Color.WHITE);
            maker.setGravity(Gravity.CENTER);
            layout.addView(maker);

            setAnimation(layout, -1);

            int pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);

            return layout;

        } catch (Exception e) {
            toast(e.toString());
        }

        return null;
    }

    /**
     * Shows a centered popup for a script or map entry: a title bar, a 16:9 image loaded in the
     * background, author, version and description, and a download button. Fields are 0 title, 1
     * author, 2 version, 3 description, 4 download kind, 5 path or link and 6 image path. type is
     * the extension appended to both the saved name and the server path.
     */
    public void downloadWindow(final String[] info, final String type) {

        try {
            PopupWindow window = new PopupWindow();
            LinearLayout layout = new LinearLayout(MainActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);

            final TextView title = new TextView(MainActivity.this);
            title.setText(info[0]);
            title.setTextSize(23);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER);
            title.setBackgroundColor(Color.argb(170, 255, 180, 255));

            int pad = dip2px(7);
            title.setPadding(pad, pad, pad, pad);

            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
            margin.setMargins(0, 0, 0, dip2px(5));
            title.setLayoutParams(new LinearLayout.LayoutParams(margin));

            final Button image = new Button(this);
            image.setText("(이미지 불러오는 중...)");
            // The placeholder text is cleared once the image is set.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final BitmapDrawable bitmap = getImageDrawable(info[6]);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setBackgroundDrawable(bitmap);
                            image.setText("");
                        }
                    });
                }
            }).start();
            // The image is 16:9 of the width less 70 dp; at 1080 px and density 3 that is (1080 -
            // 210) * 9 / 16 = 489 px.
            image.setHeight((getWindowManager().getDefaultDisplay().getWidth() - dip2px(70)) * 9 / 16);
            layout.addView(image);

            TextView txt = new TextView(MainActivity.this);
            // "&d&" in the description marks a line break.
            txt.setText("제작자 : " + info[1] + "\n버전 : " + info[2] + "\n" + info[3].replace("&d&", "\n") + "\n");
            txt.setTextSize(17);
            txt.setTextColor(Color.WHITE);
            layout.addView(txt);

            Button down = new Button(MainActivity.this);
            down.setText("다운로드");
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // "0"/"2": direct download, "1": open the external download link
                    if (info[4].equals("0") || info[4].equals("2")) {
                        // For example, title "Foo", type ".js" and path "abc/Foo" save "Foo.js"
                        // under Download from server + "abc/Foo.js?dl=1", and the notification is
                        // titled "DDD - Foo".
                        download("DDD - " + info[0], info[0] + type, server + info[5] + type + "?dl=1");
                        toast("다운로드를 시작합니다.");
                    }
                    else if (info[4].equals("1")) {
                        Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + info[5]));
                        startActivity(url);
                        toast("다운로드 링크로 이동합니다.");
                    }
                }
            });
            layout.addView(down);

            pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);

            // Only the body scrolls; the title sits above the scroll view and stays visible.
            ScrollView scroll = new ScrollView(MainActivity.this);
            scroll.addView(layout);

            LinearLayout layout2 = new LinearLayout(MainActivity.this);
            layout2.setOrientation(LinearLayout.VERTICAL);
            layout2.addView(title);
            layout2.addView(scroll);

            window.setContentView(layout2);
            // A focusable popup takes key input away from the activity, so it gets the back key
            // first.
            window.setFocusable(true);
            window.setAnimationStyle(android.R.style.Animation_InputMethod);
            // The popup is 50 dp narrower than the screen and two thirds of its height less 50 dp;
            // at 1080 by 1920 px and density 3 that is 930 by 1130 px.
            window.setWidth(getWindowManager().getDefaultDisplay().getWidth() - dip2px(50));
            window.setHeight(getWindowManager().getDefaultDisplay().getHeight() * 2 / 3 - dip2px(50));
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 160, 160, 160)));
            window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        } catch (Exception e) {
            toast(e.toString());
        }

    }

    /**
     * Shows a popup for a music entry with composer and description, a preview toggle and a
     * download button. Fields are 0 title, 1 composer, 2 description with "&d&" line breaks, and 3
     * server path of the .mp3 used by both preview and download.
     */
    public void musicWindow(final String[] info) {

        try {
            PopupWindow window = new PopupWindow();
            LinearLayout layout = new LinearLayout(MainActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(MainActivity.this);
            title.setText(info[0]);
            title.setTextSize(23);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER);
            title.setBackgroundColor(Color.argb(170, 255, 180, 255));

            int pad = dip2px(7);
            title.setPadding(pad, pad, pad, pad);

            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
            margin.setMargins(0, 0, 0, dip2px(5));
            title.setLayoutParams(new LinearLayout.LayoutParams(margin));

            TextView txt = new TextView(MainActivity.this);
            txt.setText("작곡가 : " + info[1] + "\n" + info[2].replace("&d&", "\n") + "\n");
            txt.setTextSize(17);
            txt.setTextColor(Color.WHITE);
            layout.addView(txt);

            Button preview = new Button(MainActivity.this);
            preview.setText("미리 듣기");
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While a preview plays, this stops and resets the shared player; otherwise it
                    // asks where to start. Stopping here leaves previews unchanged, so that
                    // preview's own 40-second stop still runs later.
                    if (media.isPlaying()) {
                        toast("재생 중인 음악을 멈춥니다.");
                        media.pause();
                        media.reset();
                    } else
                        selectStreamingType(info[3]);
                }
            });
            layout.addView(preview);

            Button down = new Button(MainActivity.this);
            down.setText("다운로드");
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file is saved as title + ".mp3" in the public Download directory.
                    download("DDD - " + info[0], info[0] + ".mp3", server + info[3] + ".mp3?dl=1");
                    toast("다운로드를 시작합니다.");
                }
            });
            layout.addView(down);

            pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);

            ScrollView scroll = new ScrollView(MainActivity.this);
            scroll.addView(layout);

            LinearLayout layout2 = new LinearLayout(MainActivity.this);
            layout2.setOrientation(LinearLayout.VERTICAL);
            layout2.addView(title);
            layout2.addView(scroll);

            window.setContentView(layout2);
            window.setFocusable(true);
            window.setAnimationStyle(android.R.style.Animation_InputMethod);
            window.setWidth(getWindowManager().getDefaultDisplay().getWidth() - dip2px(50));
            window.setHeight(getWindowManager().getDefaultDisplay().getHeight() * 2 / 3 - dip2px(50));
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 160, 160, 160)));
            window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        } catch (Exception e) {
            toast(e.toString());
        }

    }

    /**
     * Asks whether to preview from the start or from one minute in, then streams server + path +
     * ".mp3?dl=1" through the shared player on a new thread. Failures on that thread are reported
     * as toasts.
     */
    private void selectStreamingType(final String info) {

        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            String[] menus = {"처음부터", "중간부터"};

            dialog.setTitle("미리 듣기 시점 선택");
            dialog.setItems(menus, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {

                    toast("음악 스트리밍중...");
                    // Incremented on the UI thread before the thread starts. For example, two
                    // quick previews get 1 and 2; when the first wakes, previews is 2, so it
                    // returns and leaves the second playing.
                    final int preview = ++previews;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                // Returning the player to its idle state first lets setDataSource
                                // succeed even when an earlier preview left a source loaded.
                                media.reset();
                                media.setDataSource(server + info + ".mp3?dl=1");
                                // prepare blocks until the stream can play, which is one reason
                                // this runs off the UI thread.
                                media.prepare();
                                media.start();

                                // "From the middle" starts the preview at one minute
                                if (which == 1)
                                    media.seekTo(1 * 60 * 1000);

                                toast("음악 재생 시작");
                                // The preview stops after 40 seconds, unless a newer one has started
                                Thread.sleep(40000);
                                if (preview != previews) return;

                                if (media.isPlaying())
                                    toast("미리 듣기는 40초까지만 가능합니다.");
                                media.reset();
                            } catch (Exception e) {
                                toast(e.toString());
                            }

                        }
                    }).start();

                }
            });
            dialog.setNegativeButton("취소", null);
            dialog.show();

        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Shows a popup for a dev or edu entry. It differs from downloadWindow in having no image,
     * using "<br>" as the line break in the description, downloading kind "0" as .js, and opening
     * kind "1" with info[5] used as the full link, with no scheme added.
     */
    public void downloadLibrary(final String[] info) {
        try {
            PopupWindow window = new PopupWindow();
            LinearLayout layout = new LinearLayout(MainActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(MainActivity.this);
            title.setText(info[0]);
            title.setTextSize(23);
            title.setTextColor(Color.WHITE);
            title.setGravity(Gravity.CENTER);
            title.setBackgroundColor(Color.argb(170, 255, 180, 255));

            int pad = dip2px(7);
            title.setPadding(pad, pad, pad, pad);

            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
            margin.setMargins(0, 0, 0, dip2px(5));
            title.setLayoutParams(new LinearLayout.LayoutParams(margin));

            TextView txt = new TextView(MainActivity.this);
            // "<br>" in the description is turned into a line break.
            txt.setText("제작자 : " + info[1] + "\n버전 : " + info[2] + "\n" + info[3].replace("<br>", "\n") + "\n");
            txt.setTextSize(17);
            txt.setTextColor(Color.WHITE);
            layout.addView(txt);

            Button down = new Button(MainActivity.this);
            down.setText("다운로드");
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (info[4].equals("0")) {
                        download("DDD - " + info[0], info[0] + ".js", server + info[5] + ".js?dl=1");
                        toast("다운로드를 시작합니다.");
                    } else if (info[4].equals("1")) {
                        Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse(info[5]));
                        startActivity(url);
                        toast("다운로드 링크로 이동합니다.");
                    }
                }
            });
            layout.addView(down);

            pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);

            ScrollView scroll = new ScrollView(MainActivity.this);
            scroll.addView(layout);

            LinearLayout layout2 = new LinearLayout(MainActivity.this);
            layout2.setOrientation(LinearLayout.VERTICAL);
            layout2.addView(title);
            layout2.addView(scroll);

            window.setContentView(layout2);
            window.setFocusable(true);
            window.setAnimationStyle(android.R.style.Animation_InputMethod);
            window.setWidth(getWindowManager().getDefaultDisplay().getWidth() - dip2px(50));
            window.setHeight(getWindowManager().getDefaultDisplay().getHeight() * 2 / 3 - dip2px(50));
            window.setBackgroundDrawable(new ColorDrawable(Color.argb(220, 160, 160, 160)));
            window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Builds the search prompt. On the main menu a spinner picks the scope (0 all, 1 scripts, 2
     * maps, 3 music); on a list page the current windowType is the scope, and for 1 to 3 it
     * matches those indices and the dialog title.
     */
    public void searchDialog() {

        try {

            final AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
            final LinearLayout layout = new LinearLayout(MainActivity.this);
            layout.setOrientation(LinearLayout.VERTICAL);
            final EditText txt;

            // A one-element array lets the spinner listener change the scope, which a captured
            // local variable could not; it starts at 0, meaning all.
            final int[] type = new int[1];
            final String[] types = {"전체", "스크립트", "맵", "음악"};

            // The category can only be chosen from the main screen; otherwise the current one is searched
            if (windowType == 0) {
                Spinner spin = new Spinner(MainActivity.this);
                ArrayAdapter adapter = new ArrayAdapter(MainActivity.this, android.R.layout.simple_list_item_1, types);
                spin.setAdapter(adapter);
                spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // For an ArrayAdapter the item id equals the position, so this is the
                        // index into types.
                        type[0] = (int) id;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                layout.addView(spin);
            } else type[0] = windowType;

            txt = new EditText(MainActivity.this);
            txt.setHint("검색어를 입력하세요...");
            layout.addView(txt);

            int pad = dip2px(10);
            layout.setPadding(pad, pad, pad, pad);

            dialog.setView(layout);
            if (windowType == 0)
                dialog.setTitle("콘텐츠 검색");
            else
                dialog.setTitle(types[windowType] + " 검색");
            dialog.setNegativeButton("취소", null);
            dialog.setPositiveButton("검색", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {

                    // The progress dialog goes up before the search thread starts; searchItems
                    // takes it down on the UI thread in both outcomes.
                    searchProgressDialog(true);
                    // The third argument is true only for the all scope, which tells showResult
                    // which tag numbering the results use.
                    searchItems(type[0], txt.getText().toString(), type[0] == 0);

                }
            });
            dialog.show();

        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * true builds and shows a non-cancelable progress dialog and keeps it in progressDialog; false
     * dismisses and clears it. Calls must alternate, since false reads the field set by the
     * previous true.
     */
    private void searchProgressDialog(boolean tf) {

        try {
            if (tf) {
                progressDialog = new Dialog(this);
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL);

                ProgressBar bar = new ProgressBar(this);
                layout.addView(bar);

                TextView txt = new TextView(this);
                txt.setText("검색중...");
                txt.setTextSize(15);
                txt.setTextColor(Color.WHITE);
                txt.setGravity(Gravity.CENTER);
                layout.addView(txt);

                int pad = dip2px(3);
                txt.setPadding(pad, pad, pad, pad);

                pad = dip2px(10);
                layout.setPadding(pad, pad, pad, pad);

                progressDialog.setContentView(layout);
                progressDialog.setCancelable(false);
                progressDialog.setTitle("콘텐츠 검색");
                progressDialog.show();
            } else {
                // Clearing the field leaves the next true to build a fresh dialog.
                progressDialog.dismiss();
                progressDialog = null;
            }

        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Scans the loaded lists on a background thread and hands the matches to showResult on the UI
     * thread. A line matches when its field 0 or field 1 contains txt, case-sensitively, so an
     * empty query matches every line. Each match keeps a type tag so that showResult can label and
     * open it correctly.
     */
    public void searchItems(final int type0, final String txt, final boolean tf) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    String value = "";
                    // The type counter is also the tag. For scope 0, script lines get "0", each
                    // ":::" line raises it, so maps get "1" and music "2"; a single scope keeps
                    // its own value, 1, 2 or 3.
                    int type = type0;

                    // For "all", the lists are joined with ":::" separators that advance the type
                    switch (type) {
                        case 0:
                            value = categoryData[0] + "\n:::\n" + categoryData[1] + "\n:::\n" + categoryData[2];
                            break;

                        case 1:
                            value = categoryData[0];
                            break;

                        case 2:
                            value = categoryData[1];
                            break;

                        case 3:
                            value = categoryData[2];
                            break;
                    }

                    final ArrayList<String> result = new ArrayList<String>();
                    final ArrayList<String> types = new ArrayList<String>();

                    // searchDialog is reached only from the toolbar after isLoaded is set, so the
                    // slots read here hold text.
                    String[] cache = value.split("\n");

                    for (int n = 0; n < cache.length; n++) {
                        if (cache[n].equals(":::")) type++;
                        else {
                            String[] parts = cache[n].split("::");
                            if (parts[0].contains(txt) || parts[1].contains(txt)) {
                                result.add(cache[n]);
                                types.add(String.valueOf(type));
                            }
                        }
                    }

                    // Set here and again in showResult; the toolbar search stays closed while
                    // results are shown.
                    windowType = 5;
                    toast(types.size() + "개의 검색 결과가 있습니다.");
                    // Views and the title can only be changed on the UI thread, so they are posted
                    // there; the query becomes the toolbar title.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResult(result.toArray(new String[result.size()]), types.toArray(new String[types.size()]), tf);
                            tool.setTitle(txt);
                            searchProgressDialog(false);
                        }
                    });

                } catch (Exception e) {
                    // The progress dialog is still dismissed after a failure, so it is not left on
                    // screen.
                    toast(e.toString());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchProgressDialog(false);
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Replaces the scroll view's child with one row per match, labelled and opened by its type
     * tag. tf picks the numbering: "0", "1", "2" after an all-category search, "1", "2", "3" after
     * a single one; in both the three tags mean script, map and music.
     */
    public void showResult(final String[] result, final String[] types, final boolean tf) {

        try {
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            int rowHeight = dip2px(70);

            final Button[] btns = new Button[result.length];
            for (int n = 0; n < result.length; n++) {
                final String[] parts = result[n].split("::");
                btns[n] = new Button(this);

                // Music rows show no version because field 2 of a music entry is its description.
                if (tf) {
                    switch (types[n]) {
                        case "0":
                            btns[n].setText("   " + parts[0] + " (v. " + parts[2] + ")\n   제작자 : " + parts[1]);
                            break;
                        case "1":
                            btns[n].setText("   " + parts[0] + " (v. " + parts[2] + ")\n   제작자 : " + parts[1]);
                            break;
                        case "2":
                            btns[n].setText("   " + parts[0] + "\n   작곡가 : " + parts[1]);
                            break;
                    }
                } else {
                    switch (types[n]) {
                        case "1":
                            btns[n].setText("   " + parts[0] + " (v. " + parts[2] + ")\n   제작자 : " + parts[1]);
                            break;

                        case "2":
                            btns[n].setText("   " + parts[0] + " (v. " + parts[2] + ")\n   제작자 : " + parts[1]);
                            break;

                        case "3":
                            btns[n].setText("   " + parts[0] + "\n   작곡가 : " + parts[1]);
                            break;
                    }
                }

                btns[n].setBackgroundColor(Color.argb(120, 0, 0, 0));
                btns[n].setGravity(Gravity.LEFT);
                btns[n].setTextColor(Color.WHITE);
                // The id is the index into both result and types, which the click listener uses to
                // find the entry and its tag.
                btns[n].setId(n);
                btns[n].setHeight(rowHeight);
                btns[n].setTransformationMethod(null);

                int mar = dip2px(3);
                ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(MATCH_PARENT, WRAP_CONTENT);
                margin.setMargins(mar, mar, mar, mar);
                btns[n].setLayoutParams(new LinearLayout.LayoutParams(margin));

                btns[n].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (tf) {
                            switch (types[v.getId()]) {
                                case "0":
                                    String[] parts = result[v.getId()].split("::");
                                    // The same rule as in scriptLayout: kind "2" is a .modpkg and
                                    // anything else a .js.
                                    if (parts[4].equals("2"))
                                        downloadWindow(parts, ".modpkg");
                                    else
                                        downloadWindow(parts, ".js");
                                    break;
                                case "1":
                                    downloadWindow(result[v.getId()].split("::"), ".zip");
                                    break;
                                case "2":
                                    musicWindow(result[v.getId()].split("::"));
                                    break;
                            }
                        } else {
                            switch (types[v.getId()]) {
                                case "1":
                                    String[] parts = result[v.getId()].split("::");
                                    if (parts[4].equals("2"))
                                        downloadWindow(parts, ".modpkg");
                                    else
                                        downloadWindow(parts, ".js");
                                    break;
                                case "2":
                                    downloadWindow(result[v.getId()].split("::"), ".zip");
                                    break;
                                case "3":
                                    musicWindow(result[v.getId()].split("::"));
                                    break;
                            }
                        }

                    }
                });


                layout.addView(btns[n]);
            }

            // Drops the page currently shown; onBackPressed later puts the menu back in its place.
            scroll.removeViewAt(0);

            // Material mode uses the same panel color and padding as the category pages; otherwise
            // the scroll view gets a gray tint.
            if (useMaterial) {
                int pad = dip2px(20);
                layout.setBackgroundColor(Color.argb(140, 178, 100, 255));
                layout.setPadding(pad, pad, pad, pad);
            } else {
                int pad = dip2px(10);
                layout.setPadding(pad, pad, pad, pad);
                scroll.setBackgroundColor(Color.argb(110, 90, 90, 90));
            }

            scroll.addView(layout);
            windowType = 5;

        } catch (Exception e) {
            toast(e.toString());
        }

    }

    /**
     * Attaches a 500 ms upward slide to the view. Delay -1 slides 70 px with no wait; any other n
     * starts 350 - 60n px lower after 100n ms, so menu buttons 0 to 4 start 350, 290, 230, 170 and
     * 110 px down and begin at 0, 100, 200, 300 and 400 ms.
     */
    private void setAnimation(View view, int delay) {

        try {
            Animation animation;

            if (delay == -1)
                animation = new TranslateAnimation(0, 0, -70, 0);
            else {
                animation = new TranslateAnimation(0, 0, 350 - (delay * 60), 0);
                animation.setStartOffset(delay * 100);
            }

            animation.setDuration(500);
            view.setAnimation(animation);
        } catch (Exception e) {
            toast(e.toString());
        }

    }

    /**
     * On the main menu asks before closing. On any other page, the menu, its title and its
     * translucent background come back and windowType returns to 0.
     */
    @Override
    public void onBackPressed() {

        try {

            if (windowType == 0)
                exitDialog();
            else {
                tool.setTitle("Deep Dark Downloader");
                scroll.removeViewAt(0);
                if (!useMaterial) scroll.setBackgroundColor(Color.argb(70, 0, 0, 0));
                scroll.addView(menuLayout);
                windowType = 0;
            }

        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * "Yes" finishes the activity; "No" only closes the dialog.
     */
    private void exitDialog() {

        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("애플레케이션 종료");
            dialog.setMessage("Deep Dark Downloader를 종료하시겠습니까?");
            dialog.setNegativeButton("아니요", null);
            dialog.setPositiveButton("네", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            dialog.show();

        } catch (Exception e) {
            toast(e.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other codes and cancelled picks are ignored.
        if (requestCode == 314 && resultCode == RESULT_OK) {
            if (data != null) {
                try {

                    // Resolves the picked content Uri to a file path through MediaStore, then
                    // copies the image to the fixed path that onCreate loads when the custom
                    // background is on.
                    String path = getImagePath(data.getData());

                    copyFile(path, sdcard + "/Android/data/com.evvito.deepdarkdownloader/backgroundImage.jpg");
                    toast("이미지가 선택되었습니다.\n앱을 다시 시작하여야 적용됩니다.");

                } catch (Exception e) {
                    toast(e.toString());
                }
            }
        }
    }

    /**
     * Copies the whole source into the target with one transferTo from offset 0, and the
     * try-with-resources closes both channels. FileOutputStream creates the target or truncates an
     * existing one. Errors are toasted.
     */
    public void copyFile(String sourcePath, String targetPath) {
        try {
            File sourceFile = new File(sourcePath);
            File targetFile = new File(targetPath);

            try (FileChannel inChannel = new FileInputStream(sourceFile).getChannel();
                 FileChannel outChannel = new FileOutputStream(targetFile).getChannel()) {

                inChannel.transferTo(0, inChannel.size(), outChannel);
            }
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Queries the Uri for MediaStore's DATA column and returns the value from the first row.
     * Returns null below Honeycomb or after a toasted exception.
     */
    private String getImagePath(Uri uri) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                String[] proj = {MediaStore.Images.Media.DATA};
                CursorLoader loader = new CursorLoader(this, uri, proj, null, null, null);
                // loadInBackground is called directly here, so the query runs on the calling
                // thread.
                Cursor cursor = loader.loadInBackground();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = cursor.getString(column_index);
                cursor.close();
                return path;
            }
        } catch (Exception e) {
            toast(e.toString());
        }
        return null;
    }

    /**
     * Queues a request with the system DownloadManager, which saves fileName in the public
     * Download directory and keeps a notification after completion. The method returns right after
     * enqueue, and a failure to queue is toasted.
     */
    public void download(String title, String fileName, String link) {

        try {
            final DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request dmr = new DownloadManager.Request(Uri.parse(link));

            dmr.setTitle(title);
            dmr.setDescription("다운로드 중...");
            dmr.setDestinationInExternalPublicDir("Download", fileName);
            dmr.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            dm.enqueue(dmr);
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Writes data as the whole content of name + ".txt" in the app folder, replacing any earlier
     * value, using the default charset of getBytes.
     */
    public void saveData(String name, String data) {
        try {
            File file = new File(sdcard + "/Android/data/com.evvito.deepdarkdownloader/" + name + ".txt");

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data.getBytes());
            fos.close();
        } catch (Exception e) {
            toast(e.toString());
        }

    }

    /**
     * Returns the lines of name + ".txt" joined by "\n", null when the file is absent or empty,
     * and "" after a read error. The settings checks wrap the result in String.valueOf so null
     * becomes "null".
     */
    public String readData(String name) {

        String s = "";
        try {
            File file = new File(sdcard + "/Android/data/com.evvito.deepdarkdownloader/" + name + ".txt");

            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);

                // Starts with the first line so no leading "\n" is added; the loop puts one before
                // each later line.
                String value = br.readLine();
                s = value;

                while ((value = br.readLine()) != null) {
                    s += "\n" + value;
                }

                fis.close();
                isr.close();
                br.close();
                return s;
            }

        } catch (Exception e) {
            toast(e.toString());
            return "";
        }

        return null;
    }

    /**
     * Fetches a text body and joins its lines with "\n". Returns null on any exception and also
     * for an empty body. Connecting and each read have a 5-second limit.
     */
    public String getDataFromServer(final String link) {
        try {
            URL url = new URL(link);
            URLConnection con = url.openConnection();

            if (con != null) {
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setUseCaches(false);

                try (InputStreamReader isr = new InputStreamReader(con.getInputStream());
                     BufferedReader br = new BufferedReader(isr)) {

                    // Only line breaks between lines survive: a body "a\nb\n" becomes "a\nb",
                    // since readLine strips each terminator.
                    String value = br.readLine();
                    String s = value;

                    while ((value = br.readLine()) != null) {
                        s += "\n" + value;
                    }

                    return s;
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Downloads server + link + ".jpg?dl=1" and decodes it. Only the connect step has a 5-second
     * limit. On failure it toasts and returns an empty BitmapDrawable, so callers can use the
     * result as a background without a null check.
     */
    public BitmapDrawable getImageDrawable(String link) {
        BitmapDrawable raw;
        try {
            URL url = new URL(server + link + ".jpg?dl=1");
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.setConnectTimeout(5000);
            BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
            raw = new BitmapDrawable(BitmapFactory.decodeStream(bis));
            bis.close();
        } catch (Exception e) {
            toast(e.toString());
            raw = new BitmapDrawable();
        }
        return raw;
    }

    /**
     * Decodes an asset stream, closes it and applies an alpha from 0 to 255. On failure it toasts
     * and returns an empty drawable.
     */
    public BitmapDrawable getAlphaImage(InputStream is, int alpha) {
        BitmapDrawable raw;
        try {
            raw = new BitmapDrawable(BitmapFactory.decodeStream(is));
            is.close();
            raw.setAlpha(alpha);
        } catch (Exception e) {
            toast(e.toString());
            raw = new BitmapDrawable();
        }

        return raw;
    }

    /**
     * Shows a message dialog whose only button closes it.
     */
    public void showDialog(String title, String msg) {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(title);
            dialog.setMessage(msg);
            dialog.setNegativeButton("닫기", null);
            dialog.show();
        } catch (Exception e) {
            toast(e.toString());
        }
    }

    /**
     * Posts the toast to the UI thread, so the fetch, search and preview threads can call it; on
     * the UI thread runOnUiThread runs it at once.
     */
    public void toast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Converts dp to px by the display density, rounding up: at density 2.75, 10 dp is 27.5,
     * giving 28 px, and 0 dp stays 0.
     */
    public int dip2px(int dips) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) Math.ceil(dips * scale);
    }

}
