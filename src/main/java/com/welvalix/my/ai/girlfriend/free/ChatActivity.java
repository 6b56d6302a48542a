/*
 * Runs the chat screen. It restores the stored history and the list of pending exchanges from
 * SharedPreferences, shows a greeting, and turns each sent message into a request to the
 * chat-completion service. sendMessage adds the user message and a loading placeholder.
 * fetchSummary then refreshes the stored summary when an earlier reply set is_summary_needed, and
 * requestBotReply posts a prompt built from the persona settings, that summary and recent
 * messages. ChatCompletionCallback later fills the placeholder, reading and writing the public
 * fields prefsEditor, adapter, recyclerView, messagesToSummarize and gson directly. Chips open
 * settings, topics, gifts and points, and a selection mode lets the user copy or delete messages.
 */
package com.welvalix.my.ai.girlfriend.free;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvalix.my.ai.girlfriend.free.config.AdvancedActivity;
import com.welvalix.my.ai.girlfriend.free.config.AppearanceActivity;
import com.welvalix.my.ai.girlfriend.free.config.BotnameActivity;
import com.welvalix.my.ai.girlfriend.free.config.PersonalityActivity;
import com.welvalix.my.ai.girlfriend.free.config.UsernameActivity;
import com.welvalix.my.ai.girlfriend.free.utils.RetrofitApiService;
import com.google.android.material.chip.Chip;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import androidx.appcompat.app.AppCompatActivity;
import unnamed.AvatarLoader;
import retrofit2.Call;
import retrofit2.Callback;
import unnamed.ChatMessage;
import androidx.appcompat.widget.PopupMenu;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import com.google.gson.JsonArray;
import retrofit2.converter.gson.GsonConverterFactory;
import com.google.gson.JsonObject;
import unnamed.MessageAdapter;
import unnamed.MessageDialogs;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import okhttp3.Request;
import retrofit2.Response;
import retrofit2.Retrofit;
import com.google.gson.reflect.TypeToken;

public class ChatActivity extends AppCompatActivity {

    /**
     * All state for this screen lives in the "my_prefs" file: names, persona labels, points,
     * summary, stored history and the auth token.
     */
    public SharedPreferences prefs;

    /**
     * One editor shared by this activity and ChatCompletionCallback. Some paths use commit
     * (synchronous) and others use apply (asynchronous).
     */
    public SharedPreferences.Editor prefsEditor;
    /**
     * Counts messages sent through sendMessage since this activity was created. The send button
     * reads it for the splash prompt interval.
     */
    public int message_count = 0;
    public MessageAdapter adapter;
    public RecyclerView recyclerView;
    public EditText messageInput;
    /**
     * Static, so the value read from remote config in onCreate is visible to any code that reads
     * ChatActivity.ads_fallback.
     */
    public static boolean ads_fallback = false;
    /**
     * Remote-config switch read in onCreate. When true, onResume sends the user back to the splash
     * screen after a long enough pause.
     */
    public boolean restart_app = false;
    /**
     * Wall-clock time in milliseconds recorded in onPause. onResume compares it with the current
     * time.
     */
    public long pauseStartTime = 0;
    public RetrofitApiService.AiService aiService;
    public Gson gson;

    /**
     * True while at least one visible message is selected. It drives the back behaviour and the
     * visibility of the copy and delete toolbar items.
     */
    public boolean showCheckboxes = false;

    /**
     * Exchanges not yet folded into the stored summary. The callback appends each user/bot pair
     * after a successful reply, fetchSummary clears the list after a successful summary, and it is
     * saved under messages_to_summarize.
     */
    public List<ChatMessage> messagesToSummarize;

    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Lets sendMessage wait for fetchSummary, which may answer at once or only after a network
     * round trip, before it builds the reply request.
     */
    public interface SummaryCallback {
        void onSummaryReady(String summary);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        prefs = getSharedPreferences("my_prefs", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // An empty stored name falls back to "Luna" too, not only a missing key.
        String bot_name = prefs.getString("botname", "Luna");
        if (bot_name.isEmpty()) bot_name = "Luna";

        try {
            // getSupportActionBar can be null with a theme that has no action bar. requireNonNull
            // then throws, and the catch only logs it, so the screen still opens.
            Objects.requireNonNull(getSupportActionBar()).setTitle(bot_name);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView imageView = findViewById(R.id.imageView);
        AvatarLoader.load(this, prefs, imageView, false);

        Chip chipSettings = findViewById(R.id.chip_settings);
        // Each chip handler first calls showTutorialIfNeeded and does nothing else if the tutorial
        // dialog was shown.
        chipSettings.setOnClickListener(v -> {
            if (showTutorialIfNeeded()) return;
            PopupMenu popup = new PopupMenu(this, chipSettings);
            popup.getMenuInflater().inflate(R.menu.popup_menu_settings, popup.getMenu());

            // Set visibility for the Advanced settings
            int firebase_event = getSharedPreferences("my_prefs", MODE_PRIVATE).getInt("firebase_event", -1);
            MenuItem advancedSettings = popup.getMenu().findItem(R.id.menu_advanced_settings);

            // Advanced settings only appear once some code has stored a firebase_event value,
            // because -1 is the default meaning it was never set.
            if (firebase_event != -1) advancedSettings.setVisible(true);
            else advancedSettings.setVisible(false);

            popup.setGravity(Gravity.END);

            // Branches that open a dialog, and unknown items, return early, so startActivity below
            // only runs for branches that assigned an intent.
            popup.setOnMenuItemClickListener(item -> {
                Intent intent;

                if (item.getItemId() == R.id.menu_your_profile) {
                    intent = new Intent(this, UsernameActivity.class);
                } else if (item.getItemId() == R.id.menu_ai_girlfriend_profile) {
                    intent = new Intent(this, BotnameActivity.class);
                } else if (item.getItemId() == R.id.menu_interests_label) {
                    intent = new Intent(this, PersonalityActivity.class);
                    intent.putExtra("personality_page", "interests");
                } else if (item.getItemId() == R.id.menu_personality_label) {
                    intent = new Intent(this, PersonalityActivity.class);
                    intent.putExtra("personality_page", "personality");
                } else if (item.getItemId() == R.id.menu_special_label) {
                    intent = new Intent(this, PersonalityActivity.class);
                    intent.putExtra("personality_page", "special");
                } else if (item.getItemId() == R.id.menu_ai_appearance) {
                    intent = new Intent(this, AppearanceActivity.class);
                } else if (item.getItemId() == R.id.menu_advanced_settings) {
                    intent = new Intent(this, AdvancedActivity.class);
                } else if (item.getItemId() == R.id.notifications) {
                    intent = new Intent(this, NotificationsActivity.class);
                } else if (item.getItemId() == R.id.clean_chat) {
                    Dialog dialog = new Dialog(ChatActivity.this);
                    dialog.setContentView(R.layout.dialog_custom);
                    TextView textView = dialog.findViewById(R.id.text);
                    textView.setText(R.string.sure_clean_chat);
                    ImageView imageView1 = dialog.findViewById(R.id.image);
                    imageView1.setImageResource(R.drawable.message);
                    LinearLayout ll_close = dialog.findViewById(R.id.close);
                    ll_close.setOnClickListener(v1 -> dialog.dismiss());
                    Button btClose = dialog.findViewById(R.id.dialogButtonOK);
                    btClose.setOnClickListener(v1 -> {

                        // Wipes the pending list, the saved history and the summary, and clears
                        // the summary flag. commit writes synchronously, so the relaunched
                        // activity reads the empty values.
                        prefsEditor.putString("messages_to_summarize", "[]");
                        prefsEditor.putString("messages_history", "[]");
                        prefsEditor.putBoolean("is_summary_needed", false);
                        prefsEditor.putString("summary", "");
                        prefsEditor.commit();

                        // The in-memory pending list must be cleared as well, because this
                        // instance could otherwise still save it again before it finishes.
                        messagesToSummarize.clear();

                        adapter.clearMessages();

                        // Relaunching ChatActivity in a cleared task makes onCreate reload from
                        // the emptied preferences, so only a fresh greeting is shown.
                        Intent intentChat = new Intent(ChatActivity.this, ChatActivity.class);
                        intentChat.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        startActivity(intentChat);
                        dialog.dismiss();
                    });
                    dialog.show();
                    return true;
                } else if (item.getItemId() == R.id.delete_profile) {
                    Dialog dialog = new Dialog(ChatActivity.this);
                    dialog.setContentView(R.layout.dialog_custom);
                    TextView textView = dialog.findViewById(R.id.text);
                    textView.setText(R.string.sure_delete_profile);
                    ImageView imageView1 = dialog.findViewById(R.id.image);
                    imageView1.setImageResource(R.drawable.message);
                    LinearLayout ll_close = dialog.findViewById(R.id.close);
                    ll_close.setOnClickListener(v1 -> dialog.dismiss());
                    Button btClose = dialog.findViewById(R.id.dialogButtonOK);
                    btClose.setOnClickListener(v1 -> {
                        // Removes every key in my_prefs, including points, persona settings and
                        // the auth token, then restarts from the splash screen in a cleared task.
                        prefsEditor.clear();
                        prefsEditor.commit();

                        Intent intentMain = new Intent(ChatActivity.this, SplashNewActivity.class);
                        intentMain.addFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intentMain);
                        dialog.dismiss();
                    });
                    dialog.show();
                    return true;
                } else {
                    return true;
                }

                startActivity(intent);

                return true;
            });

            popup.show();
        });

        Chip chipPoints = findViewById(R.id.chip_points);
        chipPoints.setOnClickListener(v -> {
            if (showTutorialIfNeeded()) return;
            // Reads the points with a default of 0 and shows them in a sentence, for example 200
            // points gives "<right_now> 200 points. <points_info>".
            int points = prefs.getInt("points", 0);
            MessageDialogs.show(this, getString(R.string.right_now) + " " + points + " " + getString(R.string.points).toLowerCase() + ". " + getString(R.string.points_info), R.drawable.heart);
        });

        Chip chipGifts = findViewById(R.id.chip_gifts);
        chipGifts.setOnClickListener(v -> {
            if (showTutorialIfNeeded()) return;

            Intent intent = new Intent(this, GiftActivity.class);
            startActivity(intent);
        });

        Chip chipTopics = findViewById(R.id.chip_topics);
        chipTopics.setOnClickListener(v -> {
            if (showTutorialIfNeeded()) return;
            System.out.println("chipTopics clicked");
            // Each topic item maps to its own string resource, which is sent as if the user had
            // typed it.
            PopupMenu popup = new PopupMenu(this, chipTopics, Gravity.TOP);
            popup.getMenuInflater().inflate(R.menu.popup_menu_topics, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {
                ChatMessage msg = null;

                if (item.getItemId() == R.id.menu_topic1) {
                    msg = new ChatMessage(getString(R.string.menu_topic1), true);
                } else if (item.getItemId() == R.id.menu_topic2) {
                    msg = new ChatMessage(getString(R.string.menu_topic2), true);
                } else if (item.getItemId() == R.id.menu_topic3) {
                    msg = new ChatMessage(getString(R.string.menu_topic3), true);
                } else if (item.getItemId() == R.id.menu_topic4) {
                    msg = new ChatMessage(getString(R.string.menu_topic4), true);
                } else if (item.getItemId() == R.id.menu_topic5) {
                    msg = new ChatMessage(getString(R.string.menu_topic5), true);
                } else if (item.getItemId() == R.id.menu_topic6) {
                    msg = new ChatMessage(getString(R.string.menu_topic6), true);
                } else {
                    return true;
                }

                // msg cannot be null here, because the else branch has already returned for any
                // unrecognised item.
                sendMessage(msg);

                return true;
            });

            popup.show();
        });

        Chip chipAskme = findViewById(R.id.chip_askme);
        chipAskme.setOnClickListener(v -> {
            if (showTutorialIfNeeded()) return;
            ChatMessage msg = new ChatMessage(getString(R.string.askme_text), true);
            sendMessage(msg);
        });

        Chip chipSendPhoto = findViewById(R.id.chip_sendphoto);
        chipSendPhoto.setOnClickListener(v -> {
            // No network request is made. A user line and a bot line flagged as a photo are added
            // locally, both to the adapter and to the pending list. Nothing is written to
            // preferences here; they are only saved when a later save writes these lists.
            if (showTutorialIfNeeded()) return;

            ChatMessage msg = new ChatMessage(getString(R.string.sendphoto), true);
            adapter.addMessage(msg);
            messagesToSummarize.add(msg);

            msg = new ChatMessage(getString(R.string.sendphoto_text), false);
            msg.setPhoto(true);
            adapter.addMessage(msg);
            messagesToSummarize.add(msg);

            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        });

        recyclerView = findViewById(R.id.message_list);
        messageInput = findViewById(R.id.message_input);
        adapter = new MessageAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A smaller bottom edge means the list got shorter, for example when the soft keyboard
        // opens. The scroll is posted so it runs after the new layout is applied and the last
        // message stays in view.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (bottom < oldBottom) {
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerView.getAdapter().getItemCount() > 0) {
                                int lastItemPosition = recyclerView.getAdapter().getItemCount() - 1;
                                recyclerView.scrollToPosition(lastItemPosition);
                            }
                        }
                    }, 0);
                }
            }
        });

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Remote config stores this as a number, so it is read as a double and truncated. A value
        // of 0 turns the splash prompt off.
        int go_to_splash_once_sends = (int) remoteConfig.getDouble("go_to_splash_once_sends");
        restart_app = remoteConfig.getBoolean("restart_app");

        ImageView btnSend = findViewById(R.id.send_button);
        btnSend.setOnClickListener(v -> {
            if (showTutorialIfNeeded()) return;

            // check limits
            if (prefs.getInt("ads", 6) != 6) {
                if (go_to_splash_once_sends != 0) {
                    // Example: with an interval of 5 and message_count at 4, (4 + 1) % 5 == 0, so
                    // the prompt is shown instead of sending. message_count only grows inside
                    // sendMessage, so the next tap hits the same check and prompts again.
                    if (((message_count + 1) % go_to_splash_once_sends) == 0) {
                        MessageDialogs.showSplashPrompt(ChatActivity.this, getString(R.string.return_splash), R.drawable.ring);
                        return;
                    }
                }
            }

            // Whitespace-only input is trimmed to empty and ignored. The input field is only
            // cleared once sendMessage runs.
            String messageText = messageInput.getText().toString().trim();
            if (!messageText.isEmpty()) {
                ChatMessage msg = new ChatMessage(messageText, true);
                sendMessage(msg);
            }
        });

        ads_fallback = remoteConfig.getBoolean("ads_fallback");

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // Add an interceptor to include the auth token in headers
        httpClient.addInterceptor(chain -> {
            Request original = chain.request();

            // Fetch the token from SharedPreferences
            String token = getSharedPreferences("my_prefs", MODE_PRIVATE).getString("Authorization", "");

            // Copies the original request and only sets the Authorization header. method() is
            // given the original method and body so both carry over.
            Request request = original.newBuilder()
                    .header("Authorization", "Bearer " + token)
                    .method(original.method(), original.body())
                    .build();

            return chain.proceed(request);
        });

        // log stuffs
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies, headers included.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        httpClient.addInterceptor(loggingInterceptor);

        // All three timeouts are two minutes, so a slow completion is waited on that long before
        // onFailure runs.
        OkHttpClient client = httpClient
                .connectTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        // One service instance serves both reply requests and summary requests.
        aiService = retrofit.create(RetrofitApiService.AiService.class);
        gson = new Gson();

        String json_messages_to_summarize = prefs.getString("messages_to_summarize", "[]");
        Type type_messages_to_summarize = new TypeToken<List<ChatMessage>>() {
        }.getType();
        // The "[]" default makes a first run parse to an empty list instead of null.
        messagesToSummarize = gson.fromJson(json_messages_to_summarize, type_messages_to_summarize);

        String json_messages_history = prefs.getString("messages_history", "[]");
        Type type_messages_history = new TypeToken<List<ChatMessage>>() {
        }.getType();
        // Stored history is the last twelve messages saved by the callback or by
        // deleteSelectedMessages. They are shown in stored order before the greeting.
        List<ChatMessage> messages = gson.fromJson(json_messages_history, type_messages_history);
        for (ChatMessage msg : messages) {
            adapter.addMessage(msg);
        }

        // The greeting goes into the adapter only, not into the pending list. It can still enter a
        // later saved history slice, because that slice is taken from the adapter.
        String greeting = buildGreeting();
        ChatMessage welcomeMessage = new ChatMessage(greeting, false);
        adapter.addMessage(welcomeMessage);
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);

        // This must be assigned before the gift branch below, because sendMessage logs through
        // mFirebaseAnalytics.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // check if gift came
        Intent intentGet = getIntent();
        // GiftActivity is expected to relaunch this screen with these extras. Both must be
        // present, and a drawable id of 0 counts as no gift.
        String giftName = intentGet.getStringExtra("gift_name");
        int giftDrawableId = intentGet.getIntExtra("gift_drawable_id", 0); // 0 as default

        // A received gift is logged, announced in a toast and sent as a user message that carries
        // the gift drawable.
        if (giftName != null && giftDrawableId != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("gift_name", giftName);
            mFirebaseAnalytics.logEvent("gift_received", bundle);
            Toast.makeText(this, getString(R.string.gift_received) + " " + giftName, Toast.LENGTH_LONG).show();
            ChatMessage msg = new ChatMessage(getString(R.string.gift_send) + " " + giftName + ". " + getString(R.string.gift_send_2), true);
            msg.setGiftDrawableId(giftDrawableId);
            sendMessage(msg);
        } else {
            // check if points
            long last_time_points = prefs.getLong("last_time_points", 0);
            long now = System.currentTimeMillis();


            long diffInMillis = now - last_time_points;
            // Integer division by 3,600,000 truncates to whole hours. On first launch
            // last_time_points defaults to 0, so the difference is huge and the bonus is granted
            // at once.
            long diffHours = diffInMillis / (60 * 60 * 1000);

            System.out.println("diffHours" + diffHours);

            if (diffHours >= 12) {
                MessageDialogs.show(this, getString(R.string.points_received), R.drawable.heart);
                prefsEditor.putLong("last_time_points", now);
                // With no stored points the default is 100, so the first grant stores 200. The
                // chip label below then shows the updated count.
                int currentPoints = prefs.getInt("points", 100);
                prefsEditor.putInt("points", currentPoints + 100);
                prefsEditor.commit();
            }
        }

        //restore last points
        chipPoints.setText(String.valueOf(prefs.getInt("points", 100)));
    }

    /**
     * In selection mode, back only clears the selection. Otherwise it leaves with the slide
     * animation.
     */
    @Override
    public void onBackPressed() {
        if (showCheckboxes) {
            clearSelection(); // exit selection mode
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    //Supporting method to show tutorial
    public boolean showTutorialIfNeeded() {
        // Returns true when it shows the tutorial dialog, so callers abort their action. That
        // happens only when the ads value is not 6 and need_tutorial is true, or missing, since it
        // defaults to true.
        if (getSharedPreferences("my_prefs", MODE_PRIVATE).getInt("ads", 6) != 6) {
            if (getSharedPreferences("my_prefs", MODE_PRIVATE).getBoolean("need_tutorial", true)) {
                Dialog dialog = new Dialog(ChatActivity.this);
                dialog.setContentView(R.layout.dialog_custom);
                TextView textView = dialog.findViewById(R.id.text);
                textView.setText(getResources().getString(R.string.tutorial_pass));
                ImageView imageView = dialog.findViewById(R.id.image);
                imageView.setImageResource(R.drawable.book);
                LinearLayout ll_close = dialog.findViewById(R.id.close);
                ll_close.setOnClickListener(v1 -> dialog.dismiss());
                Button btClose = dialog.findViewById(R.id.dialogButtonOK);
                btClose.setOnClickListener(v1 -> {
                    dialog.dismiss();
                    Intent intent = new Intent(ChatActivity.this, MainActivity.class);
                    startActivity(intent);
                });
                dialog.show();

                return true;
            }
        }

        return false;
    }

    /**
     * Builds one block per selected visible message, in list order. Each block is "Name: text"
     * followed by a blank line, for example "Luna: hi\n\nUser: hey\n\n", and the trailing
     * separator is trimmed before copying.
     */
    public void copySelectedMessages() {
        List<ChatMessage> pool = adapter.getVisibleMessages();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pool.size(); i++) {
            ChatMessage msg = pool.get(i);
            if (msg.isSelected()) {
                builder.append(msg.isUser() ? getUserName() : getBotName());
                builder.append(": ");
                builder.append(msg.getText());
                builder.append("\n\n");
            }
        }

        // Remove last two characters from StringBuilder if they are "\n\n"
        int length = builder.length();
        // The length check avoids a negative substring index when nothing was selected and the
        // builder is empty.
        if (length >= 2 && builder.substring(length - 2).equals("\n\n")) {
            builder.delete(length - 2, length);
        }

        copyToClipboard(builder.toString());
        clearSelection();
    }

    /**
     * Matches by text and by user/bot side rather than by object. Only the first match is removed
     * from each list, so of two identical messages only the earlier one goes. A null msg is
     * ignored.
     */
    public final void removeMessage(ChatMessage msg) {
        if (msg == null) return;

        // -------------------
        // 1. REMOVE FROM ADAPTER
        // -------------------
        List<ChatMessage> adapterList = adapter.getAllMessages();

        // The adapter list is searched separately because a message can be in the full list
        // without being in the pending list, and the other way round.
        for (int i = 0; i < adapterList.size(); i++) {
            ChatMessage m = adapterList.get(i);

            if (m != null
                    && m.getText() != null
                    && m.getText().equals(msg.getText())
                    && m.isUser() == msg.isUser()) {

                adapter.removeMessageAt(i);
                break; // stop searching once found
            }
        }

        // -------------------
        // 2. REMOVE FROM MESSAGE TO SUMMARY
        // -------------------
        for (int i = 0; i < messagesToSummarize.size(); i++) {
            ChatMessage m = messagesToSummarize.get(i);

            if (m != null
                    && m.getText() != null
                    && m.getText().equals(msg.getText())
                    && m.isUser() == msg.isUser()) {

                // Removing it here keeps a deleted message out of the next summary request and out
                // of the saved pending list.
                messagesToSummarize.remove(i);
                break; // stop searching once found
            }
        }
    }

    /**
     * Removes every selected visible message, then saves the pending list and the last twelve of
     * all messages, so the deletion survives a restart.
     */
    public void deleteSelectedMessages() {
        List<ChatMessage> pool = adapter.getVisibleMessages();

        int deletions = 0;
        for (int i = 0; i < pool.size(); i++) {
            ChatMessage msg = pool.get(i);
            if (msg.isSelected()) {
                System.out.println("Deleting " + i);
                // Each earlier removal shifts later visible positions down by one. Subtracting the
                // count already deleted gives the message's current position. Example: selected at
                // 2 and 5, so remove at 2, then at 5 - 1 = 4.
                adapter.removeVisibleAt(i - deletions);
                removeMessage(msg);

                deletions++;
            }
        }

        List<ChatMessage> realPool = adapter.getAllMessages();
        // Keeps at most the last twelve messages. Example: with 20 messages the slice is indexes 8
        // to 19; with 7 it is all of them.
        int fromIndex = Math.max(realPool.size() - 12, 0);    // starting index (inclusive)
        int toIndex = realPool.size();     // ending index (exclusive)

        List<ChatMessage> slice = realPool.subList(fromIndex, toIndex);

        // The same two keys are written by ChatCompletionCallback and read back in onCreate.
        prefsEditor.putString("messages_to_summarize", gson.toJson(messagesToSummarize));
        prefsEditor.putString("messages_history", gson.toJson(slice));
        prefsEditor.commit();

        // Recomputes showCheckboxes from what is still visible and refreshes the toolbar items.
        updateSelectionState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_chat_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem copyItem = menu.findItem(R.id.action_copy);
        MenuItem deleteItem = menu.findItem(R.id.action_delete);

        // Runs after invalidateOptionsMenu, so copy and delete show only while something is
        // selected.
        copyItem.setVisible(showCheckboxes);
        deleteItem.setVisible(showCheckboxes);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow behaves like back: it ends selection mode first, if active.
        if (id == android.R.id.home) {
            // Back button pressed
            if (showCheckboxes) {
                // Exit multi-selection mode
                clearSelection();
            } else {
                onBackPressed();
            }
            return true;

        } else if (id == R.id.action_copy) {
            copySelectedMessages();
            return true;

        } else if (id == R.id.action_delete) {
            deleteSelectedMessages();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * showCheckboxes becomes true if any visible message is selected, and false otherwise,
     * including for an empty list.
     */
    public void updateSelectionState() {
        showCheckboxes = false;
        for (ChatMessage entry : adapter.getVisibleMessages()) {
            if (entry.isSelected()) {
                showCheckboxes = true;

                break;
            }
        }

        // Asks the system to rebuild the menu, which calls onPrepareOptionsMenu again.
        invalidateOptionsMenu();
    }

    /**
     * Counts the message and logs its length to analytics. It then shows the user message and an
     * empty loading placeholder, clears the input, and only then fetches the summary and requests
     * the reply. The placeholder object is what ChatCompletionCallback fills in or removes later.
     */
    public final void sendMessage(ChatMessage userMessage) {
        message_count++;

        int count = userMessage.getText().length();
        // Send `count` to Firebase Analytics
        Bundle bundle = new Bundle();
        bundle.putInt("characters_count", count);
        mFirebaseAnalytics.logEvent("message_sent", bundle);

        adapter.addMessage(userMessage);
        ChatMessage loadingMessage = new ChatMessage("", false);

        loadingMessage.setLoading(true);
        adapter.addMessage(loadingMessage);
        messageInput.setText("");
        recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);

        // The reply request waits for the summary, so a needed summary is refreshed before the
        // prompt is built.
        fetchSummary(summary -> {
            requestBotReply(userMessage, loadingMessage, summary);
        });
    }

    /**
     * The prompt carries the system text plus recent messages. language and gender are extra
     * fields on the request body, and gender here defaults to "female" when unset.
     */
    private void requestBotReply(ChatMessage userMessage, ChatMessage assistantMessage, String summary) {
        JsonArray messages_array = buildChatMessages(userMessage.getText(), summary);
        JsonObject request = buildCompletionRequest(messages_array);

        String language = getLanguageCode();
        // This is the device's first locale language, for example "de", and not the app's string
        // resources.
        request.addProperty("language", language);

        String gender = prefs.getString("botgender","female");
        request.addProperty("gender", gender);

        aiService.getChatCompletions(request).enqueue(new ChatCompletionCallback(this, assistantMessage, userMessage));
    }

    /**
     * Shared by reply and summary requests. At most 120 tokens are requested, and the response is
     * not streamed.
     */
    public final JsonObject buildCompletionRequest(JsonArray messagesArray) {
        JsonObject jsonBody = new JsonObject();

        jsonBody.addProperty("new_model", true);
        jsonBody.addProperty("max_tokens", 120);
        // botcreativity is stored as an integer in tenths and divided by a float. Example: 7 gives
        // 0.7, and the default 10 gives 1.0.
        jsonBody.addProperty("temperature", prefs.getInt("botcreativity", 10) / 10f);
        jsonBody.addProperty("top_p", 0.5);
        jsonBody.addProperty("presence_penalty", 0.3);
        jsonBody.addProperty("frequency_penalty", 0.3);
        jsonBody.addProperty("stream", false);
        jsonBody.add("messages", messagesArray);

        return jsonBody;
    }

    /**
     * Returns the bot name with "Luna" for a missing or empty value. It labels copied text and
     * summary context.
     */
    public final String getBotName() {
        String botName = prefs.getString("botname", "");
        if (botName.equals("")) botName = "Luna";
        return botName;
    }

    public final String getLanguageCode() {
        LocaleList localeList = getResources().getConfiguration().getLocales();
        // An empty locale list falls back to "en".
        return localeList.isEmpty() ? "en" : localeList.get(0).getLanguage();
    }

    /**
     * A stored custom first message wins. Otherwise the user name, or the generic user string, is
     * combined with one of six questions picked at random.
     */
    public final String buildGreeting() {
        String greeting = prefs.getString("botmessage", "");

        if (!greeting.isEmpty()) {
            return greeting;
        }


        String user_name_ = prefs.getString("username", "");
        if (user_name_.equals("")) user_name_ = getString(R.string.user);

        // nextInt(6) gives 0 to 5, so the index is 1 to 6 and the resource looked up is
        // first_question_1 to first_question_6.
        int randomIndex = new Random().nextInt(6) + 1;
        String qResId = "first_question_" + randomIndex;
        int resId = getResources().getIdentifier(qResId, "string", getPackageName());
        String questionString = getResources().getString(resId);

        return getString(R.string.hello) + " " + user_name_ + ". " + questionString;
    }

    /**
     * Starts with the system prompt. Which history follows depends on how many pending messages
     * exist, and loading placeholders are skipped in both cases.
     */
    public final JsonArray buildChatMessages(String newUserMessage, String summary) {
        JsonArray messagesArray = new JsonArray();

        JsonObject jsonMessageSystem = new JsonObject();
        jsonMessageSystem.addProperty("role", "system");
        String systemMessage = buildSystemPrompt(summary);
        jsonMessageSystem.addProperty("content", systemMessage);
        messagesArray.add(jsonMessageSystem);

        // With more than four pending messages, all of them are sent. The new user text is
        // appended separately, because the pending list only receives it after a successful reply.
        if (messagesToSummarize.size() > 4) {
            System.out.println("messagesToSummarize.size() > 4");

            for (ChatMessage msg : messagesToSummarize) {
                if (msg.isLoading()) continue;

                JsonObject messageObj = new JsonObject();
                messageObj.addProperty("role", msg.isUser() ? "user" : "assistant");
                messageObj.addProperty("content", msg.getText());
                messagesArray.add(messageObj);
            }

            JsonObject jsonMessageUser = new JsonObject();
            jsonMessageUser.addProperty("role", "user");
            jsonMessageUser.addProperty("content", newUserMessage);
            messagesArray.add(jsonMessageUser);
        } else {
            System.out.println("messagesToSummarize.size() <=> 4");

            // Otherwise the last four adapter entries are used. These already include the new user
            // message and its placeholder. Example: [greeting, u1, b1, u2, loading] gives u1, b1,
            // u2.
            List<ChatMessage> pool = adapter.getAllMessages();
            int fromIndex = Math.max(pool.size() - 4, 0);
            int toIndex = pool.size();

            List<ChatMessage> slice = pool.subList(fromIndex, toIndex);
            for (ChatMessage msg : slice) {
                if (msg.isLoading()) continue;

                JsonObject messageObj = new JsonObject();
                messageObj.addProperty("role", msg.isUser() ? "user" : "assistant");
                messageObj.addProperty("content", msg.getText());
                messagesArray.add(messageObj);
            }
        }

        System.out.println(messagesArray);
        return messagesArray;
    }

    /**
     * Builds a single system message: the summary instruction followed by the stored summary and
     * the pending exchanges from buildSummaryContext.
     */
    public final JsonArray buildSummaryRequest() {
        JsonArray messagesArray = new JsonArray();

        JsonObject jsonMessage = new JsonObject();
        StringBuilder sb = new StringBuilder();

        // Add the summary request prompt
        sb.append(getString(R.string.make_summary));
        sb.append("\n\n");

        // Append previous or existing context
        sb.append(buildSummaryContext());

        jsonMessage.addProperty("content", sb.toString());
        jsonMessage.addProperty("role", "system");

        messagesArray.add(jsonMessage);

        return messagesArray;
    }

    /**
     * Any previous summary comes first, so the new summary can fold it in, followed by every
     * pending message as "Name: text. " with a blank line after each.
     */
    public final String buildSummaryContext() {
        StringBuilder sb = new StringBuilder();

        // Add currently stored context (summary)
        String summary = prefs.getString("summary", "");
        if (!summary.isEmpty()) {
            sb.append(getString(R.string.recent_conversation));
            sb.append(": ");
            sb.append(summary);
            sb.append("\n\n");
        }

        // Append recent unsynced messages
        for (int i = 0; i < messagesToSummarize.size(); i++) {
            sb.append(messagesToSummarize.get(i).isUser() ? getUserName() : getBotName());
            sb.append(": ");
            sb.append(messagesToSummarize.get(i).getText());
            sb.append(". ");
            sb.append("\n\n");
        }

        return sb.toString();
    }

    /**
     * Without the is_summary_needed flag, the stored summary is handed back at once and no request
     * is made.
     */
    public final void fetchSummary(SummaryCallback callback) {
        String currentSummary = prefs.getString("summary", "");

        // The flag is set by ChatCompletionCallback when the server reports max_tokens_reached.
        if (!prefs.getBoolean("is_summary_needed", false)) {
            callback.onSummaryReady(currentSummary);
            return;
        }

        JsonArray messages = buildSummaryRequest();
        JsonObject requestBody = buildCompletionRequest(messages);

        aiService.getChatCompletions(requestBody).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                try {
                    if (response.isSuccessful()) {
                        JsonObject json = response.body();
                        // Expects the completion shape choices[0].message.content. Any missing
                        // part throws and falls through to the old summary.
                        JsonObject jsonObj = Objects.requireNonNull(json)
                                .getAsJsonArray("choices")
                                .get(0).getAsJsonObject()
                                .getAsJsonObject("message");

                        String responseText = jsonObj.get("content").getAsString().trim();

                        // The pending exchanges are now covered by the new summary, so they are
                        // cleared and the flag reset. apply writes asynchronously.
                        messagesToSummarize.clear();
                        prefsEditor.putString("messages_to_summarize", gson.toJson(messagesToSummarize));
                        prefsEditor.putBoolean("is_summary_needed", false);
                        prefsEditor.putString("summary", responseText);
                        prefsEditor.apply();

                        callback.onSummaryReady(responseText);
                        return;
                    }
                } catch (Exception e) {
                    // fall through to send old summary
                }

                // An unsuccessful response or a parse error keeps the old summary, the pending
                // list and the flag, so the next send tries again.
                callback.onSummaryReady(currentSummary);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure still lets the reply go ahead with the old summary.
                callback.onSummaryReady(currentSummary);
            }
        });
    }

    /**
     * Upper-cases only the first character, for example "she" becomes "She". Null and empty input
     * are returned unchanged.
     */
    public static String capitalize(String input) {
        if (input == null || input.length() == 0) {
            return input;
        }
        return input.substring(0, 1).toUpperCase() + input.substring(1);
    }

    /**
     * Builds the identity sentence, for example "<you_are> Luna, 21 <years_old>, <female>." A
     * gender value other than "female" or "male", including a missing one, gives the non-binary
     * word.
     */
    public static String describeBotIdentity(Context context, SharedPreferences prefs) {
        String botName = prefs.getString("botname", "Luna");
        if (botName.equals("")) botName = "Luna";
        final int botAge = prefs.getInt("botage", 21);
        int ethnicity = prefs.getInt("appearance_ethnicity", 0);
        int country = prefs.getInt("appearance_country", 0);
        final String botGender = prefs.getString("botgender", "");
        String gender;
        switch (botGender) {
            case "female":
                gender = context.getString(R.string.female).toLowerCase();
                break;
            case "male":
                gender = context.getString(R.string.male).toLowerCase();
                break;
            default:
                gender = context.getString(R.string.non_binary).toLowerCase();
        }

        String botAppearance = "";
        // A value of 0 means no appearance was chosen, so the part is left out. Otherwise the
        // number selects the resource appearance_ethnicity_N.
        if (ethnicity > 0) {
            String appearance_ethnicity_ = "appearance_ethnicity_" + ethnicity;
            int resId_ethninicity = context.getResources().getIdentifier(appearance_ethnicity_, "string", context.getPackageName());
            botAppearance = context.getString(resId_ethninicity).toLowerCase() + " ";
        }

        String botFrom = "";
        // The country works the same way through appearance_country_N, and is joined with the
        // literal English word " from ".
        if (country > 0) {
            String appearance_contry_ = "appearance_country_" + country;
            int resId_country = context.getResources().getIdentifier(appearance_contry_, "string", context.getPackageName());
            botFrom = " from " + context.getString(resId_country).toLowerCase();
        }

        // botAppearance ends in a space and botFrom starts with one, so an omitted part leaves no
        // double space.
        String bot_identity =
                context.getString(R.string.you_are) + " " + botName + ", " +
                        String.valueOf(botAge) + " " + context.getString(R.string.years_old) + ", " +
                        botAppearance + gender + botFrom + ".";

        return bot_identity;
    }

    /**
     * A non-empty custom botsystem value replaces the whole generated persona text.
     */
    public static String describePersona(Context context, SharedPreferences prefs) {
        String customSystemPrompt = prefs.getString("botsystem", "");

        if (!customSystemPrompt.isEmpty()) {
            return customSystemPrompt;
        }

        final String botGender = prefs.getString("botgender", "");
        String userName = prefs.getString("username", "");
        if (userName.equals("")) userName = context.getString(R.string.user);
        String userGender = prefs.getString("gender", "");
        String interests = prefs.getString("interests_selected_labels", "");
        String personality = prefs.getString("personality_selected_labels", "");
        String special = prefs.getString("special_selected_labels", "");
        // The three stored label lists are concatenated as stored, with no separator added here.
        String interestedIn = interests + personality + special;

        // Remove the last two characters (", ") and replace with "."
        if (interestedIn.endsWith(", ")) {
            // Example: "music, " + "kind, " + "" gives "music, kind, ", which becomes "music,
            // kind.".
            interestedIn = interestedIn.substring(0, interestedIn.length() - 2) + ".";
        }

        // With no labels at all, the "nothing" string is used so the sentence still ends with
        // something.
        if (interestedIn.equals("")) {
            interestedIn = context.getResources().getString(R.string.nothing);
        }

        String gender;
        switch (botGender) {
            case "female":
                gender = context.getString(R.string.pronoun_she);
                break;
            case "male":
                gender = context.getString(R.string.pronoun_he);
                break;
            default:
                gender = context.getString(R.string.pronoun_they);
        }

        String userGenderForBot;
        switch (userGender) {
            case "female":
                userGenderForBot = context.getString(R.string.female).toLowerCase();
                break;
            case "male":
                userGenderForBot = context.getString(R.string.male).toLowerCase();
                break;
            default:
                userGenderForBot = context.getString(R.string.non_binary).toLowerCase();
        }

        // Joins the bot pronoun, the romance phrase with the user's name and gender, the behaviour
        // phrase and the interests into one paragraph.
        return capitalize(gender) + " " + context.getString(R.string.romantic) + " " + userName + ", " + userGenderForBot + "." + " " + context.getString(R.string.behaves_like) + " " + capitalize(gender) + " " + context.getString(R.string.interested_in) + " " + interestedIn;
    }

    /**
     * Order: identity, then persona, then the pronoun with the short-message instruction. A
     * non-empty summary is added on its own line after that.
     */
    public String buildSystemPrompt(String summary) {
        // Get the bot gender
        final String botGender = prefs.getString("botgender", "");
        String gender;
        switch (botGender) {
            case "female":
                gender = getString(R.string.pronoun_she);
                break;
            case "male":
                gender = getString(R.string.pronoun_he);
                break;
            default:
                gender = getString(R.string.pronoun_they);
        }

        // Start with bot identity and persona
        String botIdentity = describeBotIdentity(this, prefs);
        String botPersona = describePersona(this, prefs);

        StringBuilder sb = new StringBuilder();
        sb.append(botIdentity).append(" ").append(botPersona);

        String shortMessagesInstruction = getString(R.string.short_messages_new);
        sb.append(" ").append(capitalize(gender)).append(" ").append(shortMessagesInstruction).append(".");

        if (!summary.equals("")) {
            String summary_pref = getString(R.string.recent_conversation);
            sb.append("\n").append(summary_pref).append(": ").append(summary);
        }

        return sb.toString();
    }

    /**
     * Threshold for onResume; an absence longer than this restarts at the splash screen.
     */
    private static final long TWO_MINUTES_MILLIS = 2 * 60 * 1000; // 2 minutes in milliseconds

    /**
     * Set in onPause and cleared in onResume, so the time check only runs when returning from a
     * pause of this instance.
     */
    public boolean isRestoredFromBackground = false;


    @Override
    public void onResume() {
        super.onResume();
        // A finishing or destroyed activity skips the restart check.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Example: paused at 10:00:00 and resumed at 10:02:01, which is more than 120,000 ms, so
        // the splash opens in a cleared task. This only happens when restart_app is on.
        if (restart_app && isRestoredFromBackground) {
            long timePassed = System.currentTimeMillis() - pauseStartTime;
            if (timePassed > TWO_MINUTES_MILLIS) {
                Intent intentMain = new Intent(this, SplashNewActivity.class);
                intentMain.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                );
                startActivity(intentMain);
            }
        }
        // Reset on every resume, so the next check needs a fresh onPause.
        isRestoredFromBackground = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Skipped when the activity is finishing, so leaving the screen does not record a pause.
        pauseStartTime = System.currentTimeMillis();
        isRestoredFromBackground = true;
    }

    /**
     * Uses the literal "User" as the fallback, whereas describePersona falls back to the
     * translated user string.
     */
    public final String getUserName() {
        String userName = prefs.getString("username", "");

        if (userName.equals("")) userName = "User";

        return userName;
    }

    /**
     * Replaces the primary clip with plain text labelled "Copied Text".
     */
    public final void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Unselects each selected visible message and redraws only those rows. updateSelectionState
     * then turns selection mode off.
     */
    public void clearSelection() {
        List<ChatMessage> pool = adapter.getVisibleMessages();
        for (int i = 0; i < pool.size(); i++) {
            ChatMessage entry = pool.get(i);

            if (entry.isSelected()) {
                entry.setSelected(false);

                // The position i is the message's index in the visible list, which is what the
                // adapter's positions refer to.
                adapter.notifyItemChanged(i);
            }
        }

        updateSelectionState();
    }

}
