package unnamed;

/**
 * Background and text colour of the message bubble in StoryActivity.
 */
public enum BubbleStyle {
    WHITE,
    RED,
    PURPLE,
    GREEN
}
