/*
 * Drives the onboarding screens under Robolectric by filling in views and pressing Continue, then
 * checks the next started activity and the values in the "my_prefs" SharedPreferences. The screens
 * are SplashNewActivity, UsernameActivity, BotnameActivity, PersonalityActivity's pages,
 * AppearanceActivity and AdvancedActivity. When "register" is false, each screen chains forward to
 * the next. When it is true, each screen saves and sends the user back to MenuActivity with the
 * task cleared. One test catches OkHttp's log output to read the chat request built from the
 * advanced settings. AppearanceGeneratorTest reuses the public OKHTTP logger and okHttpLog.
 */
package com.welvalix.my.ai.girlfriend.free.config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvalix.my.ai.girlfriend.free.ChatActivity;
import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;
import com.welvalix.my.ai.girlfriend.free.SplashNewActivity;
import com.welvalix.my.ai.girlfriend.free.StubServer;

import okhttp3.OkHttpClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.List;
import java.util.Set;

import unnamed.DefaultAppearanceFragment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Loads remote config defaults from the app's XML, so values read come from resources.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Accepts a null intent where no extras are needed.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Activity next(Activity from, Class<? extends Activity> expected) {
        // The next screen is built from the exact intent that was started, so its extras carry
        // over.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Picks avatar `position` on AppearanceActivity's first tab and presses its Continue. */
    private static void pickAvatar(Activity a, int position) {
        // Idles the looper briefly so the tab fragments are attached. Without laid-out items,
        // findViewHolderForAdapterPosition returns null and the click throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (androidx.fragment.app.Fragment f : ((AppCompatActivity) a).getSupportFragmentManager().getFragments()) {
            if (f instanceof DefaultAppearanceFragment) {
                RecyclerView grid = f.requireView().findViewById(R.id.image_grid);
                grid.findViewHolderForAdapterPosition(position).itemView.performClick();
                f.requireView().findViewById(R.id.continue_button).performClick();
            }
        }
    }

    /** Continue with "register" set: back to a fresh MenuActivity and this screen ends. */
    private static void returnsToMenu(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        // Checks the CLEAR_TASK bit alone; other flags may be set too.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
    }

    /** OkHttp's java.util.logging logger, held so that it is not collected with our handler. */
    public static final Logger OKHTTP = Logger.getLogger(OkHttpClient.class.getName());

    /** Collects what the app's HttpLoggingInterceptor writes. */
    public static Handler okHttpLog(StringBuffer log) {
        Handler handler = new Handler() {
            // Each record's message is appended, followed by a newline.
            public void publish(LogRecord r) { log.append(r.getMessage()).append('\n'); }
            public void flush() {}
            public void close() {}
        };
        OKHTTP.addHandler(handler);
        return handler;
    }

    @Test
    public void splashRoutesByRegister() {
        for (boolean registered : new boolean[]{false, true}) {
            // commit() writes synchronously, so the splash reads the new value during setup.
            prefs.edit().putBoolean("register", registered).commit();
            Activity splash = start(SplashNewActivity.class, null);
            assertEquals((registered ? MenuActivity.class : UsernameActivity.class).getName(),
                    shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
            assertTrue(splash.isFinishing());
        }
    }

    @Test
    public void firstSetupStoresProfileAndRegisters() {
        UsernameActivity user = start(UsernameActivity.class, null);
        user.usernameEdit.setText("Alex");
        user.genderGroup.findViewWithTag("male").performClick();
        click(user, R.id.continue_button);
        BotnameActivity bot = (BotnameActivity) next(user, BotnameActivity.class);
        bot.botNameInput.setText("Mia");
        bot.genderRadioGroup.findViewWithTag("female").performClick();
        // Age is stored as progress plus 21. Progress 9 gives 30 here; progress 4 gives 25 in the
        // next test.
        bot.ageSeekBar.setProgress(9);
        click(bot, R.id.continue_button);
        Activity page = next(bot, PersonalityActivity.class);
        // One row per personality page: interests, personality, special. The first two pages lead
        // to the next page, the third to AppearanceActivity.
        int[][] chips = {{R.id.chip_music, R.id.chip_art}, {R.id.chip_kind}, {R.id.chip_night_owl}};
        for (int i = 0; i < 3; i++) {
            for (int id : chips[i]) click(page, id);
            click(page, R.id.continue_button);
            page = next(page, i < 2 ? PersonalityActivity.class : AppearanceActivity.class);
        }
        // Position 1 in a female bot's grid stores FEMALE_IDS[1].
        pickAvatar(page, 1);
        Intent menu = shadowOf(page).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("fromRegister", false));

        assertEquals("Alex", prefs.getString("username", null));
        assertEquals("male", prefs.getString("gender", null));
        assertEquals("Mia", prefs.getString("botname", null));
        assertEquals("female", prefs.getString("botgender", null));
        assertEquals(30, prefs.getInt("botage", 0));
        // Labels are joined in click order, each followed by ", ", trailing separator included.
        assertEquals("music, art, ", prefs.getString("interests_selected_labels", null));
        assertEquals("kind, ", prefs.getString("personality_selected_labels", null));
        assertEquals("night owl, ", prefs.getString("special_selected_labels", null));
        assertEquals(DefaultAppearanceFragment.FEMALE_IDS[1], prefs.getInt("appearance", 0));
        // Only the first full setup writes this value; it stays absent in the register flow.
        assertTrue(prefs.getLong("momentoPresionado", 0) > 0);
        assertTrue(prefs.getBoolean("register", false));
    }

    @Test
    public void withRegisterEachScreenSavesAndReturnsToMenu() {
        // Genders are preset, so Username and Botname can continue without a gender click and the
        // stored gender is kept.
        prefs.edit().putBoolean("register", true).putString("gender", "female")
                .putString("botgender", "male").commit();

        UsernameActivity user = start(UsernameActivity.class, null);
        user.usernameEdit.setText("Sam");
        click(user, R.id.continue_button);
        returnsToMenu(user);

        BotnameActivity bot = start(BotnameActivity.class, null);
        bot.ageSeekBar.setProgress(4);
        click(bot, R.id.continue_button);
        returnsToMenu(bot);

        PersonalityActivity page = start(PersonalityActivity.class,
                new Intent().putExtra("personality_page", "special"));
        click(page, R.id.chip_loves_pets);
        click(page, R.id.continue_button);
        returnsToMenu(page);

        // Recreated, as on rotation: the two pages once each, not old ones beside new ones.
        Activity look = Robolectric.buildActivity(AppearanceActivity.class).setup().recreate().get();
        assertEquals(2, ((AppCompatActivity) look).getSupportFragmentManager().getFragments().size());
        pickAvatar(look, 2);
        returnsToMenu(look);

        assertEquals("Sam", prefs.getString("username", null));
        assertEquals("female", prefs.getString("gender", null));
        assertEquals(25, prefs.getInt("botage", 0));
        // Chips are stored as their view ids converted to strings.
        assertEquals(Set.of(String.valueOf(R.id.chip_loves_pets)), prefs.getStringSet("special_selected_ids", null));
        // A male bot gets the male avatars.
        assertEquals(DefaultAppearanceFragment.MALE_IDS[2], prefs.getInt("appearance", 0));
        assertFalse(prefs.contains("momentoPresionado"));
    }

    @Test
    public void pageRefusesChipPastLimitAndKeepsCount() {
        // Two saved checks are restored through the limit listener and count toward the 3.
        prefs.edit().putStringSet("interests_selected_ids", Set.of(String.valueOf(R.id.chip_music),
                String.valueOf(R.id.chip_movies))).commit();
        PersonalityActivity page = start(PersonalityActivity.class, null);
        // Music and movies are already counted, so travel makes 3 and sports would make 4.
        CheckBox third = page.findViewById(R.id.chip_travel), fourth = page.findViewById(R.id.chip_sports);
        third.performClick();
        fourth.performClick();
        assertTrue(third.isChecked());
        assertFalse(fourth.isChecked());
        assertEquals(3, (int) page.chipCounts.get(R.id.chipGroupInterests));
        // The refusal toast ends with the limit.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 3"));
        third.performClick();
        // Unchecking travel frees a slot, so sports is then accepted and the count is 3 again.
        fourth.performClick();
        assertTrue(fourth.isChecked());
        assertEquals(3, (int) page.chipCounts.get(R.id.chipGroupInterests));
    }

    @Test
    public void continueWithoutGenderAsksForOne() {
        for (Class<? extends Activity> type : List.of(UsernameActivity.class, BotnameActivity.class)) {
            Activity a = start(type, null);
            click(a, R.id.continue_button);
            // Neither screen moves on without a gender chosen.
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(a.getString(R.string.select_an_option), ShadowToast.getTextOfLatestToast());
        }
        // A refused Continue stores nothing at all.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void nameFieldsRefuseWhitespace() {
        EditText[] fields = {start(UsernameActivity.class, null).usernameEdit,
                start(BotnameActivity.class, null).botNameInput};
        for (EditText field : fields) {
            field.setText("Ann");
            // Input containing whitespace is refused as a whole, so " Lee" is dropped. The plain
            // "a" is then accepted, giving "Anna".
            field.append(" Lee");
            field.append("a");
            assertEquals("Anna", field.getText().toString());
        }
    }

    @Test
    public void advancedSettingsReachTheNextChatRequest() throws Exception {
        prefs.edit().putBoolean("register", true).putString("botname", "Zoe").commit();
        AdvancedActivity adv = start(AdvancedActivity.class, null);
        adv.botSystemMessageInput.setText(" She loves old maps. ");
        adv.botFirstMessageInput.setText("Ahoy there");
        // Progress 3 is sent as temperature 0.3.
        adv.temperatureSeekBar.setProgress(3);
        click(adv, R.id.continue_button);
        returnsToMenu(adv);

        StringBuffer log = new StringBuffer();
        Handler handler = okHttpLog(log);
        StubServer.ensureStarted();
        ChatActivity chat = start(ChatActivity.class, null);
        ((EditText) chat.findViewById(R.id.message_input)).setText("I like ships");
        click(chat, R.id.send_button);
        // Idles the looper and sleeps until the reply text shows up in the log, for at most 500
        // rounds.
        for (int i = 0; i < 500 && log.indexOf("Zoe here") < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The handler is removed so this test's log stops growing during later tests.
        OKHTTP.removeHandler(handler);
        assertTrue("no chat reply", log.indexOf("Zoe here") >= 0);
        // The request body, as the app's own OkHttp logging wrote it before the reply.
        String body = log.substring(0, log.indexOf("Zoe here"));
        assertTrue(body, body.contains("She loves old maps."));
        // The first message is sent as an assistant turn ahead of the user's text.
        assertTrue(body, body.contains("{\"role\":\"assistant\",\"content\":\"Ahoy there\"}"));
        assertTrue(body, body.contains("\"temperature\":0.3"));
    }
}
