/*
 * Robolectric tests of ChatActivity running against the shared StubServer. They cover sending
 * typed and chip messages, restoring stored history, summarising once a reply asks for it,
 * selecting messages to copy or delete, cleaning the chat and the profile, the 12-hour points
 * grant, audio replies and the restart after a long pause. setUp stores a finished profile.
 * start() wraps the activity's aiService in a proxy that records each JsonObject body in sent and
 * then delegates, so the tests can read exactly what went to the server. Methods run in name order
 * so that the z-prefixed test, which stops the server, comes last.
 */
package com.welvalix.my.ai.girlfriend.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvalix.my.ai.girlfriend.free.utils.RetrofitApiService;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.ChatMessage;
import unnamed.MessageAdapter;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * One hour in milliseconds, used to move the stored points time back.
     */
    private static final long HOUR = 3600_000L;
    private SharedPreferences prefs;
    /**
     * Kept so a test can pause, resume or destroy the activity it started last; after a second
     * start(), controller.get() reaches the new activity.
     */
    private ActivityController<ChatActivity> controller;
    // Every body the chat hands to its AiService, in order
    private final List<JsonObject> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server is shared by all tests and has to be running before any activity sends a
        // request.
        StubServer.ensureStarted();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // The profile as the first setup stores it, the tutorial marked done as its page does, points just granted.
        prefs.edit().putString("username", "Alex").putString("gender", "male").putString("botname", "Mia")
                .putString("botgender", "female").putInt("botage", 30).putInt("appearance", 1)
                .putString("interests_selected_labels", "music, art, ").putString("personality_selected_labels", "kind, ")
                .putString("special_selected_labels", "").putBoolean("register", true)
                .putBoolean("need_tutorial", false).putLong("last_time_points", System.currentTimeMillis()).commit();
    }

    /**
     * The proxy is put in place after setup, so a request sent while the activity was being
     * created would not be recorded. Every call still goes to the real service with the same
     * arguments, so the chat behaves as it would without the proxy.
     */
    private ChatActivity start() {
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity a = controller.get();
        RetrofitApiService.AiService real = a.aiService;
        a.aiService = (RetrofitApiService.AiService) Proxy.newProxyInstance(RetrofitApiService.AiService.class.getClassLoader(),
                new Class<?>[]{RetrofitApiService.AiService.class}, (p, m, args) -> {
                    // args is null for methods without parameters, so it is checked before reading
                    // args[0]. Only JsonObject bodies are recorded.
                    if (args != null && args[0] instanceof JsonObject) sent.add((JsonObject) args[0]);
                    return m.invoke(real, args);
                });
        return a;
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about ten seconds in all. Each round first runs
     * main-looper tasks, so callbacks posted from network threads are delivered before the
     * condition is checked. Fails if the condition never holds.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /**
     * Throws if the adapter holds no messages.
     */
    private static ChatMessage last(ChatActivity a) {
        List<ChatMessage> all = a.adapter.getAllMessages();
        return all.get(all.size() - 1);
    }

    /**
     * Fills the input and clicks send, which is the same path a user's tap takes.
     */
    private static void type(ChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.message_input)).setText(text);
        a.findViewById(R.id.send_button).performClick();
    }

    /**
     * Sending adds a loading placeholder as the last message, and the reply fills that same
     * object. Waiting on it therefore returns the finished reply.
     */
    private static ChatMessage awaitReply(ChatActivity a) throws InterruptedException {
        ChatMessage bot = last(a);
        waitFor(() -> !bot.isLoading());
        return bot;
    }

    /**
     * A negative index counts from the end: with 4 messages, i = -1 reads index 3.
     */
    private static String content(JsonArray messages, int i) {
        return messages.get(i < 0 ? messages.size() + i : i).getAsJsonObject().get("content").getAsString();
    }

    /**
     * Scrolls to the position and lays the RecyclerView out at a fixed 1000 by 4000 size. Without
     * the layout, findViewHolderForAdapterPosition returns null because no holder has been created
     * for that position yet.
     */
    private static View row(ChatActivity a, int position) {
        a.recyclerView.scrollToPosition(position);
        a.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        a.recyclerView.layout(0, 0, 1000, 4000);
        return a.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns "" when there is no dialog or the latest one is closed, so waitFor can poll it
     * safely.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.text)).getText().toString();
    }

    /** Chooses an item of the popup menu shown last, as a tap on its row does. */
    private static void pick(int itemId) {
        // Follows the first child down from the popup's content until it reaches the ListView that
        // holds the menu items, then clicks each row whose item has the wanted id.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View v = popup.getContentView();
        while (!(v instanceof ListView)) v = ((ViewGroup) v).getChildAt(0);
        ListView list = (ListView) v;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) list.performItemClick(null, i, 0);
        }
    }

    /**
     * Even indexes are stored as user messages and odd ones as bot messages, so ("Hi Mia", "Hi
     * Alex", "How are you") becomes user, bot, user.
     */
    private void storeHistory(String... texts) {
        List<ChatMessage> list = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) list.add(new ChatMessage(texts[i], i % 2 == 0));
        prefs.edit().putString("messages_history", new Gson().toJson(list)).commit();
    }

    @Test
    public void typedMessageGetsReplyInPlaceAndLast12AreRestored() throws Exception {
        String[] old = new String[12];
        for (int i = 0; i < 12; i++) old[i] = "old " + i;
        storeHistory(old);
        ChatActivity a = start();
        // 12 stored messages plus the greeting give 13 rows.
        assertEquals(13, a.adapter.getItemCount());
        assertTrue(last(a).getText().startsWith("Hello Alex. "));

        type(a, "I like pizza");
        // The typed message and a loading placeholder take 13 rows to 15, and the input is
        // cleared.
        assertEquals(15, a.adapter.getItemCount());
        assertTrue(last(a).isLoading());
        assertEquals("", a.messageInput.getText().toString());
        ChatMessage bot = awaitReply(a);
        // The count stays at 15 because the reply fills the placeholder instead of adding a row.
        assertEquals(15, a.adapter.getItemCount());
        // The stand-in answers with the bot name it read in the system prompt and the user's words.
        assertTrue(bot.getText(), bot.getText().startsWith("Mia here: you like pizza"));
        // At position 14 the placeholder's row now shows the reply, with its typing indicator
        // hidden.
        View shown = row(a, 14);
        assertEquals(View.GONE, shown.findViewById(R.id.typing_indicator).getVisibility());
        assertEquals(bot.getText(), ((TextView) shown.findViewById(R.id.message_text)).getText().toString());

        // The first recorded body belongs to this send. The system prompt at index 0 is built from
        // the profile stored in setUp.
        JsonObject req = sent.get(0);
        JsonArray messages = req.getAsJsonArray("messages");
        String system = content(messages, 0);
        assertTrue(system, system.startsWith("You are Mia, 30 years old, female. She is in a loving relationship with Alex, male."));
        assertTrue(system, system.contains("She is interested in music, art, kind."));
        // The last four entries less the placeholder: "old 11", the greeting, the new message
        assertEquals(4, messages.size());
        assertEquals("old 11", content(messages, 1));
        assertEquals("I like pizza", content(messages, 3));
        // The body also carries the bot's gender, the language and the temperature.
        assertEquals("female", req.get("gender").getAsString());
        assertEquals("en", req.get("language").getAsString());
        assertEquals(1.0, req.get("temperature").getAsDouble(), 1e-6);

        // After destroy, the history holds 15 messages: 12 old, the greeting, the user's line and
        // the reply. The new activity restores the last 12 (old 3 to old 11, the greeting, the
        // user's line, the reply) and adds a new greeting, giving 13. That puts "old 3" at index
        // 0, the user's line at 10 and the reply at 11.
        controller.pause().stop().destroy();
        List<ChatMessage> restored = start().adapter.getAllMessages();
        assertEquals(13, restored.size());
        assertEquals("old 3", restored.get(0).getText());
        assertEquals("I like pizza", restored.get(10).getText());
        assertTrue(restored.get(10).isUser());
        assertEquals(bot.getText(), restored.get(11).getText());
        // The pending list holds the one exchange: the user's line and its reply.
        assertEquals(2, controller.get().messagesToSummarize.size());
    }

    @Test
    public void emptyMessageAndTutorialGateSendNothing() throws Exception {
        ChatActivity a = start();
        // Input that is only spaces sends nothing and adds no row; only the greeting remains.
        type(a, "   ");
        assertEquals(1, a.adapter.getItemCount());

        // With "ads" other than 6 and the tutorial not done, the gate shows its dialog instead.
        prefs.edit().putInt("ads", 3).remove("need_tutorial").commit();
        type(a, "Hi");
        assertEquals(1, a.adapter.getItemCount());
        assertEquals(a.getString(R.string.tutorial_pass), dialogText());
        // OK on the tutorial dialog opens MainActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Waits and runs the looper so that any request started in the background would have been
        // recorded by now.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void maxTokensReplyMakesNextSendSummariseFirst() throws Exception {
        String[] lines = {"I went hiking in the mountains", "Hiking sounds wonderful", "The mountains were beautiful",
                "Beautiful views are the best", "I took photos up there", "Send me the photos"};
        List<ChatMessage> pending = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) pending.add(new ChatMessage(lines[i], i % 2 == 0));
        // Six pending messages are stored before the activity starts.
        prefs.edit().putString("messages_to_summarize", new Gson().toJson(pending)).commit();
        ChatActivity a = start();

        type(a, "Next weekend I go again");
        awaitReply(a);
        // More than four pending: all of them and the new message went out, and the stand-in found it long.
        assertEquals(8, sent.get(0).getAsJsonArray("messages").size());
        assertTrue(prefs.getBoolean("is_summary_needed", false));
        // 6 pending messages, plus the new message, plus its reply, make 8.
        assertEquals(8, a.messagesToSummarize.size());

        // With the flag set, this send first posts a summary request and then the chat request,
        // which makes three bodies in all.
        type(a, "Hello again");
        awaitReply(a);
        assertEquals(3, sent.size());
        JsonArray summaryRequest = sent.get(1).getAsJsonArray("messages");
        // The summary request is a single message. It lists the pending lines as "Name: text. "
        // entries separated by blank lines, with the user named Alex and the bot named Mia.
        assertEquals(1, summaryRequest.size());
        assertTrue(content(summaryRequest, 0).contains("Alex: I went hiking in the mountains. \n\nMia: Hiking sounds wonderful. "));
        String summary = prefs.getString("summary", "");
        assertTrue(summary, summary.startsWith("Alex, Mia: "));
        assertFalse(prefs.getBoolean("is_summary_needed", true));
        // The next chat request's system prompt ends with the stored summary, and the flag is
        // cleared.
        assertTrue(content(sent.get(2).getAsJsonArray("messages"), 0).endsWith("\nRecent conversation: " + summary));
        // The summary emptied the pending list; only the last exchange joined it.
        assertEquals(2, a.messagesToSummarize.size());
        // The stored pending list matches the list in memory.
        assertEquals(2, JsonParser.parseString(prefs.getString("messages_to_summarize", "")).getAsJsonArray().size());
    }

    @Test
    public void chipsSendTheirTextAndSendPhotoAddsTwoLocalMessages() throws Exception {
        ChatActivity a = start();
        // The topics chip opens a popup; picking topic 3 sends that string as the last message of
        // the request.
        a.findViewById(R.id.chip_topics).performClick();
        pick(R.id.menu_topic3);
        awaitReply(a);
        a.findViewById(R.id.chip_askme).performClick();
        awaitReply(a);
        assertEquals(2, sent.size());
        assertEquals(a.getString(R.string.menu_topic3), content(sent.get(0).getAsJsonArray("messages"), -1));
        assertEquals(a.getString(R.string.askme_text), content(sent.get(1).getAsJsonArray("messages"), -1));

        int count = a.adapter.getItemCount();
        // The photo chip adds the user's text and a bot message with an image locally, without
        // sending anything, so sent stays at 2.
        a.findViewById(R.id.chip_sendphoto).performClick();
        assertEquals(count + 2, a.adapter.getItemCount());
        assertEquals(a.getString(R.string.sendphoto), a.adapter.getAllMessages().get(count).getText());
        ChatMessage photo = last(a);
        assertFalse(photo.isUser());
        assertTrue(photo.hasCustomImage());
        assertEquals(View.VISIBLE, row(a, count + 1).findViewById(R.id.imageView).getVisibility());
        assertEquals(2, sent.size());
    }

    @Test
    public void longPressSelectsThenCopyAndDeleteActOnIt() throws Exception {
        storeHistory("Hi Mia", "Hi Alex", "How are you");
        ChatActivity a = start();
        // A long press turns on checkbox selection. Back then turns it off without finishing the
        // activity.
        row(a, 0).performLongClick();
        assertTrue(a.showCheckboxes);
        a.onBackPressed();
        assertFalse(a.showCheckboxes);
        assertFalse(a.isFinishing());

        row(a, 0).performLongClick();
        row(a, 1).performLongClick();
        // Rows 0 and 1 are copied as "Name: text" lines joined by a blank line, and selection mode
        // ends.
        shadowOf(a).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Alex: Hi Mia\n\nMia: Hi Alex", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(a.showCheckboxes);

        row(a, 1).performLongClick();
        shadowOf(a).clickMenuItem(R.id.action_delete);
        // 3 stored messages plus the greeting make 4 rows; deleting the selected "Hi Alex" leaves
        // 3, and the saved history drops it.
        assertEquals(3, a.adapter.getItemCount());
        assertFalse(a.showCheckboxes);
        String saved = prefs.getString("messages_history", "");
        assertTrue(saved, saved.contains("Hi Mia") && saved.contains("How are you") && !saved.contains("Hi Alex"));
    }

    @Test
    public void cleanChatAndDeleteProfileResetWhatTheySay() throws Exception {
        storeHistory("Hi Mia");
        prefs.edit().putString("messages_to_summarize", "[{\"text\":\"Hi Mia\",\"user\":true}]").putString("summary", "Old")
                .putBoolean("is_summary_needed", true).putInt("points", 300).commit();
        ChatActivity a = start();
        a.findViewById(R.id.chip_settings).performClick();
        pick(R.id.clean_chat);
        // Cleaning empties the history, the pending list and the summary and clears the flag, but
        // keeps the 300 points. It then restarts ChatActivity as a new task.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        assertEquals("[]", prefs.getString("messages_history", null));
        assertEquals("[]", prefs.getString("messages_to_summarize", null));
        assertEquals("", prefs.getString("summary", null));
        assertFalse(prefs.getBoolean("is_summary_needed", true));
        assertEquals(300, prefs.getInt("points", 0));
        assertEquals(0, a.adapter.getItemCount());
        Intent again = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        a.findViewById(R.id.chip_settings).performClick();
        pick(R.id.delete_profile);
        // Deleting the profile clears every preference and restarts at the splash screen as a new
        // task.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(prefs.getAll().isEmpty());
        Intent splash = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashNewActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void pointsAreGrantedOncePer12Hours() {
        long now = System.currentTimeMillis();
        // 13 hours after the last grant, starting the chat shows the points dialog, takes the
        // balance from none to 200 and stores the current time.
        prefs.edit().putLong("last_time_points", now - 13 * HOUR).commit();
        ChatActivity a = start();
        assertEquals(a.getString(R.string.points_received), dialogText());
        assertEquals(200, prefs.getInt("points", 0));
        assertEquals("200", ((TextView) a.findViewById(R.id.chip_points)).getText().toString());
        assertTrue(prefs.getLong("last_time_points", 0) >= now);

        // A minute short of 12 hours, no dialog is shown and the points stay at 200.
        prefs.edit().putLong("last_time_points", now - 12 * HOUR + 60_000).commit();
        int dialogs = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(200, prefs.getInt("points", 0));
    }

    @Test
    public void replyWithMp3ShowsAudioRow() throws Exception {
        // Every media source reports 3000 ms and takes 500 ms to prepare, so the play button stays
        // disabled until the looper has advanced 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 500));
        ChatActivity a = start();
        ChatMessage bot;
        // Reset in finally so the other tests get text-only replies even if this one fails.
        StubServer.setMp3(true);
        try {
            type(a, "Sing for me");
            bot = awaitReply(a);
        } finally {
            StubServer.setMp3(false);
        }
        assertTrue(bot.getAudioUrl(), bot.getAudioUrl().startsWith("https://cdn.example/audio/"));
        View shown = row(a, 2);
        View play = shown.findViewById(R.id.play_audio_btn);
        TextView text = shown.findViewById(R.id.message_text);
        assertNotNull(play);
        assertEquals(bot.getText(), text.getText().toString());
        shown.findViewById(R.id.toggle_text_btn).performClick();
        assertEquals(View.GONE, text.getVisibility());
        assertFalse(play.isEnabled()); // until the audio is prepared
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(play.isEnabled());
        play.performClick();
        // Once playing, the button's background is the pause drawable.
        assertEquals(R.drawable.pause, shadowOf(play.getBackground()).getCreatedFromResId());
        // Recycled for another row, the holder stops and releases the player it had.
        MessageAdapter.AudioMessageHolder holder = (MessageAdapter.AudioMessageHolder) a.recyclerView.findViewHolderForAdapterPosition(2);
        MediaPlayer playing = holder.player;
        a.adapter.bindViewHolder(holder, 2);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
    }

    @Test
    public void restartsToSplashAfterTwoMinutesAwayWhenRemoteAsks() {
        ChatActivity a = start();
        controller.pause();
        // The pause start is moved three minutes back instead of waiting. Without restart_app,
        // nothing is started.
        a.pauseStartTime -= 3 * 60_000;
        controller.resume();
        assertNull(shadowOf(a).getNextStartedActivity());

        a.restart_app = true; // as a remote "restart_app" of true sets it
        // With restart_app set, a short pause starts nothing; only a pause longer than two minutes
        // restarts at the splash screen.
        controller.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivity());
        controller.pause();
        a.pauseStartTime -= 3 * 60_000;
        controller.resume();
        Intent splash = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashNewActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // Stops the shared server: keep it last, and run it in its own invocation.
    @Test
    public void zServerStoppedRemovesPlaceholderAndShowsError() throws Exception {
        ChatActivity a = start();
        // With the server down, the placeholder is removed and the error dialog is shown. The 2
        // rows left are the greeting and the user's line, nothing is added to the pending list and
        // no history is saved.
        StubServer.stop();
        try {
            type(a, "Are you there");
            ChatMessage placeholder = last(a);
            waitFor(() -> dialogText().equals(a.getString(R.string.server_error)));
            assertFalse(a.adapter.getAllMessages().contains(placeholder));
            assertEquals(2, a.adapter.getItemCount());
            assertEquals("Are you there", last(a).getText());
            assertTrue(a.messagesToSummarize.isEmpty());
            assertFalse(prefs.contains("messages_history"));
        } finally {
            // Restarted so a later invocation finds the server running.
            StubServer.ensureStarted();
        }
    }
}
