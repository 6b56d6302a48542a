package unnamed;

/**
 * The quiz result text, appended after the last answered question.
 */
public class ResultItem extends StoryItem {
    private final String text;

    public ResultItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
