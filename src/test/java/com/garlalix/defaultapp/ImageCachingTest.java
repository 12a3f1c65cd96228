/*
 * Drives the main screen under Robolectric against a local HTTP server and checks the cached
 * files, toasts, progress views, touch blocking, notifications and preferences. Every server
 * handler counts its request and then waits on the release latch, so a test can inspect the screen
 * while downloads are held and count down to let them finish. waitFor pumps the main looper in a
 * loop because the downloads run on other threads and post their results back to it. stopServer
 * releases the latch after each test so that held handler threads can end.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;


import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Downloading, preloading and deleting the category images through GarlalixCruzActivity, with the
 * images served by an HTTP server on 127.0.0.1 that holds its answers until it is released.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCachingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One latch for the whole test: once it is counted down, every later request is answered at
     * once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counted on arrival, before the wait, so it shows how many downloads are in flight while they
     * are held.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;
    private ActivityController<GarlalixCruzActivity> controller;
    private GarlalixCruzActivity activity;

    private void startServer(int port) throws IOException {
        // Port 0 lets the system pick a free port; a fixed port lets a test bind the port that was
        // refusing connections earlier.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A cached pool gives every held request its own thread, so none queues behind a blocked
        // one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The body names the request's path and query, so a cached file shows which url it
            // came from; for example, /c1.png gives "image /c1.png".
            byte[] body = ("image " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().startsWith("/cut/")) {
                // The connection drops halfway through the image.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(body);
                exchange.getResponseBody().flush();
                throw new IOException("dropped");
            }
            // The exact length lets the client read the whole body and see a clean end.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Read back from the server, so a request for port 0 still gives the real port.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // Released first, so held handlers can return before stop(0).
        release.countDown();
        // Null when a test never started the server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Writes categories.json, with {base} standing for the server's address. */
    private void writeCategories(String json) throws IOException {
        // Written before launch, so both onCreate's preload check and the sections find it.
        Files.write(new File(context.getFilesDir(), "categories.json").toPath(),
                json.replace("{base}", base).getBytes(StandardCharsets.UTF_8));
    }

    private void launch() {
        // setup takes the activity through create, start and resume, so onCreate's preload check
        // has already run.
        controller = Robolectric.buildActivity(GarlalixCruzActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper until the condition holds, while the downloads go on. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 20 s limit is checked each round, so a condition that never holds fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, such as the handler's message and the
            // toasts.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the download threads time to progress between pumps.
            Thread.sleep(10);
        }
    }

    private void waitForMessage(int resId) throws InterruptedException {
        // Compares against the latest toast only, so an earlier toast is missed once a newer one
        // replaces it.
        waitFor(() -> context.getString(resId).equals(ShadowToast.getTextOfLatestToast()));
    }

    private String cached(String url) throws IOException {
        // Uses the app's own url-to-path mapping and gives null when no file was written.
        File file = new File(FileManager.getLocalPathInSplashData(context, url));
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }

    /** Whether a touch on the screen reaches its views, or the activity consumes it. */
    private boolean touchReachesTheScreen() {
        boolean[] reached = {false};
        // The listener only records that the event arrived; if the activity consumes the event
        // first, it never runs.
        activity.findViewById(R.id.gw_main_center_dummy).setOnTouchListener((view, event) -> reached[0] = true);
        // Sent through the activity, so the sConsumeEvent check in dispatchTouchEvent is exercised
        // and not only the view.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 300, 300, 0));
        return reached[0];
    }

    @Test
    public void downloadWritesEveryImageOfTheCategoriesAndTellsTheUser() throws Exception {
        startServer(0);
        // Per the asserts below: a category image and cattr properties, item images with their
        // cattr, img_det links and urls inside desc, img sources in item_description but not the
        // link, promo_text, gallery links and nested subcats. There is also a dropped download, an
        // ftp url, empty values and a category whose cid is not an integer.
        writeCategories("[{\"cid\": 1, \"category_image_url\": \"{base}c1.png\", \"cattr\": [\"banner\"], \"banner\": \"{base}banner1.jpg\","
                + " \"1\": [{\"image_url\": \"{base}i1.jpg\", \"cattr\": [\"thumb\"], \"thumb\": \"{base}t1.jpg\","
                + "   \"img_det\": [{\"link\": \"{base}d1.jpg\", \"desc\": \"see {base}desc1.png here\"}],"
                + "   \"item_description\": \"<img src=\\\"{base}text.gif?w=1\\\" /> <img src=\\\"{base}text.gif?w=2\\\" /> <a href=\\\"{base}page.html\\\">\","
                + "   \"promo_text\": \"{base}promo.jpeg\", \"gallery\": [{\"link\": \"{base}g1.jpg\"}]},"
                + "  {\"image_url\": \"{base}cut/i2.jpg\"}],"
                + " \"subcats\": [{\"cid\": 2, \"subcats\": [{\"cid\": 4, \"category_image_url\": \"{base}sub4.png\"}]}]},"
                + " {\"cid\": 3, \"category_image_url\": \"ftp://127.0.0.1/c3.png\", \"3\": [{\"image_url\": \"\", \"img_det\": []}]},"
                + " {\"cid\": \"x\", \"category_image_url\": \"{base}skipped.png\"}]");
        // Marking the images as cached means launch starts no preload, so only the click below
        // runs.
        PreferencesManager.instance(context).setJsonImagesCached(true);
        launch();

        activity.findViewById(R.id.section_download_images).performClick();
        // The server holds the run, so the bar stays up while the touch check looks at the blocked
        // screen.
        waitFor(() -> activity.findViewById(R.id.parent_download_progress).getVisibility() == View.VISIBLE);
        assertFalse(touchReachesTheScreen());
        release.countDown();
        waitForMessage(R.string.images_downloaded);

        for (String image : Arrays.asList("c1.png", "banner1.jpg", "i1.jpg", "t1.jpg", "d1.jpg", "desc1.png",
                "text.gif?w=1", "text.gif?w=2", "promo.jpeg", "g1.jpg", "sub4.png")) {
            assertEquals("image /" + image, cached(base + image));
        }
        // The dropped download leaves no file, not even a partial one.
        assertNull(cached(base + "cut/i2.jpg"));
        // Exactly 11 files: the link, the ftp url, the empty url and the category with cid "x"
        // were not fetched.
        assertEquals(11, new File(context.getFilesDir(), "splash_data").list().length);
        // The bar reaches 100 even though one image failed.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.cat_download_progress)).getProgress());
        assertEquals(View.GONE, activity.findViewById(R.id.parent_download_progress).getVisibility());
        assertTrue(touchReachesTheScreen());
        // Category 3 is recorded although its only image is an ftp url; the category with cid "x"
        // is not.
        assertEquals(new HashSet<>(Arrays.asList("1", "3")), PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("OFFLINE_DOWNLOADED_CATS", null));
        assertTrue(PreferencesManager.instance(context).isJsonImagesCached());
    }

    @Test
    public void launchPreloadsTheImagesWithTheSyncIconAndANotification() throws Exception {
        startServer(0);
        // No preference was set beforehand, so launch itself starts the background preload.
        writeCategories("[{\"cid\": 5, \"category_image_url\": \"{base}c5.png\", \"5\": [{\"image_url\": \"{base}i5.jpg\", \"img_det\": []}]}]");
        launch();
        View syncIcon = activity.findViewById(R.id.sync_progress_button);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);

        // The icon shows while the server is holding the download.
        waitFor(() -> syncIcon.getVisibility() == View.VISIBLE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // A background run leaves the touches free.
        assertTrue(touchReachesTheScreen());
        release.countDown();
        // The end is detected through the preference, since a background run shows no toast.
        waitFor(() -> PreferencesManager.instance(context).isJsonImagesCached());

        assertEquals("image /i5.jpg", cached(base + "i5.jpg"));
        assertEquals(View.GONE, syncIcon.getVisibility());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // A background preload records no downloaded categories.
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getStringSet("OFFLINE_DOWNLOADED_CATS", null));
    }

    @Test
    public void anUnreliableConnectionAsksToContinueOrCancel() throws Exception {
        int port;
        // Takes a free port and closes it again, so connections to it are refused until
        // startServer binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port + "/";
        writeCategories("[{\"cid\": 6, \"category_image_url\": \"{base}c6.png\"}]");
        PreferencesManager.instance(context).setJsonImagesCached(true);
        launch();

        // Refused: Cancel abandons the run.
        activity.findViewById(R.id.section_download_images).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Cancel abandons the run: the failure toast, the preference still false and the touches
        // released.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitForMessage(R.string.images_download_failed);
        assertFalse(PreferencesManager.instance(context).isJsonImagesCached());
        assertTrue(touchReachesTheScreen());

        // Refused again: once the server is up, Continue retries the url.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.section_download_images).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Bound to that port only after the alert is up, so the first attempt was refused and only
        // the retry can succeed.
        startServer(port);
        // Released before Continue, so the retry is answered at once.
        release.countDown();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForMessage(R.string.images_downloaded);
        assertEquals("image /c6.png", cached(base + "c6.png"));

        // No network: the run is abandoned too.
        ShadowToast.reset();
        // With no active network the run ends in the failure toast without any alert button being
        // pressed.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.section_download_images).performClick();
        waitForMessage(R.string.images_download_failed);
        assertFalse(PreferencesManager.instance(context).isJsonImagesCached());
        assertTrue(touchReachesTheScreen());
    }

    @Test
    public void deleteRemovesTheImagesOfTheCategories() throws Exception {
        // Port 1: nothing is fetched in this test, and the urls only name the cache files.
        base = "http://127.0.0.1:1/";
        writeCategories("[{\"cid\": 7, \"category_image_url\": \"{base}c7.png\", \"subcats\": [{\"cid\": 8, \"category_image_url\": \"{base}c8.png\"}]}]");
        Set<File> files = new HashSet<>();
        // Seeds both files, the nested subcategory's too, at the paths the app derives from these
        // urls.
        for (String url : Arrays.asList(base + "c7.png", base + "c8.png")) {
            File file = new File(FileManager.getLocalPathInSplashData(context, url));
            Files.write(file.toPath(), new byte[] {1});
            files.add(file);
        }
        PreferencesManager.instance(context).setJsonImagesCached(true);
        launch();

        activity.findViewById(R.id.section_delete_images).performClick();
        waitForMessage(R.string.images_deleted);
        // Both files are gone, so deletion also walks into subcats.
        for (File file : files) {
            assertFalse(file.exists());
        }
    }

    @Test
    public void withoutCategoriesTheSectionsSaySoAndStartNothing() throws Exception {
        // No categories.json was written, so readCategories gives null and neither the preload nor
        // the click starts a run.
        launch();
        activity.findViewById(R.id.section_download_images).performClick();
        // Checked without waiting, because the toast is shown inside the click itself.
        assertEquals(context.getString(R.string.no_categories), ShadowToast.getTextOfLatestToast());
        assertTrue(touchReachesTheScreen());
        assertEquals(View.GONE, activity.findViewById(R.id.parent_download_progress).getVisibility());
    }

    @Test
    public void leavingClearsARunningDownload() throws Exception {
        startServer(0);
        // Assumes the cacher downloads with one thread per processor, so exactly pool requests
        // arrive while all of them are held.
        int pool = Runtime.getRuntime().availableProcessors();
        // More images than the download pool has threads: the ones left queued are never fetched.
        JSONObject category = new JSONObject().put("cid", 9);
        JSONArray cattr = new JSONArray();
        // pool + 2 properties on one category, each listed in cattr so that each is downloaded.
        for (int i = 0; i < pool + 2; i++) {
            cattr.put("i" + i);
            category.put("i" + i, base + "i" + i + ".jpg");
        }
        writeCategories(new JSONArray().put(category.put("cattr", cattr)).toString());
        PreferencesManager.instance(context).setJsonImagesCached(true);
        launch();

        activity.findViewById(R.id.section_download_images).performClick();
        // Waits until every pool thread is held in the server and the rest are queued.
        waitFor(() -> requests.get() == pool);
        // Destroying while the run is flagged makes onDestroy clear it.
        controller.pause().stop().destroy();
        // The touches are free again as soon as the activity is destroyed.
        assertTrue(touchReachesTheScreen());
        release.countDown();
        // Gives any queued download time to send its request if the clear had not dropped it.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // No request beyond the first pool arrived, so the queued downloads were dropped.
        assertEquals(pool, requests.get());
    }
}
