/*
 * Plays StoryActivity under Robolectric by advancing main-looper time and pressing its continue
 * and answer buttons, collecting each text shown. It then checks branch order, final texts,
 * awarded points, the quiz result and the intent back to the calling screen. The picture-loading
 * tests rely on StubServer, and one test stops it to show that a story still runs without
 * pictures. setUp resets remote config defaults and the static AdCounter.count before each test,
 * so no value leaks between tests.
 */
package com.welvalix.my.ai.girlfriend.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AdCounter;

/** The story (id 0) and the quiz (id -1), played through StoryActivity's own buttons. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {

    @Before
    public void setUp() {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // The count is static and would otherwise carry over from an earlier test in the same JVM.
        AdCounter.count = 0;
    }

    private static StoryActivity start(int story) {
        // The "story" extra selects what StoryActivity plays.
        return Robolectric.buildActivity(StoryActivity.class, new Intent().putExtra("story", story)).setup().get();
    }

    private static String s(Activity a, String name) {
        // Resolves a string by name, so keys such as story_0_content_2_answer_0_content_0 can be
        // built. An unknown name gives id 0, and getString then throws.
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }

    /** Plays to the end, answering the n-th question with picks[n] (the last pick repeats); returns the texts shown. */
    private static List<String> play(StoryActivity a, String picks) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        View content = a.findViewById(R.id.content);
        int answered = 0;
        // Each round advances 1.5 s of looper time and records at most one text. The loop is
        // capped at 3000 rounds.
        for (int k = 0; k < 3000 && !a.isFinishing(); k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            if (content.getAlpha() < 1f) { // fading, or a picture loading or panning
                // A real sleep lets background picture work finish, since idling the looper alone
                // does not run it.
                Thread.sleep(20);
                continue;
            }
            shown.add(((TextView) a.findViewById(R.id.messageText)).getText().toString());
            // The pick index stops at the last character. With picks "01", the third and later
            // questions all get answer 1.
            if (a.findViewById(R.id.answers).getVisibility() == View.VISIBLE)
                a.findViewById(picks.charAt(Math.min(answered++, picks.length() - 1)) == '0' ? R.id.answer_0 : R.id.answer_1).performClick();
            else
                a.findViewById(R.id.continue_button).performClick();
        }
        // The list of texts shown is included in the failure message.
        assertTrue("did not end; shown: " + shown, a.isFinishing());
        return shown;
    }

    private static void assertFollow(Activity a, List<String> shown, String... names) {
        List<String> texts = new ArrayList<>();
        for (String name : names) texts.add(s(a, name));
        // indexOfSubList requires the named texts to appear consecutively and in that order.
        assertTrue(texts + " in " + shown, Collections.indexOfSubList(shown, texts) >= 0);
    }

    private static Intent back(StoryActivity a, Class<?> to, int story) {
        assertEquals(a.getString(R.string.finish), ((TextView) a.findViewById(R.id.continue_button)).getText().toString());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("finished", false));
        // The default of -5 makes a missing extra fail, even for ids 0 and -1.
        assertEquals(story, next.getIntExtra("story", -5));
        return next;
    }

    @Test
    public void storyPlaysEachAnswerToTheEndAndAwardsPointsOnce() throws Exception {
        StubServer.ensureStarted();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Replays the story with every answer 0, then with every answer 1, in the same
        // preferences.
        for (int p = 0; p < 2; p++) {
            StoryActivity a = start(0);
            List<String> shown = play(a, "" + p);
            // The first text comes only once the first picture has loaded and panned.
            assertEquals(s(a, "story_0_content_0"), shown.get(0));
            float[] m = new float[9];
            ((ImageView) a.findViewById(R.id.imageView)).getImageMatrix().getValues(m);
            // A nonzero X translation in the image matrix shows the picture was panned.
            assertNotEquals(0f, m[Matrix.MTRANS_X], 0f);
            String answer = "_answer_" + p + "_content_";
            assertFollow(a, shown, "story_0_content_2", "story_0_content_2" + answer + 0, "story_0_content_3");
            assertFollow(a, shown, "story_0_content_13", "story_0_content_13" + answer + 0, "story_0_content_14");
            // this branch starts with a picture
            assertFollow(a, shown, "story_0_content_19", "story_0_content_19" + answer + 0, "story_0_content_20");
            // The branch decides the final text: content_4 after answer 0, content_6 after answer
            // 1.
            assertEquals(s(a, "story_0_content_49" + answer + (p == 0 ? 4 : 6)), shown.get(shown.size() - 1));

            // Building StoriesActivity from the returned intent awards the points. The total stays
            // 150 after the second run, so a finished story pays only once.
            Robolectric.buildActivity(StoriesActivity.class, back(a, StoriesActivity.class, 0)).setup();
            assertEquals(150, prefs.getInt("points", 0));
        }
    }

    /** Waits until an item is on screen, content fully faded in, and returns its text. */
    private static String shownText(StoryActivity a) throws InterruptedException {
        // Waits up to 500 rounds of 100 ms looper time plus 20 ms real time, then returns whatever
        // text is there.
        for (int k = 0; k < 500 && a.findViewById(R.id.content).getAlpha() < 1f; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return ((TextView) a.findViewById(R.id.messageText)).getText().toString();
    }

    @Test
    public void tapsWhileAnItemChangesAreIgnored() throws Exception {
        StubServer.ensureStarted();
        // A tap on the hidden continue button while the first picture loads and pans
        StoryActivity a = Robolectric.buildActivity(StoryActivity.class, new Intent().putExtra("story", 0)).create().start().resume().get();
        a.findViewById(R.id.continue_button).performClick();
        // First waits for the drawable to arrive, then gives 8 s of looper time for the pan to
        // finish.
        for (int k = 0; k < 500 && ((ImageView) a.findViewById(R.id.imageView)).getDrawable() == null; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The early tap did not skip the first item.
        assertEquals(s(a, "story_0_content_0"), shownText(a));

        // A second tap on an answer while the first one's fade runs
        StoryActivity quiz = start(-1);
        assertEquals(s(quiz, "question_0"), shownText(quiz));
        quiz.findViewById(R.id.answer_0).performClick();
        // The second tap lands during the first one's fade and is ignored. Only one answer counts:
        // play then starts at question_1 and shows 14 texts, questions 1 to 13 plus the result.
        quiz.findViewById(R.id.answer_0).performClick();
        List<String> shown = play(quiz, "1");
        assertEquals(s(quiz, "question_1"), shown.get(0));
        assertEquals(14, shown.size());
    }

    @Test
    public void storyGoesOnWhenItsPicturesFail() throws Exception {
        Glide.tearDown(); // no picture from an earlier test's cache
        StubServer.ensureStarted();
        // With the server stopped, every picture load fails.
        StubServer.stop();
        try {
            StoryActivity a = start(0);
            List<String> shown = play(a, "0");
            assertEquals(s(a, "story_0_content_0"), shown.get(0));
            assertNull(((ImageView) a.findViewById(R.id.imageView)).getDrawable());
        } finally {
            // Restarting in finally keeps the server available for later tests.
            StubServer.ensureStarted();
        }
    }

    @Test
    public void quizAnswersPickTheResultAndReturnToMenu() throws Exception {
        // Points per category: {0, 4, 3, 7} gives the top two 3 and 1; {2, 4, 4, 4} ties three, the lower two win.
        String[][] cases = {{"1", "result_1_3"}, {"11110011010000", "result_1_2"}};
        for (String[] c : cases) {
            StoryActivity a = start(-1);
            List<String> shown = play(a, c[0]);
            assertEquals(15, shown.size()); // 14 questions, then the result
            assertEquals(s(a, "question_0"), shown.get(0));
            assertEquals(s(a, c[1]), shown.get(14));
            // The quiz returns to MenuActivity with story id -1.
            back(a, MenuActivity.class, -1);
        }
    }
}
