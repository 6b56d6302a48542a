/*
 * Backs a RecyclerView chat list with two lists: allMessages records every added message, and
 * visibleMessages holds only the non-hidden ones and is the only list the view reads.
 * getItemViewType sorts each visible message into a user row (1), a text bot row (2) or an audio
 * bot row (3). onCreateViewHolder inflates the layout and holder for that number, and
 * onBindViewHolder casts back by the same number. Each holder keeps the adapter and a context used
 * as ChatActivity, so a long click can flip a message's selection, redraw its row and tell the
 * activity to refresh. Audio rows also own a MediaPlayer and a main-thread Handler that drives the
 * seek bar.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welvalix.my.ai.girlfriend.free.ChatActivity;
import com.welvalix.my.ai.girlfriend.free.R;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {
    /**
     * Rows shown on screen, in insertion order; every position given to or sent from the
     * RecyclerView callbacks and notify calls indexes this list.
     */
    public final List<ChatMessage> visibleMessages = new ArrayList<>();
    /**
     * Every message ever added, hidden ones included; no view callback reads it, so changing it
     * alone changes nothing on screen.
     */
    public final List<ChatMessage> allMessages = new ArrayList<>();

    /**
     * Removes one shown row and animates its removal; an out-of-range position is printed and
     * ignored instead of throwing. allMessages still holds the message, and its index there can
     * differ when hidden messages come before it, so removing it from both lists needs a separate
     * removeMessageAt call with that other index.
     */
    public void removeVisibleAt(int position) {
        if (visibleMessages == null || position < 0 || position >= visibleMessages.size()) {
            System.out.println("Invalid position: " + position);
            return;
        }
        visibleMessages.remove(position);

        notifyItemRemoved(position);
    }


    // Method to remove a message at a specific position
    public void removeMessageAt(int position) {
        // No bounds check, so an index outside allMessages throws IndexOutOfBoundsException;
        // nothing is notified because the view only reads visibleMessages.
        allMessages.remove(position);
    }

    // Method to get all messages
    public List<ChatMessage> getAllMessages() {
        // Returns a new list, so callers can reorder or trim it without touching the adapter; the
        // ChatMessage objects inside are the same instances.
        return new ArrayList<>(allMessages);
    }

    // Method to get the visible messages
    public List<ChatMessage> getVisibleMessages() {
        // Also a new list; changing a message's fields through it still changes what the next bind
        // of that row shows.
        return new ArrayList<>(visibleMessages);
    }

    @Override
    public int getItemCount() {
        // Hidden messages are not counted, so valid positions run from 0 to visibleMessages.size()
        // - 1.
        return visibleMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The user check comes first, so a user message with an audio URL is still type 1. These
        // numbers must match the ones in onBindViewHolder() and onCreateViewHolder().
        ChatMessage message = visibleMessages.get(position);
        if (message.isUser()) {
            return 1; // User message
        } else if (message.getAudioUrl() == null) { // Text-based bot message
            return 2;
        } else { // Audio-based message
            return 3;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatMessage message = visibleMessages.get(position);

        // The cast depends on the holder type matching the number returned by getItemViewType()
        // for this position.
        if (holder.getItemViewType() == 1) {
            ((UserMessageHolder) holder).bind(message);
        } else if (holder.getItemViewType() == 2) {
            ((BotMessageHolder) holder).bind(message);
        } else {
            ((AudioMessageHolder) holder).bind(message);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any viewType other than 1 or 2 falls to the audio layout, so a new row type needs its
        // own branch here and in onBindViewHolder. Inflating against the parent with attachToRoot
        // false gives the row the parent's layout params while RecyclerView does the attaching
        // itself.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_user, parent, false);
            return new UserMessageHolder(view, parent.getContext(), this);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_bot, parent, false);
            return new BotMessageHolder(view, parent.getContext(), this);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.message_bot_audio, parent, false);
            return new AudioMessageHolder(view, parent.getContext(), this);
        }
    }

    /**
     * Only the visible list is notified, at its new last index: with 3 visible rows the new one is
     * inserted at position 3. A hidden message is stored but leaves the screen unchanged.
     */
    public void addMessage(ChatMessage message) {
        allMessages.add(message); // Always add the message to the list of all messages
        if (!message.isHidden()) { // Only add to visibleMessages if not hidden
            visibleMessages.add(message);
            notifyItemInserted(visibleMessages.size() - 1);
        }
    }

    /**
     * Both lists are emptied together and the whole view is refreshed in one call, so no earlier
     * position stays valid.
     */
    public void clearMessages() {
        allMessages.clear();  // Clear all messages
        visibleMessages.clear(); // Clear visible messages
        notifyDataSetChanged();
    }

    /**
     * Row for the user's own messages: text, an optional avatar thumbnail, and an overlay frame
     * that shows the same avatar larger until its close button is tapped. The context must be a
     * ChatActivity, because the long-click handler casts it.
     */
    public static class UserMessageHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public ImageView image;
        public FrameLayout frame;
        public ImageButton closeButton;
        public ImageView fullScreenImage;
        public Context context;
        public View root;
        public MessageAdapter adapter;
        /**
         * Child views are looked up once here, so bind only sets content and listeners on these
         * stored references.
         */
        public UserMessageHolder(View itemView, Context context, MessageAdapter adapter) {
            super(itemView);
            messageText = itemView.findViewById(R.id.message_text);
            image = itemView.findViewById(R.id.imageView);
            frame = itemView.findViewById(R.id.frameLayout);
            closeButton = itemView.findViewById(R.id.closeButton);
            fullScreenImage = itemView.findViewById(R.id.fullScreenImageView);
            this.context = context;
            this.root = itemView;
            this.adapter = adapter;
        }

        /**
         * Loads the avatar into the overlay image the same way bind loads the thumbnail, then
         * reveals the overlay; the View parameter lets it fit the click lambda in bind. The same
         * code exists in BotMessageHolder, so a change to avatar loading belongs in both.
         */
        private void showFullScreen(ChatMessage message, SharedPreferences myPrefs, View view) {
            if(message.hasCustomImage()){
                AvatarLoader.load(context, myPrefs, fullScreenImage, false);
            }else {
                // The remote image address is built only from the avatar id, so each id always
                // maps to the same file.
                String imageUrl = "https://cdn.example/avatars/" + message.getAvatarId() + ".webp";
                Glide.with(context)
                        .load(imageUrl)
                        .into(fullScreenImage);
            }
            frame.setVisibility(View.VISIBLE);
        }

        /**
         * Takes a View so it can be passed as a method reference to setOnClickListener.
         */
        private void hideFullScreen(View view) {
            frame.setVisibility(View.GONE);
        }

        /**
         * Resets every piece of row state, including text, background, listeners and image
         * visibility, because a recycled holder still carries what it showed for its previous
         * message.
         */
        public void bind(ChatMessage message) {
            messageText.setText(message.getText());
            // Set background color based on selection
            if (message.isSelected()) {
                root.setBackgroundColor(Color.parseColor("#5500CCFF")); // Highlighted color for selected items
            } else {
                root.setBackgroundColor(0); // Transparent background when not selected
            }

            // Long click listener to toggle selection
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The flag lives on the message itself, so the choice survives recycling: the
                    // next bind reads isSelected again to pick the background.
                    message.setSelected(!message.isSelected()); // Toggle selection state
                    // The position is read at click time, not captured at bind, so the correct row
                    // is redrawn even after earlier rows were inserted or removed.
                    adapter.notifyItemChanged(getAdapterPosition());
                    ((ChatActivity) context).updateSelectionState();
                    return true; // Consume the long click
                }
            });


            // The thumbnail shows when the message has a nonzero avatar id or a custom image, and
            // the custom image wins when both are set. Example: avatar id 0 with no custom image
            // takes the else branch and hides the image view.
            if (message.getAvatarId() != 0 || message.hasCustomImage()) {
                try {
                    // The same preferences object is captured by the click lambda below, so the
                    // overlay gets the same AvatarLoader input as the thumbnail.
                    SharedPreferences myPrefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
                    if(message.hasCustomImage()){
                        AvatarLoader.load(context, myPrefs, image, false);
                    }else{
                        String imageUrl = "https://cdn.example/avatars/" + message.getAvatarId() + ".webp";
                        Glide.with(context)
                                .load(imageUrl)
                                .into(image);
                    }

                    image.setVisibility(View.VISIBLE);

                    // Set click listener to show the full-screen image
                    image.setOnClickListener(view -> showFullScreen(message, myPrefs, view));

                    // Both listeners are replaced on every bind, so the lambdas always refer to
                    // the message bound now and not to an earlier one.
                    closeButton.setOnClickListener(this::hideFullScreen);
                } catch (Exception e) {
                    e.printStackTrace(); // Log the error for debugging
                    image.setVisibility(View.GONE); // Default to hidden if an error occurs
                }
            } else {
                image.setVisibility(View.GONE); // Default to hidden if conditions are not met
            }
        }
    }



    /**
     * Row for text replies from the bot. It has the same selection, avatar and overlay behaviour
     * as UserMessageHolder and adds a progress indicator that stands in for the text while a reply
     * is loading.
     */
    public static class BotMessageHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public ImageView image;
        public FrameLayout frame;
        public ImageButton closeButton;
        public ImageView fullScreenImage;
        public ProgressBar typingIndicator;
        public Context context;
        public View root;
        public MessageAdapter adapter;
        public BotMessageHolder(View itemView, Context context, MessageAdapter adapter) {
            super(itemView);
            this.context = context;
            messageText = itemView.findViewById(R.id.message_text);
            typingIndicator = itemView.findViewById(R.id.typing_indicator);
            image = itemView.findViewById(R.id.imageView);
            frame = itemView.findViewById(R.id.frameLayout);
            closeButton = itemView.findViewById(R.id.closeButton);
            fullScreenImage = itemView.findViewById(R.id.fullScreenImageView);
            this.root = itemView;
            this.adapter = adapter;
        }

        private void showFullScreen(ChatMessage message, SharedPreferences myPrefs, View view) {
            if(message.hasCustomImage()){
                AvatarLoader.load(context, myPrefs, fullScreenImage, false);
            }else {
                String imageUrl = "https://cdn.example/avatars/" + message.getAvatarId() + ".webp";
                Glide.with(context)
                        .load(imageUrl)
                        .into(fullScreenImage);
            }
            frame.setVisibility(View.VISIBLE);
        }

        private void hideFullScreen(View view) {
            frame.setVisibility(View.GONE);
        }

        /**
         * Unlike the user row, the text is set only when the message is not loading, so it is
         * written after the loading check below.
         */
        public void bind(ChatMessage message) {

            if (message.isSelected()) {
                root.setBackgroundColor(Color.parseColor("#5500CCFF")); // Highlighted color for selected items
            } else {
                root.setBackgroundColor(0); // Transparent background when not selected
            }

            // Long click listener to toggle selection
            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    message.setSelected(!message.isSelected()); // Toggle selection state
                    adapter.notifyItemChanged(getAdapterPosition());
                    ((ChatActivity) context).updateSelectionState();
                    return true; // Consume the long click
                }
            });

            // Both visibilities are set in each branch because a recycled row that last showed a
            // loading message would otherwise keep its indicator. While loading, the hidden text
            // view can still hold an earlier message's text until a bind with isLoading false.
            if (message.isLoading()) {
                typingIndicator.setVisibility(View.VISIBLE);
                messageText.setVisibility(View.GONE);
            } else {
                typingIndicator.setVisibility(View.GONE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(message.getText());
            }

            // Same avatar rule as the user row: a nonzero id or a custom image shows the
            // thumbnail, and the custom image is checked first.
            if (message.getAvatarId() != 0 || message.hasCustomImage()) {
                try {
                    SharedPreferences myPrefs = context.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
                    if(message.hasCustomImage()){
                        AvatarLoader.load(context, myPrefs, image, false);
                    }else{
                        String imageUrl = "https://cdn.example/avatars/" + message.getAvatarId() + ".webp";
                        Glide.with(context)
                                .load(imageUrl)
                                .into(image);
                    }
                    image.setVisibility(View.VISIBLE);

                    // Set click listener to show the full-screen image
                    image.setOnClickListener(view -> showFullScreen(message, myPrefs, view));

                    closeButton.setOnClickListener(this::hideFullScreen);
                } catch (Exception e) {
                    e.printStackTrace(); // Log the error for debugging
                    image.setVisibility(View.GONE); // Default to hidden if an error occurs
                }
            } else {
                image.setVisibility(View.GONE); // Default to hidden if conditions are not met
            }
        }
    }


    /**
     * Row for bot replies that carry an audio URL: a play/pause button, a seek bar that follows
     * playback, and a button that shows or hides the transcript text. Each holder owns one
     * MediaPlayer and one main-thread Handler at a time, and bind replaces both.
     */
    public static class AudioMessageHolder extends RecyclerView.ViewHolder {
        public ImageButton playButton;
        public SeekBar seekBar;
        public Context context;
        public TextView toggleTextButton;
        public TextView messageText;
        /**
         * Null until the first bind; after that it is the player for the most recently bound
         * message.
         */
        public MediaPlayer player;
        /**
         * Runs progressUpdater on the main thread; bind creates it just before the player, so it
         * is non-null whenever player is.
         */
        public Handler handler;
        public View root;
        public MessageAdapter adapter;

        /**
         * Only view lookups happen here; the player and handler are created in bind because they
         * depend on the message's audio URL.
         */
        public AudioMessageHolder(View itemView, Context context, MessageAdapter adapter) {
            super(itemView);
            this.context = context;
            this.root = itemView;
            this.adapter = adapter;
            playButton = itemView.findViewById(R.id.play_audio_btn);
            seekBar = itemView.findViewById(R.id.audio_seek_bar);
            toggleTextButton = itemView.findViewById(R.id.toggle_text_btn);
            messageText = itemView.findViewById(R.id.message_text);
        }

        public void bind(ChatMessage message) {
            if (message.isSelected()) {
                root.setBackgroundColor(Color.parseColor("#5500CCFF")); // Highlighted color for selected items
            } else {
                root.setBackgroundColor(0); // Transparent background when not selected
            }

            root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    message.setSelected(!message.isSelected()); // Toggle selection state
                    adapter.notifyItemChanged(getAdapterPosition());
                    ((ChatActivity) context).updateSelectionState();
                    return true; // Consume the long click
                }
            });

            // A recycled holder first stops and releases the player of the message it showed before.
            if (player != null) {
                // Pending seek-bar updates are dropped first so progressUpdater does not touch the
                // old player after it is released.
                handler.removeCallbacksAndMessages(null);
                player.release();
            }
            // The play button's listener reads these fields at click time, so after a rebind it
            // acts on this new pair and not the released player.
            handler = new Handler(Looper.getMainLooper());
            player = new MediaPlayer();

            try {
                // The URL is non-null here, because getItemViewType sends only bot messages with
                // an audio URL to this holder.
                player.setDataSource(message.getAudioUrl());
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        // The callback can arrive after the activity has begun finishing, and this
                        // check keeps it away from the views then. The seek bar's maximum is the
                        // duration in milliseconds, the same unit getCurrentPosition gives
                        // progressUpdater.
                        if (context != null && !((ChatActivity) context).isFinishing() && !((ChatActivity) context).isDestroyed()) {
                            if (mediaPlayer != null) {
                                seekBar.setMax(mediaPlayer.getDuration());
                                playButton.setEnabled(true);
                            }
                        }
                    }
                });
                // prepareAsync keeps bind from blocking while the audio loads. Play waits for it,
                // as start() before onPrepared puts the player in its error state.
                playButton.setEnabled(false);
                player.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Must run after the new player exists, since the completion listener is attached to
            // that player instance.
            setupListeners();
            messageText.setText(message.getText());
        }

        /**
         * Attaches the play/pause, transcript toggle and completion handlers. It needs the player
         * from bind, because it registers the completion listener on it.
         */
        public final void setupListeners() {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button's drawable shows the action the next tap will take: pause while
                    // playing, play while paused.
                    if (player.isPlaying()) {
                        player.pause();
                        playButton.setBackground(context.getDrawable(R.drawable.play));
                    } else {
                        player.start();
                        playButton.setBackground(context.getDrawable(R.drawable.pause));
                        // The loop this starts stops by itself once the player is no longer
                        // playing, so a pause ends it without an explicit removal.
                        handler.post(progressUpdater); // Start updating SeekBar
                    }
                }
            });

            toggleTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The label names what the next tap will do. Bind does not reset the
                    // visibility, so a recycled row keeps whatever state its previous message
                    // left.
                    if (messageText.getVisibility() == View.VISIBLE) {
                        messageText.setVisibility(View.GONE);
                        toggleTextButton.setText(context.getString(R.string.showastext));
                    } else {
                        messageText.setVisibility(View.VISIBLE);
                        toggleTextButton.setText(context.getString(R.string.hideastext));
                    }
                }
            });

            // The bar returns to 0 and pending updates are dropped; MediaPlayer restarts from the
            // beginning when start() is called after completion.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    playButton.setBackground(context.getDrawable(R.drawable.play));
                    seekBar.setProgress(0);
                    handler.removeCallbacksAndMessages(null); // Stop seekbar updates
                }
            });
        }

        /**
         * Self-reposting progress loop: each run copies the current position to the seek bar and
         * schedules itself 1000 ms later, but only while the player is playing and the activity is
         * alive. Example: a 5000 ms clip started from 0 gets updates near 0, 1000, 2000, 3000 and
         * 4000 ms, and then completion resets the bar.
         */
        public Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (context != null && !((ChatActivity) context).isFinishing() && !((ChatActivity) context).isDestroyed()) {
                    if (player != null && player.isPlaying()) {
                        seekBar.setProgress(player.getCurrentPosition());
                        handler.postDelayed(this, 1000); // Update every second
                    }
                }
            }
        };
    }

}
