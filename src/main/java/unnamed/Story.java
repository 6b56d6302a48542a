package unnamed;

/**
 * One story of the stories list; its id is the "story" that StoryActivity plays.
 */
public class Story {

    private final int id;
    private final String title;
    private final String description;
    private final int drawable;

    public Story(int id, String title, String description, int drawable) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.drawable = drawable;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getDrawable() {
        return drawable;
    }
}
