/*
 * Combines a character's line (text, sender name, avatar id, bubble colour) with two answers, each
 * tied to its own branch of items. All fields are final and set once by the constructor, and
 * nothing in this class changes them afterwards.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A character's line followed by two answers; each answer plays its own branch of items.
 */
public class ChoiceMessage extends StoryItem {
    private final String message;
    private final String senderName;
    /**
     * Stored as given; nothing here checks it against a table of known avatar ids.
     */
    private final int avatarId;
    private final BubbleStyle color;
    private final String answer0Text;
    /**
     * Returned by reference, like answer1Branch, so any change to the list made through a getter
     * also shows in this message.
     */
    private final ArrayList<StoryItem> answer0Branch;
    private final String answer1Text;
    private final ArrayList<StoryItem> answer1Branch;

    /**
     * Arguments go in display order: the line and its sender first, then each answer text followed
     * by the branch it plays.
     */
    public ChoiceMessage(String message, String senderName, int avatarId, BubbleStyle color,
                         String answer0Text, ArrayList<StoryItem> answer0Branch,
                         String answer1Text, ArrayList<StoryItem> answer1Branch) {
        this.message = message;
        this.senderName = senderName;
        this.avatarId = avatarId;
        this.color = color;
        this.answer0Text = answer0Text;
        this.answer0Branch = answer0Branch;
        this.answer1Text = answer1Text;
        this.answer1Branch = answer1Branch;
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

    public String getAnswer0Text() {
        return answer0Text;
    }

    public ArrayList<StoryItem> getAnswer0Branch() {
        return answer0Branch;
    }

    public String getAnswer1Text() {
        return answer1Text;
    }

    public ArrayList<StoryItem> getAnswer1Branch() {
        return answer1Branch;
    }
}
