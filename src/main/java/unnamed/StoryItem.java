package unnamed;

/**
 * One step of a story or quiz in StoryActivity; the activity tells the kinds apart by their class.
 */
public abstract class StoryItem {
}
