package unnamed;

/**
 * A story picture, given by its path under the stories image folder.
 */
public class ImageItem extends StoryItem {
    private final String path;

    public ImageItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
