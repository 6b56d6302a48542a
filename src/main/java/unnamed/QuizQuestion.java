/*
 * Holds one quiz question with two answer texts, each paired with a category index. Fields are
 * final and set only by the constructor, and nothing here checks that an index lies within 0 to 3.
 */
package unnamed;

/**
 * A quiz question with two answers; each answer names the result category (0 to 3) it scores.
 */
public class QuizQuestion extends StoryItem {
    private final String question;
    private final String answer0Text;
    /**
     * The category scored when the first answer is picked; answer1Index does the same for the
     * second. Both answers may name the same category.
     */
    private final int answer0Index;
    private final String answer1Text;
    private final int answer1Index;

    public QuizQuestion(String question, String answer0Text, int answer0Index,
                        String answer1Text, int answer1Index) {
        this.question = question;
        this.answer0Text = answer0Text;
        this.answer0Index = answer0Index;
        this.answer1Text = answer1Text;
        this.answer1Index = answer1Index;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer0Text() {
        return answer0Text;
    }

    public int getAnswer0Index() {
        return answer0Index;
    }

    public String getAnswer1Text() {
        return answer1Text;
    }

    public int getAnswer1Index() {
        return answer1Index;
    }
}
