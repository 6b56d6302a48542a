package unnamed;

/**
 * A line of narration, shown without a speaker.
 */
public class TextItem extends StoryItem {
    private final String text;

    public TextItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
