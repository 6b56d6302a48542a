/*
 * Handles the reply to one chat request sent by ChatActivity.requestBotReply. It parses the
 * completion, fills the placeholder and saves the exchange, or removes the placeholder and shows
 * an error dialog. It works on the activity's public fields, so it must run while that activity's
 * adapter and lists are still the ones the message was added to.
 */
package com.welvalix.my.ai.girlfriend.free;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import unnamed.ChatMessage;
import com.google.gson.JsonObject;
import unnamed.MessageDialogs;
import retrofit2.Response;

/**
 * Fills the loading placeholder created by sendMessage in place. A successful reply also saves the
 * pending exchange and the last 12 messages; a failed one takes the placeholder out again.
 */
public class ChatCompletionCallback implements Callback<JsonObject> {

    /**
     * The activity gives access to the shared editor, adapter, pending list and gson; botMessage
     * is the loading placeholder itself.
     */
    private final ChatActivity activity;
    private final ChatMessage botMessage;
    private final ChatMessage userMessage;

    public ChatCompletionCallback(ChatActivity activity, ChatMessage botMessage, ChatMessage userMessage) {
        this.activity = activity;
        this.botMessage = botMessage;
        this.userMessage = userMessage;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        try {
            if (response.isSuccessful()) {
                JsonObject json = response.body();

                // for summarisation
                boolean isMaxTokensReached = Objects.requireNonNull(json).get("max_tokens_reached").getAsBoolean();
                // A body without max_tokens_reached throws here and is handled like a server
                // error. When true, the next send first refreshes the summary.
                if (isMaxTokensReached) {
                    activity.prefsEditor.putBoolean("is_summary_needed", true);
                    activity.prefsEditor.apply();
                }

                // Expects choices[0].message.content, as in fetchSummary.
                JsonObject jsonObj = json
                        .getAsJsonArray("choices")
                        .get(0).getAsJsonObject()
                        .getAsJsonObject("message");

                String responseText = jsonObj.get("content").getAsString().trim();

                // Update the assistant message in place
                botMessage.setLoading(false);
                botMessage.setText(responseText);

                // Optional: add audio URL if available
                if (json.has("mp3_url")) {
                    String mp3Url = json.get("mp3_url").getAsString();
                    botMessage.setAudioUrl(mp3Url);
                }

                // Notify adapter to update the assistant message
                activity.adapter.notifyItemChanged(activity.adapter.getItemCount() - 1);
                // Redraws and scrolls to the last position, where sendMessage put the placeholder.
                activity.recyclerView.smoothScrollToPosition(activity.adapter.getItemCount() - 1);

                // Manage message history for summarization
                List<ChatMessage> realPool = activity.adapter.getAllMessages();
                // The twelve-message slice is serialized right away, and it already holds the
                // filled botMessage.
                int fromIndex = Math.max(realPool.size() - 12, 0);
                int toIndex = realPool.size();
                List<ChatMessage> slice = realPool.subList(fromIndex, toIndex);

                // Only successful exchanges enter the pending list, so failed ones are never
                // summarized.
                activity.messagesToSummarize.add(userMessage);
                activity.messagesToSummarize.add(botMessage);

                // Save messages to SharedPreferences
                activity.prefsEditor.putString("messages_to_summarize", activity.gson.toJson(activity.messagesToSummarize));
                activity.prefsEditor.putString("messages_history", activity.gson.toJson(slice));
                activity.prefsEditor.apply();
            } else {
                // An HTTP error status removes the placeholder and shows the server error dialog.
                removePlaceholder();
                MessageDialogs.show(activity, activity.getString(R.string.server_error), R.drawable.message);
            }
        } catch (Exception e) {
            // If parsing failed after the placeholder was filled, removePlaceholder leaves the
            // message in place but the error still shows. Errors while cleaning up are only
            // printed.
            try {
                removePlaceholder();
                MessageDialogs.show(activity, activity.getString(R.string.server_error), R.drawable.message);
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
            }
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        // A network failure or timeout is handled the same way as an error status.
        try {
            removePlaceholder();
            MessageDialogs.show(activity, activity.getString(R.string.server_error), R.drawable.message);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    // A placeholder still loading never got its reply, so it leaves the chat.
    private void removePlaceholder() {
        if (!botMessage.isLoading()) return;
        // Removed from the full list and from the visible list, so both stay in step.
        activity.adapter.allMessages.remove(botMessage);
        activity.adapter.removeVisibleAt(activity.adapter.visibleMessages.indexOf(botMessage));
    }
}
