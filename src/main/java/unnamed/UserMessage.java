package unnamed;

/**
 * A line said by the user; StoryActivity adds the user's name and picture.
 */
public class UserMessage extends StoryItem {
    private final String text;

    public UserMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
