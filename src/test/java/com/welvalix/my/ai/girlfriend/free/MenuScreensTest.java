/*
 * Launches the menu and the screens it opens, clicks their rows and buttons, and checks which
 * activity starts next, what text the dialog shows and what points end up in "my_prefs". The row
 * helper builds a view for a list position straight from the adapter. opened() consumes the next
 * started intent and reduces it to a simple class name. Finishing a quiz or a story awards points
 * once, gifts cost points, and the anniversary screen picks its unit and its text from the elapsed
 * time.
 */
package com.welvalix.my.ai.girlfriend.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The menu and the screens it opens: advices, anniversary, gifts, stories, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Runs setup and then the queued looper work, so posted loads and dialogs are in place before
     * the checks.
     */
    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Passing a null convertView makes each call inflate a new row; its click listener works
     * without any layout.
     */
    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Strips everything up to the last dot, so both ".ChatActivity" and a full class name become
     * "ChatActivity". Returns null when nothing was started.
     */
    private static String opened(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** The text of the latest message dialog (MenuActivity's loading dialog may come after it). */
    private static String dialogText() {
        // Walks from the newest dialog back and returns the first one that has R.id.text. The loop
        // has no lower bound, so it throws if no shown dialog has that view.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; ; i--) {
            TextView text = shown.get(i).findViewById(R.id.text);
            if (text != null) return text.getText().toString();
        }
    }

    @Test
    public void menuEntriesAndToolbarOpenTheirScreens() {
        MenuActivity menu = launch(MenuActivity.class, null);
        // Rows 1 to 5 (row 0 is the native ad) open these screens in order, and the fourth gets
        // "story" -1.
        String[] screens = {"ChatActivity", "AniversaryActivity", "StoriesActivity", "StoryActivity", "AdvicesActivity"};
        for (int i = 0; i < screens.length; i++) {
            row(menu, i + 1).performClick();
            // Peeked before opened() consumes the intent, so its extra can still be read.
            Intent next = shadowOf(menu).peekNextStartedActivity();
            assertEquals(screens[i], opened(menu));
            if (i == 3) assertEquals(-1, next.getIntExtra("story", 0));
        }
        assertTrue(shadowOf(menu).clickMenuItem(R.id.notifications));
        assertEquals("NotificationsActivity", opened(menu));
    }

    @Test
    public void quizFinishedAwardsPointsOnce() {
        // The same finished intent is launched twice: the first launch awards 150 points with
        // finished_test, the second keeps 150 and shows the no-points text.
        Intent finished = new Intent().putExtra("finished", true).putExtra("story", -1);
        launch(MenuActivity.class, finished);
        assertEquals(150, prefs.getInt("points", 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.finished_test), dialogText());
        launch(MenuActivity.class, finished);
        assertEquals(150, prefs.getInt("points", 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.finished_no_points_test), dialogText());
    }

    @Test
    public void adviceShowsAndButtonHides() {
        AdvicesActivity advices = launch(AdvicesActivity.class, null);
        // The button reveals a non-empty explanation and hides itself; volver returns to the menu.
        advices.findViewById(R.id.entendido).performClick();
        TextView explanation = advices.findViewById(R.id.explanation);
        assertEquals(View.VISIBLE, explanation.getVisibility());
        assertTrue(explanation.getText().length() > 0);
        assertEquals(View.GONE, advices.findViewById(R.id.entendido).getVisibility());
        advices.findViewById(R.id.volver).performClick();
        assertEquals("MenuActivity", opened(advices));
    }

    @Test
    public void anniversaryPicksUnitAndDayBand() {
        long hour = 3600000L, day = 24 * hour;
        // Each case pairs an elapsed time with the shown text and the text band. For example, 365
        // days and an hour still gets days_180, while 366 days gets days_365.
        long[] ago = {30 * 60000L, 3 * hour, day + hour, 7 * day + hour, 30 * day + hour, 90 * day + hour, 180 * day + hour, 365 * day + hour, 366 * day + hour};
        String[] shown = {"30 minutes", "3 hours", "1 days", "7 days", "30 days", "90 days", "180 days", "365 days", "366 days"};
        int[] band = {R.string.days_0, R.string.days_0, R.string.days_1, R.string.days_2, R.string.days_8, R.string.days_30, R.string.days_90, R.string.days_180, R.string.days_365};
        for (int i = 0; i < ago.length; i++) {
            // Each case stores "momentoPresionado" that far in the past and launches a new screen
            // that reads it.
            prefs.edit().putLong("momentoPresionado", System.currentTimeMillis() - ago[i]).commit();
            AniversaryActivity anniversary = launch(AniversaryActivity.class, null);
            assertEquals(shown[i], ((TextView) anniversary.findViewById(R.id.messageTime)).getText().toString());
            assertEquals(anniversary.getString(band[i]), ((TextView) anniversary.findViewById(R.id.messageText)).getText().toString());
        }
    }

    @Test
    public void giftGoesToChatOnlyWhenAffordable() {
        GiftActivity gifts = launch(GiftActivity.class, null);
        assertFalse(row(gifts, 0).performClick()); // the native ad row is not a gift
        row(gifts, 2).performClick(); // 100 points, all the user has
        Intent chat = shadowOf(gifts).getNextStartedActivity();
        assertTrue(chat.getComponent().getClassName().endsWith("ChatActivity"));
        assertEquals(gifts.getString(R.string.gift2), chat.getStringExtra("gift_name"));
        assertEquals(R.drawable.gift2, chat.getIntExtra("gift_drawable_id", 0));
        assertEquals(0, prefs.getInt("points", -1));
        // The 70-point gift, tried with 0 points left, opens nothing, leaves the points unchanged
        // and shows not_enough_points.
        row(gifts, 1).performClick(); // 70 points
        assertNull(opened(gifts));
        assertEquals(0, prefs.getInt("points", -1));
        assertEquals(gifts.getString(R.string.not_enough_points), dialogText());
    }

    @Test
    public void tutorialClearsTheMenuGate() {
        // With "ads" 3 and need_tutorial unset, a menu entry shows a dialog instead of opening its
        // screen, and OK opens the tutorial.
        prefs.edit().putInt("ads", 3).commit();
        MenuActivity menu = launch(MenuActivity.class, null);
        row(menu, 1).performClick();
        assertNull(opened(menu));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        assertEquals("MainActivity", opened(menu));

        MainActivity tutorial = launch(MainActivity.class, null);
        // The tutorial button stores need_tutorial as false and returns to the menu, so a new
        // menu's row 1 then opens the chat.
        tutorial.findViewById(R.id.tutorial_button).performClick();
        assertFalse(prefs.getBoolean("need_tutorial", true));
        assertEquals("MenuActivity", opened(tutorial));

        menu = launch(MenuActivity.class, null);
        row(menu, 1).performClick();
        assertEquals("ChatActivity", opened(menu));
    }

    @Test
    public void storyRowOpensStoryAndFinishingAwardsOnce() {
        StoriesActivity stories = launch(StoriesActivity.class, null);
        // Row 0 of the stories list opens StoryActivity with story id 0.
        row(stories, 0).performClick();
        Intent story = shadowOf(stories).getNextStartedActivity();
        assertTrue(story.getComponent().getClassName().endsWith("StoryActivity"));
        assertEquals(0, story.getIntExtra("story", -5));

        // A finished story awards 150 points once, the same way a finished quiz does in the menu.
        Intent finished = new Intent().putExtra("finished", true).putExtra("story", 0);
        launch(StoriesActivity.class, finished);
        assertEquals(150, prefs.getInt("points", 0));
        assertEquals(stories.getString(R.string.finished), dialogText());
        launch(StoriesActivity.class, finished);
        assertEquals(150, prefs.getInt("points", 0));
        assertEquals(stories.getString(R.string.finished_no_points), dialogText());
    }
}
