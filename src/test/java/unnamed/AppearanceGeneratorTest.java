/*
 * Checks AppearanceActivity's generator tab. It picks a country in the tab's dialog, sends the
 * stored choices with the generate request, shows the two images the server returns, and stores
 * the chosen one on Continue. The request is read through OnboardingTest's OkHttp log handler, and
 * StubServer must be running to answer it.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;
import com.welvalix.my.ai.girlfriend.free.StubServer;
import com.welvalix.my.ai.girlfriend.free.config.AppearanceActivity;
import com.welvalix.my.ai.girlfriend.free.config.OnboardingTest;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.logging.Handler;

@RunWith(RobolectricTestRunner.class)
public class AppearanceGeneratorTest {

    @Test
    public void generatorSendsChoicesShowsImagesAndContinueStoresTheChosenOne() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // A male bot aged 40 with eye size 2 is preset. These values must appear in the request.
        prefs.edit().putString("botgender", "male").putInt("botage", 40).putInt("appearance_eyesizes", 2).commit();
        AppCompatActivity activity = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // If no generator fragment is attached, f stays null and the next line throws.
        AppearanceGeneratorFragment f = null;
        for (Fragment each : activity.getSupportFragmentManager().getFragments()) {
            if (each instanceof AppearanceGeneratorFragment) f = (AppearanceGeneratorFragment) each;
        }

        // The country row (second card): the name picked in its dialog is stored as its index.
        f.contentLayout.getChildAt(1).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The clicked position comes from the same label list, so the stored 60 is the index of
        // "France" in it.
        int france = Arrays.asList(f.getOptionLabels("country", 196)).indexOf("France");
        dialog.getListView().performItemClick(null, france, 0);
        assertEquals(60, prefs.getInt("appearance_country", 0));
        // Inside the row's first child, the second child shows the picked name.
        ViewGroup card = (ViewGroup) ((ViewGroup) f.contentLayout.getChildAt(1)).getChildAt(0);
        assertEquals("France", ((TextView) card.getChildAt(1)).getText().toString());

        StringBuffer log = new StringBuffer();
        Handler handler = OnboardingTest.okHttpLog(log);
        StubServer.ensureStarted();
        f.generateButton.performClick();
        // Waits until the fragment holds the returned images, for at most 500 idle-and-sleep
        // rounds.
        for (int i = 0; i < 500 && f.images == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        OnboardingTest.OKHTTP.removeHandler(handler);
        // Each JSON fragment must appear somewhere in the logged request.
        for (String sent : new String[]{"\"gender\":\"male\"", "\"age\":40", "\"country\":60", "\"eyesizes\":2"}) {
            assertTrue(sent + " in " + log, log.toString().contains(sent));
        }

        // Both returned images decode and show; the second one is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, f.imageGrid.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView image = f.imageGrid.getChildAt(i).findViewById(R.id.image);
            // A width of 128 shows that each image was actually decoded.
            assertEquals(128, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }
        f.imageGrid.getChildAt(1).performClick();
        // Selecting an image makes Continue visible.
        assertEquals(View.VISIBLE, f.continueButton.getVisibility());
        f.continueButton.performClick();

        // The stored appearance is -10, and the chosen image's own string is saved under
        // appearance_base64.
        assertEquals(-10, prefs.getInt("appearance", 0));
        assertEquals(f.images[1], prefs.getString("appearance_base64", null));
        assertTrue(prefs.getBoolean("register", false));
        // The generator tab also registers the user and returns to MenuActivity with fromRegister
        // set.
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(menu.getBooleanExtra("fromRegister", false));
    }
}
