/*
 * Robolectric tests drive the main activity the way a user would: launch it in touch mode with
 * intent extras that choose a page transition and its settings, click the open-page section or a
 * page, press back, and then check the views. The fields activity and frames are set only by
 * launch, so every helper and assertion depends on launch having run first. runFor plays the main
 * looper forward on a fake clock, and the checks made between its calls see transitions partway
 * through or finished. openTwoPagesAndGoBack is a shared scenario, and each transition test passes
 * it an intent and a predicate for the midway state.
 */
package com.garlalix.defaultapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.ui.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BiPredicate;

/**
 * The main screen as a user finds it: launched by touch, its pages switched by each transition.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Each call to launch replaces these, so the loop in the back-press test checks a fresh
     * activity on every pass.
     */
    private GarlalixCruzActivity activity;
    private RelativeLayout frames;

    private void launch(Intent intent) {
        // Set before the activity is built, so it is created in touch mode as the class comment
        // describes.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() moves the activity through create, start, resume and visible before the test
        // touches any view.
        activity = Robolectric.buildActivity(GarlalixCruzActivity.class, intent).setup().get();
        frames = activity.findViewById(R.id.frames_container);
    }

    /** Lets ms pass as on a screen: the main looper's tasks run as their time comes, and each is drawn. */
    private void runFor(int ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // The deadline is fixed once, so tasks that earlier tasks post during the loop also run if
        // they fall due by end.
        long end = SystemClock.uptimeMillis() + ms;
        // A zero time means the queue is empty, so the loop stops there or at the first task due
        // after end.
        while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= end) {
            looper.runOneTask();
            // A 1x1 bitmap is enough for draw passes to run without any real screen size.
            activity.getWindow().getDecorView().draw(canvas);
        }
        // This moves the clock the rest of the way to end. For example, runFor(1000) from uptime
        // 100 with a last task at 700 advances 400, to 1100; Math.max keeps the advance from going
        // negative.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
    }

    private TextView topPage() {
        // The last child of frames is the one drawn on top, which is the page that arrived most
        // recently.
        return (TextView) frames.getChildAt(frames.getChildCount() - 1);
    }

    private boolean paneOpen() {
        return ((SlidingPaneLayout) activity.findViewById(R.id.sliding_pane)).isOpen();
    }

    @Test
    public void launchShowsTheOpenSectionsBesideThePlaceholder() {
        launch(new Intent());

        assertTrue(activity.getApplication() instanceof BaseApplication);
        assertTrue(paneOpen());
        // Before any page is opened, frames holds only the placeholder.
        assertEquals(1, frames.getChildCount());
        assertEquals(R.id.gw_main_center_dummy, frames.getChildAt(0).getId());
        assertTrue(frames.getChildAt(0).isShown());
        assertTrue(activity.findViewById(R.id.section_open_page).isShown());
        assertTrue(activity.findViewById(R.id.section_download_images).isShown());
        assertTrue(activity.findViewById(R.id.section_delete_images).isShown());
    }

    @Test
    public void aPageOpenedFromTheOpenSectionsComesThroughTheFakeViewAndClosesThePane() {
        launch(new Intent());
        RelativeLayout fakeView = activity.findViewById(R.id.gwmain_sliding_parent);

        activity.findViewById(R.id.section_open_page).performClick();
        // Before any time passes, the new page sits in the fake view and not in frames.
        TextView page = (TextView) fakeView.getChildAt(0);
        assertEquals("1", page.getText().toString());
        assertEquals(View.VISIBLE, fakeView.getVisibility());

        runFor(1000);
        // After the transition, the page has been moved from the fake view into frames.
        assertSame(frames, page.getParent());
        assertEquals(View.GONE, fakeView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gw_main_center_dummy).getVisibility());
        assertFalse(paneOpen());

        // Back to the placeholder, then back does what Android does.
        activity.onBackPressed();
        runFor(1000);
        assertEquals(1, frames.getChildCount());
        assertTrue(frames.getChildAt(0).isShown());
        // The first back removes the page, and only the second finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeThePageArrivesThroughTheFakeViewStillClosesThePane() {
        for (String transition : Arrays.asList("HorizontalSlideTransition", "VerticalSlideTransition")) {
            launch(new Intent().putExtra("transition", transition));
            RelativeLayout fakeView = activity.findViewById(R.id.gwmain_sliding_parent);

            activity.findViewById(R.id.section_open_page).performClick();
            // Back is pressed 500 ms in, while the page is still arriving through the fake view.
            runFor(500);
            activity.onBackPressed();
            runFor(2000);
            assertEquals(transition, View.GONE, fakeView.getVisibility());
            // The cancelled page must not be left behind in the fake view, and frames keeps only
            // the placeholder.
            assertEquals(0, fakeView.getChildCount());
            assertEquals(1, frames.getChildCount());
            assertFalse(paneOpen());
        }
    }

    /**
     * Opens page 1 from the sections, then page 2 from page 1, checks it midway, and goes back to
     * page 1, with the transition and config that the intent names.
     */
    private void openTwoPagesAndGoBack(Intent intent, BiPredicate<View, View> midway) {
        launch(intent);
        activity.findViewById(R.id.section_open_page).performClick();
        // Waiting 2000 ms lets page 1's arrival finish, so topPage returns it.
        runFor(2000);
        TextView page1 = topPage();
        assertEquals("1", page1.getText().toString());

        page1.performClick();
        // Page 2 is already the top child right after the click, before its transition has run.
        TextView page2 = topPage();
        assertEquals("2", page2.getText().toString());
        // The background is checked only when the intent names one, by comparing the parsed color
        // with frames' ColorDrawable.
        if (intent.hasExtra("background")) {
            assertEquals(Color.parseColor(intent.getStringExtra("background")), ((ColorDrawable) frames.getBackground()).getColor());
        }
        // In tests that set inDuration to 1000, 800 ms is short of the end, so the predicate sees
        // a transition still running.
        runFor(800);
        assertTrue(midway.test(page1, page2));
        runFor(2000);
        assertTrue(page2.isShown());
        assertEquals(0f, page2.getTranslationX(), 0f);
        assertEquals(0f, page2.getTranslationY(), 0f);

        activity.onBackPressed();
        runFor(2000);
        // A result of -1 means back removed page 2 from frames.
        assertEquals(-1, frames.indexOfChild(page2));
        assertTrue(page1.isShown());
        // After the reverse transition, page 1 is back at full alpha with no offset.
        assertEquals(1f, page1.getAlpha(), 0f);
        assertEquals(0f, page1.getTranslationX(), 0f);
        assertEquals(0f, page1.getTranslationY(), 0f);
    }

    @Test
    public void horizontalSlideIsTheDefaultAndTakesItsConfig() {
        // With no "transition" extra, the horizontal slide applies, so page 2 is still offset to
        // the right at 800 of 1000 ms.
        openTwoPagesAndGoBack(new Intent().putExtra("background", "#FF0000").putExtra("inDuration", "1000"),
                (page1, page2) -> page2.getTranslationX() > 0);
    }

    @Test
    public void verticalSlideSwitchesPages() {
        // Page 2 moves only on Y, so a nonzero X would mean the wrong transition ran.
        openTwoPagesAndGoBack(new Intent().putExtra("transition", "VerticalSlideTransition")
                        .putExtra("background", "#0000FF").putExtra("inDuration", "1000"),
                (page1, page2) -> page2.getTranslationY() > 0 && page2.getTranslationX() == 0);
    }

    @Test
    public void slideScaleSwitchesPages() {
        // Page 1 fades toward the alpha of 0.5, so at 800 of 1000 ms its alpha lies between 1 and
        // 0.5 and its scale is already below 1.
        openTwoPagesAndGoBack(new Intent().putExtra("transition", "SlideScaleTransition").putExtra("background", "#00FF00")
                        .putExtra("alpha", "0.5").putExtra("scaleX", "0.8").putExtra("scaleY", "0.8")
                        .putExtra("inDuration", "1000").putExtra("outDuration", "1000"),
                (page1, page2) -> page1.getAlpha() < 1 && page1.getAlpha() > 0.5 && page1.getScaleX() < 1);
    }

    @Test
    public void noEffectSwitchesPagesAtOnce() {
        // No duration is given, and page 1 is already GONE at the 800 ms check.
        openTwoPagesAndGoBack(new Intent().putExtra("transition", "NoEffectTransition"),
                (page1, page2) -> page1.getVisibility() == View.GONE);
    }
}
