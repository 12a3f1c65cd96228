/*
 * Runs the main screen: a pane of sections beside a stack of page frames, plus image caching runs
 * over the category JSON in the files folder. onCreate seeds the frame list with the placeholder
 * and loads the Transition class named by the intent. It also starts a quiet background preload
 * when the preferences say the images were never cached and no run is flagged. A tap on the
 * download section starts a foreground run that shows the progress bar and sets sConsumeEvent, so
 * dispatchTouchEvent swallows every touch until mDownloadHandler or onDestroy clears it. The
 * static flags and FileSystemJsonManager's in-progress flag are shared with the caching code, so
 * each run sets them before it starts.
 */
package com.garlalix.defaultapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.animation.fragment.Transition;
import com.garlalix.defaultapp.animation.fragment.TransitionListener;
import com.garlalix.defaultapp.cache.JsonDataCacher;
import com.garlalix.defaultapp.io.PreferencesManager;
import com.garlalix.defaultapp.manager.FileSystemJsonManager;
import com.garlalix.defaultapp.ui.BaseApplication;
import com.garlalix.json.dto.JsonDownloadParams;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen: a sections pane beside the frames container where pages are shown. Pages are
 * switched by the Transition that the launching intent names, and the sections download or delete
 * the images of the category JSON.
 */
public class GarlalixCruzActivity extends Activity implements TransitionListener, View.OnClickListener {

    /** Set for a foreground download: losing the network then releases the touches. */
    public static boolean mInvokeCatDownloadCallback;
    /** While set, the screen consumes every touch. */
    public static boolean sConsumeEvent;

    /**
     * Read from getFilesDir(), not from the assets, so readCategories returns null until something
     * writes this file there.
     */
    private static final String CATEGORIES_FILE = "categories.json";
    /**
     * Prefix joined to the transition extra to form a class name, which is why it ends with a dot;
     * for example, the default gives
     * com.garlalix.defaultapp.animation.fragment.impl.HorizontalSlideTransition.
     */
    private static final String TRANSITION_PACKAGE = "com.garlalix.defaultapp.animation.fragment.impl.";
    private static final String DEFAULT_TRANSITION = "HorizontalSlideTransition";
    /**
     * Handed to JsonDownloadParams as the run's timeouts in ms: 15 s to connect and 30 s for
     * reads.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private SlidingPaneLayout mSlidingPane;
    private RelativeLayout mFramesContainer;
    /** The frames from the bottom up; the placeholder is the first. */
    private final List<View> mFrames = new ArrayList<View>();
    /**
     * Chosen once in onCreate and never replaced; openPage and onBackPressed both call it, so they
     * rely on onCreate having set it.
     */
    private Transition mTransition;
    /**
     * Only the latest run started here is kept; onDestroy clears it when caching is still flagged.
     */
    private JsonDataCacher mCacher;

    /** Takes the end of a foreground download: 214 when done, 218 when abandoned. */
    private final Handler mDownloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Hides the bar that a foreground run shows and then releases the touches; any message
            // value other than 214 is shown as a failure.
            findViewById(R.id.parent_download_progress).setVisibility(View.GONE);
            sConsumeEvent = false;
            showMessage(msg.what == 214 ? R.string.images_downloaded : R.string.images_download_failed);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_garlalix_cruz);
        ((BaseApplication) getApplication()).mProgressButton = findViewById(R.id.sync_progress_button);

        mSlidingPane = findViewById(R.id.sliding_pane);
        mFramesContainer = findViewById(R.id.frames_container);
        // The placeholder is frame 0, and onBackPressed never pops it, so mFrames never empties
        // and openPage always finds a top frame.
        mFrames.add(findViewById(R.id.gw_main_center_dummy));
        // Starts with the sections pane open; closeSections closes it later.
        mSlidingPane.openPane();
        findViewById(R.id.section_open_page).setOnClickListener(this);
        findViewById(R.id.section_download_images).setOnClickListener(this);
        findViewById(R.id.section_delete_images).setOnClickListener(this);

        // Every extra of the launching intent is handed to the transition as its config.
        Map<String, Object> config = new HashMap<String, Object>();
        // Extras are null when the intent carries none; config then stays empty and the default
        // transition is used.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                config.put(key, extras.get(key));
            }
        }
        // An extra of any type is taken through toString; with no transition extra the default
        // name is used.
        String transition = config.containsKey("transition") ? config.get("transition").toString() : DEFAULT_TRANSITION;
        try {
            // The named class needs a no-argument constructor and must implement Transition; a
            // class that doesn't implement it throws ClassCastException here, which this catch
            // does not handle.
            mTransition = (Transition) Class.forName(TRANSITION_PACKAGE + transition).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // An unknown name fails the launch rather than falling back to the default.
            throw new IllegalArgumentException("No transition " + transition, e);
        }
        // init gets the whole config, the transition key included, together with the activity.
        mTransition.init(config, this);

        // Both checks must pass, so a relaunch during a run starts no second one; a missing or
        // unreadable categories file starts nothing and shows no message.
        if (!PreferencesManager.instance(this).isJsonImagesCached()
                && !FileSystemJsonManager.getInstance(this).isCachingInProgress()) {
            JSONArray categories = readCategories();
            if (categories != null) {
                // true makes a background run: no handler, no progress bar and the touches left
                // free.
                startCaching(categories, true);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // mCacher is null when this instance started no run, and the in-progress flag is checked
        // so only a run still marked as running is cut short.
        if (mCacher != null && FileSystemJsonManager.getInstance(this).isCachingInProgress()) {
            // A run cut short here neither ends nor fails, so its flags are released with it.
            mCacher.clear();
            FileSystemJsonManager.getInstance(this).setCachingInProgress(false);
            sConsumeEvent = false;
        }
        super.onDestroy();
    }

    /** The sections, and a tap on a page, which opens the next one. */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both sections read the file afresh on every tap, so a categories.json written later is
        // picked up without restarting.
        if (id == R.id.section_download_images || id == R.id.section_delete_images) {
            JSONArray categories = readCategories();
            if (categories == null) {
                showMessage(R.string.no_categories);
            } else if (id == R.id.section_download_images) {
                startCaching(categories, false);
            } else {
                // Deletion uses a fresh cacher, not mCacher, and sets none of the progress or
                // touch flags; its only feedback is the toast from the callback.
                new JsonDataCacher(this).extractAllImages(categories, new FileSystemJsonManager.IImageDeletion() {
                    @Override
                    public void onImageDeletionComplete() {
                        showMessage(R.string.images_deleted);
                    }
                });
            }
        } else {
            // Only the sections and the pages get this listener, so any other id is a page and a
            // tap on it opens the next one.
            openPage();
        }
    }

    private void openPage() {
        // The current top becomes the view that moves out; for example, with only the placeholder
        // the size is 1, so the new page shows 1.
        View topFrame = mFrames.get(mFrames.size() - 1);
        TextView page = new TextView(this);
        page.setText(String.valueOf(mFrames.size()));
        page.setTextSize(48);
        page.setGravity(Gravity.CENTER);
        page.setTextColor(Color.BLACK);
        page.setBackgroundColor(0xFFFFF3C4);
        page.setOnClickListener(this);
        // Added last, so it is drawn above every earlier frame in the container.
        mFramesContainer.addView(page, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The transitions read the page's size at once, before a layout pass could give it one.
        int width = mFramesContainer.getWidth();
        int height = mFramesContainer.getHeight();
        // The container's current size is used as is; before the container's own first layout both
        // values are 0.
        page.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, width, height);
        mFrames.add(page);
        // false marks a forward move, so the old top stays in the container and in mFrames beneath
        // the new page.
        mTransition.animate(page, topFrame, false, this, mSlidingPane);
    }

    @Override
    public void onBackPressed() {
        // At one frame only the placeholder is left, so back falls through to the usual behaviour
        // and leaves the activity.
        if (mFrames.size() > 1) {
            // The page leaves the list at once but leaves the container only in onTransitionEnd,
            // so it stays visible while it animates out.
            View topFrame = mFrames.remove(mFrames.size() - 1);
            mTransition.animate(mFrames.get(mFrames.size() - 1), topFrame, true, this, mSlidingPane);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTransitionStart(View currentView, View moveView, boolean isBack) {
    }

    @Override
    public void onTransitionEnd(View currentView, View moveView, boolean isBack) {
        // Only a back move removes a view; after a forward move the covered frame is kept so that
        // back can reveal it again.
        if (isBack) {
            mFramesContainer.removeView(moveView);
        }
    }

    /**
     * Closes the sections pane delayMs from now, or at once when immediately is set.
     */
    public void closeSections(boolean immediately, int delayMs) {
        // Posted even for a 0 ms delay, so the pane always closes in a later pass of the main
        // thread and never inside this call.
        mSlidingPane.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSlidingPane.closePane();
            }
        }, immediately ? 0 : delayMs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While set, super is skipped so no view sees the event, and returning true reports it as
        // handled.
        return sConsumeEvent || super.dispatchTouchEvent(event);
    }

    /**
     * The category JSON in the app's files folder, or null when it is missing or unreadable.
     */
    private JSONArray readCategories() {
        try {
            // The whole file is read and parsed as a top-level array; a file holding an object
            // throws JSONException, which also gives null.
            return new JSONArray(new String(Files.readAllBytes(new File(getFilesDir(), CATEGORIES_FILE).toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * A background run preloads the images quietly; a foreground one shows the progress bar and
     * takes the touches until the handler hears how it ended.
     */
    private void startCaching(JSONArray categories, boolean background) {
        // Each run assigns a new list instead of clearing the old one; for example, cids 1, 3 and
        // "x" give ["1", "3"].
        FileSystemJsonManager.mAllDownloadCatIds = new ArrayList<String>();
        for (int i = 0; i < categories.length(); i++) {
            try {
                FileSystemJsonManager.mAllDownloadCatIds.add(String.valueOf(categories.getJSONObject(i).getInt("cid")));
            } catch (JSONException e) {
                // JsonDataCacher skips a category without an integer cid too.
            }
        }
        // Flagged before the run starts, so a new instance's onCreate sees it and starts no second
        // preload.
        FileSystemJsonManager.getInstance(this).setCachingInProgress(true);
        // A foreground run both asks for the network callback and takes the touches; a background
        // run leaves both false.
        mInvokeCatDownloadCallback = !background;
        sConsumeEvent = !background;
        mCacher = new JsonDataCacher(this);
        // Only a foreground run gets mDownloadHandler, so only it ends with a toast; the params
        // follow the same flag, with background caching true and no progress bar, or the reverse.
        mCacher.startJsonDataCache(categories, background ? null : mDownloadHandler,
                new JsonDownloadParams(background, !background, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS), false);
    }

    private void showMessage(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }
}
