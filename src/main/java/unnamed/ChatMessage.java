package unnamed;

/**
 * One chat entry. Saved with Gson in "messages_history" and "messages_to_summarize".
 */
public class ChatMessage {
    private String text;
    private boolean user;
    // The bot's placeholder while its reply is on the way
    private boolean loading;
    private String audioUrl;
    // A message that shows the bot's own picture (see AvatarLoader)
    private boolean photo;
    private int giftDrawableId;
    private int avatarId;
    private boolean selected;
    private boolean hidden;

    public ChatMessage(String text, boolean user) {
        this.text = text;
        this.user = user;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isUser() {
        return user;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public boolean hasCustomImage() {
        return photo;
    }

    public void setPhoto(boolean photo) {
        this.photo = photo;
    }

    public void setGiftDrawableId(int giftDrawableId) {
        this.giftDrawableId = giftDrawableId;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHidden() {
        return hidden;
    }
}
