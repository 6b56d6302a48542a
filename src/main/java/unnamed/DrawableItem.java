package unnamed;

/**
 * A backdrop taken from a drawable resource of the app.
 */
public class DrawableItem extends StoryItem {
    private final int resId;

    public DrawableItem(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }
}
