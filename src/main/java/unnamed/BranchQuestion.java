/*
 * Holds a narrated question and two answers in final fields that only the constructor sets. Each
 * answer's branch list is stored and returned by reference, so the code that builds the lists and
 * the code that plays them share the same list objects.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A narrated question with two answers; each answer plays its own branch of items.
 */
public class BranchQuestion extends StoryItem {
    private final String text;
    private final String answer0Text;
    private final ArrayList<StoryItem> answer0Branch;
    private final String answer1Text;
    private final ArrayList<StoryItem> answer1Branch;

    /**
     * Answer 0 pairs answer0Text with answer0Branch and answer 1 pairs answer1Text with
     * answer1Branch. No argument is checked, so a null text or branch is kept as given.
     */
    public BranchQuestion(String text, String answer0Text, ArrayList<StoryItem> answer0Branch,
                          String answer1Text, ArrayList<StoryItem> answer1Branch) {
        this.text = text;
        this.answer0Text = answer0Text;
        this.answer0Branch = answer0Branch;
        this.answer1Text = answer1Text;
        this.answer1Branch = answer1Branch;
    }

    public String getText() {
        return text;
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
