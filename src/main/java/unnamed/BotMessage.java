package unnamed;

/**
 * A line said by a character, with the sender's name, avatar id (-10 is the user's own generated
 * picture) and bubble colour.
 */
public class BotMessage extends StoryItem {
    private final String message;
    private final String senderName;
    private final int avatarId;
    private final BubbleStyle color;

    public BotMessage(String message, String senderName, int avatarId, BubbleStyle color) {
        this.message = message;
        this.senderName = senderName;
        this.avatarId = avatarId;
        this.color = color;
    }

    public String getMessage() {
        return message;
    }

    public String getSenderName() {
        return senderName;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public BubbleStyle getColor() {
        return color;
    }
}
