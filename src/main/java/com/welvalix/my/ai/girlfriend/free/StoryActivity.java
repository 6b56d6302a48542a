/*
 * Plays an interactive story or a fourteen-question quiz one item at a time. Between items a
 * message panel fades out and back in, and full-screen pictures pan across the screen. onCreate
 * builds the item list from string resources according to the "story" extra, wires the continue
 * button and the two answer buttons, and calls advance(). advance() is the single step function:
 * it picks the next item from the current branch or the top-level list, starts a picture load for
 * images, and queues a fade whose end action fills the views for any other item. The answer
 * buttons record a quiz vote or select a branch, then call advance() too, while the changing flag
 * keeps taps from overlapping a transition. When the list runs out, the activity opens the next
 * screen, finishes and asks for an interstitial ad, whose loaded instance, fallback choice and
 * analytics handle live in static fields shared by every instance.
 */
package com.welvalix.my.ai.girlfriend.free;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import unnamed.AdCounter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import unnamed.AvatarLoader;
import androidx.appcompat.app.AppCompatActivity;
import unnamed.BotMessage;
import unnamed.BranchQuestion;
import unnamed.BubbleStyle;
import unnamed.ChoiceMessage;
import unnamed.DrawableItem;
import com.bumptech.glide.request.target.CustomTarget;
import com.google.android.gms.ads.FullScreenContentCallback;
import unnamed.ImageItem;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.LoadAdError;
import unnamed.QuizQuestion;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import unnamed.ResultItem;
import unnamed.StoryItem;
import unnamed.TextItem;
import com.bumptech.glide.request.transition.Transition;
import unnamed.UserMessage;

/**
 * The step state below (items, itemIndex, branch, branchIndex, currentItem, changing) is read and
 * written by the button listeners, the fade's end action, the image-load callbacks and the pan
 * animation's end listener, each of which funnels into advance().
 */
public class StoryActivity extends AppCompatActivity {

    /**
     * Full-screen picture behind the panel. Story images are set as its drawable and moved through
     * its image matrix, while a DrawableItem is set as its background with CENTER_CROP.
     */
    private ImageView imageView;
    /**
     * Panel holding the message and buttons. Its alpha is faded to 0 before each item change and
     * back to 1 once the new contents are in place.
     */
    private RelativeLayout content;
    private TextView messageText;
    private TextView messageTitle;
    private ImageView imageIcon;
    private Button continueButton;
    /**
     * Row holding answer0 and answer1. It is shown only for BranchQuestion, ChoiceMessage and
     * QuizQuestion, which are exactly the cases that hide continueButton.
     */
    private LinearLayout answers;
    private Button answer0;
    private Button answer1;

    /**
     * Bubble whose background applyBubbleStyle swaps for each item.
     */
    private LinearLayout messageLayout;
    /**
     * Avatar frame, hidden for narration, questions without a sender, and the quiz result.
     */
    private FrameLayout imageLayout;

    /**
     * Falls back to a string resource when the stored name is empty, and titles every UserMessage.
     */
    private String userName;
    private String botName;
    private String botGender;
    /**
     * Stored avatar id, -1 when none was saved. It is the avatar id of every bot message and is
     * compared with side characters' ids so they get a different one.
     */
    private int appearance;
    /**
     * Also passed to AvatarLoader when a message's avatar id is -10.
     */
    SharedPreferences prefs;

    /**
     * Top-level sequence. At the end of the quiz it grows by one ResultItem, appended in
     * advance().
     */
    private ArrayList<StoryItem> items;
    /**
     * Index of the next top-level item to show; once an item is taken, itemIndex points one past
     * it.
     */
    private int itemIndex = 0;

    /**
     * Items chosen by the last answer to a BranchQuestion or ChoiceMessage. This class only reads
     * the list and replaces the reference; it is null or empty while the top-level list plays.
     */
    private ArrayList<StoryItem> branch;
    /**
     * Next entry within branch. It is reset to 0 whenever a top-level item is taken.
     */
    private int branchIndex = 0;

    /**
     * Item now on screen. It stays set after display, so the next advance() can tell that a quiz
     * question was just answered, and the fade's end action reads it to choose the layout.
     */
    private StoryItem currentItem;

    /**
     * True from advance() until the new item's contents are swapped in, and while a picture
     * loads and pans. The buttons stay clickable while content is faded out, so taps then are
     * ignored.
     */
    private boolean changing;

    /**
     * -1 selects the quiz, 0 selects the story; any other value leaves items empty, so the first
     * advance() ends the activity.
     */
    private int story = 0;

    /**
     * One tally per result slot 0–3. Each quiz answer adds 1 to the slot it names, so after
     * fourteen questions the four totals sum to 14.
     */
    private int answersCounter[] = new int[]{0, 0, 0, 0};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_story);

        // requireNonNull throws when the activity has no action bar; the exception is only
        // printed, so setup continues without the up arrow.
        try {
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageView = findViewById(R.id.imageView);
        content = findViewById(R.id.content);
        messageText = findViewById(R.id.messageText);
        messageTitle = findViewById(R.id.messageTitle);
        imageIcon = findViewById(R.id.imageIcon);
        continueButton = findViewById(R.id.continue_button);
        answers = findViewById(R.id.answers);
        answer0 = findViewById(R.id.answer_0);
        answer1 = findViewById(R.id.answer_1);
        messageLayout = findViewById(R.id.message);
        imageLayout = findViewById(R.id.imageLayout);

        // Starts invisible so the first item fades in instead of showing the layout's default
        // text.
        content.setAlpha(0f);

        prefs = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // An empty or missing gender takes the non-"male" path when the side character is picked
        // below.
        botGender = prefs.getString("botgender", "");
        // A missing and a stored-but-empty name both end up with the same default.
        botName = prefs.getString("botname", "Luna");
        if (botName.isEmpty()) {
            botName = "Luna";
        }
        userName = prefs.getString("username", "");
        if (userName.isEmpty()) {
            userName = getString(R.string.you);
        }
        appearance = prefs.getInt("appearance", -1);

        items = new ArrayList<>();

        // Missing extras behave like story 0.
        if (getIntent() != null && getIntent().getExtras() != null) {
            story = getIntent().getExtras().getInt("story", 0);
        } else {
            story = 0;
        }
        if (story == -1) {
            getSupportActionBar().setTitle(getString(R.string.test));
        } else {
            getSupportActionBar().setTitle(getString(R.string.story));
        }
        // A background drawable followed by fourteen questions. Each question carries two answer
        // texts and the counter slot each answer adds to; for example, question_1's first answer
        // adds to slot 0 and its second to slot 3.
        if (story == -1) {
            items.add(new DrawableItem(R.drawable.bk5));
            items.add(new QuizQuestion(getString(R.string.question_0), getString(R.string.question_0_answer_0), 0, getString(R.string.question_0_answer_1), 1));
            items.add(new QuizQuestion(getString(R.string.question_1), getString(R.string.question_1_answer_0), 0, getString(R.string.question_1_answer_1), 3));
            items.add(new QuizQuestion(getString(R.string.question_2), getString(R.string.question_2_answer_0), 0, getString(R.string.question_2_answer_1), 1));
            items.add(new QuizQuestion(getString(R.string.question_3), getString(R.string.question_3_answer_0), 2, getString(R.string.question_3_answer_1), 3));
            items.add(new QuizQuestion(getString(R.string.question_4), getString(R.string.question_4_answer_0), 0, getString(R.string.question_4_answer_1), 1));
            items.add(new QuizQuestion(getString(R.string.question_5), getString(R.string.question_5_answer_0), 2, getString(R.string.question_5_answer_1), 3));
            items.add(new QuizQuestion(getString(R.string.question_6), getString(R.string.question_6_answer_0), 1, getString(R.string.question_6_answer_1), 2));
            items.add(new QuizQuestion(getString(R.string.question_7), getString(R.string.question_7_answer_0), 0, getString(R.string.question_7_answer_1), 3));
            items.add(new QuizQuestion(getString(R.string.question_8), getString(R.string.question_8_answer_0), 0, getString(R.string.question_8_answer_1), 1));
            items.add(new QuizQuestion(getString(R.string.question_9), getString(R.string.question_9_answer_0), 0, getString(R.string.question_9_answer_1), 3));
            items.add(new QuizQuestion(getString(R.string.question_10), getString(R.string.question_10_answer_0), 2, getString(R.string.question_10_answer_1), 3));
            items.add(new QuizQuestion(getString(R.string.question_11), getString(R.string.question_11_answer_0), 1, getString(R.string.question_11_answer_1), 2));
            items.add(new QuizQuestion(getString(R.string.question_12), getString(R.string.question_12_answer_0), 2, getString(R.string.question_12_answer_1), 3));
            items.add(new QuizQuestion(getString(R.string.question_13), getString(R.string.question_13_answer_0), 1, getString(R.string.question_13_answer_1), 2));
        } else if (story == 0) {

            // The side character's avatar id is chosen so it never equals appearance. With
            // botGender "male" and appearance 1001, id becomes 1006, and any other appearance
            // keeps 1001. On the other path, appearance 2 gives 5, otherwise 2.
            String nameMale = "James";
            String nameFemale = "Marie";

            int id_male = 1001;
            int id_male_B = 1006;

            int id_female = 2;
            int id_female_B = 5;

            String name;
            int id;

            if (botGender.equals("male")) {
                if (appearance == id_male) {
                    name = nameMale;
                    id = id_male_B;
                } else {
                    name = nameMale;
                    id = id_male;
                }
            } else {
                if (appearance == id_female) {
                    name = nameFemale;
                    id = id_female_B;
                } else {
                    name = nameFemale;
                    id = id_female;
                }
            }

            // ImageItem paths are relative names that loadStoryImage appends to a remote stories
            // folder.
            items.add(new ImageItem("0/0.png"));
            items.add(new TextItem(getString(R.string.story_0_content_0)));
            items.add(new TextItem(getString(R.string.story_0_content_1)));

            // A ChoiceMessage is a sender's message with two answers. Each answer owns a list of
            // items that is played in full before the next top-level item.
            items.add(new ChoiceMessage(getString(R.string.story_0_content_2), name, id, BubbleStyle.PURPLE, getString(R.string.story_0_content_2_answer_0), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_2_answer_0_content_0), name, id, BubbleStyle.PURPLE))), getString(R.string.story_0_content_2_answer_1), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_2_answer_1_content_0), name, id, BubbleStyle.PURPLE)))));
            items.add(new TextItem(getString(R.string.story_0_content_3)));
            items.add(new TextItem(getString(R.string.story_0_content_4)));

            items.add(new UserMessage(getString(R.string.story_0_content_5)));
            items.add(new ChoiceMessage(getString(R.string.story_0_content_6), botName, appearance, BubbleStyle.RED, getString(R.string.story_0_content_6_answer_0), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_6_answer_0_content_0), botName, appearance, BubbleStyle.RED))), getString(R.string.story_0_content_6_answer_1), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_6_answer_1_content_0), botName, appearance, BubbleStyle.RED)))));
            items.add(new BotMessage(getString(R.string.story_0_content_7), botName, appearance, BubbleStyle.RED));
            items.add(new UserMessage(getString(R.string.story_0_content_8)));
            items.add(new TextItem(getString(R.string.story_0_content_9)));
            items.add(new TextItem(getString(R.string.story_0_content_10)));

            items.add(new ImageItem("0/1.png"));

            items.add(new TextItem(getString(R.string.story_0_content_11)));
            items.add(new UserMessage(getString(R.string.story_0_content_12)));
            items.add(new ImageItem("0/2.png"));
            // A BranchQuestion is the same choice without a sender; here each answer's branch is a
            // single user reply.
            items.add(new BranchQuestion(getString(R.string.story_0_content_13), getString(R.string.story_0_content_13_answer_0), new ArrayList<StoryItem>(Arrays.asList(new UserMessage(getString(R.string.story_0_content_13_answer_0_content_0)))), getString(R.string.story_0_content_13_answer_1), new ArrayList<StoryItem>(Arrays.asList(new UserMessage(getString(R.string.story_0_content_13_answer_1_content_0))))));

            items.add(new TextItem(getString(R.string.story_0_content_14)));
            items.add(new ImageItem("0/3.png"));
            items.add(new TextItem(getString(R.string.story_0_content_15)));
            items.add(new UserMessage(getString(R.string.story_0_content_16)));

            int id_waiter = 1009;
            int id_waiter_B = 1010;
            // Same rule as above: the waiter uses 1009 unless appearance is 1009, in which case it
            // uses 1010.
            int id_waiter_fin = appearance == id_waiter ? id_waiter_B : id_waiter;

            items.add(new BotMessage(getString(R.string.story_0_content_17), getString(R.string.camarero), id_waiter_fin, BubbleStyle.PURPLE));
            // Branches may differ in length; the second answer here plays three items before the
            // story resumes.
            items.add(new BranchQuestion(getString(R.string.story_0_content_18), getString(R.string.story_0_content_18_answer_0), new ArrayList<StoryItem>(Arrays.asList(new UserMessage(getString(R.string.story_0_content_18_answer_0_content_0)))), getString(R.string.story_0_content_18_answer_1), new ArrayList<StoryItem>(Arrays.asList(new UserMessage(getString(R.string.story_0_content_18_answer_1_content_0)), new TextItem(getString(R.string.story_0_content_18_answer_1_content_1)), new TextItem(getString(R.string.story_0_content_18_answer_1_content_2))))));
            items.add(new BranchQuestion(getString(R.string.story_0_content_19), getString(R.string.story_0_content_19_answer_0), new ArrayList<StoryItem>(Arrays.asList(new ImageItem("0/4.png"), new TextItem(getString(R.string.story_0_content_19_answer_0_content_0)))), getString(R.string.story_0_content_19_answer_1), new ArrayList<StoryItem>(Arrays.asList(new ImageItem("0/5.png"), new TextItem(getString(R.string.story_0_content_19_answer_1_content_0))))));

            items.add(new TextItem(getString(R.string.story_0_content_20)));
            items.add(new BotMessage(getString(R.string.story_0_content_21), botName, appearance, BubbleStyle.RED));
            items.add(new BotMessage(getString(R.string.story_0_content_22), botName, appearance, BubbleStyle.RED));
            items.add(new BotMessage(getString(R.string.story_0_content_23), botName, appearance, BubbleStyle.RED));
            items.add(new ChoiceMessage(getString(R.string.story_0_content_24), botName, appearance, BubbleStyle.RED, getString(R.string.story_0_content_24_answer_0), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_24_answer_0_content_0), botName, appearance, BubbleStyle.RED))), getString(R.string.story_0_content_24_answer_1), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_24_answer_1_content_0), botName, appearance, BubbleStyle.RED)))));
            items.add(new BotMessage(getString(R.string.story_0_content_25), botName, appearance, BubbleStyle.RED));
            items.add(new UserMessage(getString(R.string.story_0_content_26)));
            items.add(new BotMessage(getString(R.string.story_0_content_27), botName, appearance, BubbleStyle.RED));
            items.add(new BotMessage(getString(R.string.story_0_content_28), botName, appearance, BubbleStyle.RED));

            items.add(new ChoiceMessage(getString(R.string.story_0_content_29), botName, appearance, BubbleStyle.RED, getString(R.string.story_0_content_29_answer_0), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_29_answer_0_content_0), botName, appearance, BubbleStyle.RED))), getString(R.string.story_0_content_29_answer_1), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_29_answer_1_content_0), botName, appearance, BubbleStyle.RED)))));

            items.add(new ImageItem("0/6.png"));

            items.add(new BotMessage(getString(R.string.story_0_content_30), botName, appearance, BubbleStyle.RED));
            items.add(new BotMessage(getString(R.string.story_0_content_31), botName, appearance, BubbleStyle.RED));

            items.add(new UserMessage(getString(R.string.story_0_content_32)));
            items.add(new UserMessage(getString(R.string.story_0_content_33)));
            items.add(new UserMessage(getString(R.string.story_0_content_34)));
            items.add(new UserMessage(getString(R.string.story_0_content_35)));

            items.add(new BotMessage(getString(R.string.story_0_content_36), botName, appearance, BubbleStyle.RED));
            items.add(new BotMessage(getString(R.string.story_0_content_37), botName, appearance, BubbleStyle.RED));
            items.add(new BotMessage(getString(R.string.story_0_content_38), botName, appearance, BubbleStyle.RED));

            items.add(new TextItem(getString(R.string.story_0_content_39)));
            items.add(new TextItem(getString(R.string.story_0_content_40)));
            items.add(new TextItem(getString(R.string.story_0_content_41)));

            items.add(new BotMessage(getString(R.string.story_0_content_42), botName, appearance, BubbleStyle.RED));
            items.add(new UserMessage(getString(R.string.story_0_content_43)));
            items.add(new BotMessage(getString(R.string.story_0_content_44), botName, appearance, BubbleStyle.RED));

            items.add(new ImageItem("0/7.png"));

            items.add(new TextItem(getString(R.string.story_0_content_45)));

            items.add(new ImageItem("0/8.png"));

            items.add(new TextItem(getString(R.string.story_0_content_46)));
            items.add(new BotMessage(getString(R.string.story_0_content_47), botName, appearance, BubbleStyle.RED));
            items.add(new UserMessage(getString(R.string.story_0_content_48)));

            // Last top-level item. When either branch is chosen, the finish label appears on the
            // branch's final entry, for example the sixth entry of the first answer, where
            // branchIndex equals branch.size().
            items.add(new ChoiceMessage(getString(R.string.story_0_content_49), botName, appearance, BubbleStyle.RED, getString(R.string.story_0_content_49_answer_0), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_49_answer_0_content_0), botName, appearance, BubbleStyle.RED), new ImageItem("0/9.png"), new TextItem(getString(R.string.story_0_content_49_answer_0_content_1)), new TextItem(getString(R.string.story_0_content_49_answer_0_content_2)), new TextItem(getString(R.string.story_0_content_49_answer_0_content_3)), new TextItem(getString(R.string.story_0_content_49_answer_0_content_4)))), getString(R.string.story_0_content_49_answer_1), new ArrayList<StoryItem>(Arrays.asList(new BotMessage(getString(R.string.story_0_content_49_answer_1_content_0), botName, appearance, BubbleStyle.RED), new BotMessage(getString(R.string.story_0_content_49_answer_1_content_1), botName, appearance, BubbleStyle.RED), new BotMessage(getString(R.string.story_0_content_49_answer_1_content_2), botName, appearance, BubbleStyle.RED), new BotMessage(getString(R.string.story_0_content_49_answer_1_content_3), botName, appearance, BubbleStyle.RED), new ImageItem("0/10.png"), new TextItem(getString(R.string.story_0_content_49_answer_1_content_4)), new TextItem(getString(R.string.story_0_content_49_answer_1_content_5)), new TextItem(getString(R.string.story_0_content_49_answer_1_content_6))))));

        }

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during a transition are dropped, so one tap cannot skip two items.
                if (changing) return;
                advance();
            }
        });

        answer0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked question is read as items.get(itemIndex - 1), the last top-level item
                // taken, because advance() has already moved itemIndex past it. A question placed
                // inside a branch would therefore not be the one answered here. The buttons are
                // visible only while a question is shown, so itemIndex is at least 1 at this point.
                if (changing) return;
                StoryItem current = items.get(itemIndex - 1);
                if (current instanceof BranchQuestion) {
                    BranchQuestion question = (BranchQuestion) current;
                    // The chosen branch replaces any earlier one. branchIndex was reset to 0 when
                    // this question was taken, so advance() plays the branch from its start.
                    branch = question.getAnswer0Branch();
                } else if (current instanceof QuizQuestion) {
                    QuizQuestion question = (QuizQuestion) current;
                    // The answer names which of the four counter slots gets the vote.
                    answersCounter[question.getAnswer0Index()]++;
                } else if (current instanceof ChoiceMessage) {
                    ChoiceMessage msg = (ChoiceMessage) current;
                    branch = msg.getAnswer0Branch();
                }
                // Called for every answer type; a quiz answer just moves to the next question or
                // to the appended result.
                advance();
            }
        });

        answer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (changing) return;
                StoryItem current = items.get(itemIndex - 1);
                if (current instanceof BranchQuestion) {
                    BranchQuestion question = (BranchQuestion) current;
                    branch = question.getAnswer1Branch();
                } else if (current instanceof QuizQuestion) {
                    QuizQuestion question = (QuizQuestion) current;
                    answersCounter[question.getAnswer1Index()]++;
                } else if (current instanceof ChoiceMessage) {
                    ChoiceMessage msg = (ChoiceMessage) current;
                    branch = msg.getAnswer1Branch();
                }
                advance();
            }
        });

        // Shows the first item. For the quiz, this sets the background drawable and moves straight
        // on to the first question.
        advance();

        // Read before loadInterstitialAd, which picks the ad unit id by it. Being static, the
        // value also stays for later instances.
        fallback_ads = FirebaseRemoteConfig.getInstance().getBoolean("ads_fallback");
        // Set before any ad callback can log clicks or impressions.
        analytics = FirebaseAnalytics.getInstance(this);

        loadInterstitialAd();
    }

    /**
     * Takes the next item from the branch if one is active, otherwise from items, and shows it. At
     * the end of the list it leaves the activity instead. Recursive calls handle an exhausted
     * branch and a DrawableItem without waiting.
     */
    private void advance() {
        // Image-load and animation callbacks can still arrive after finish(); this stops them from
        // starting another activity or touching views.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The question just answered was the last top-level item, so a result is appended; the
        // list then has one more item, and the code below takes it instead of ending.
        if (currentItem instanceof QuizQuestion && itemIndex > items.size() - 1) {
            items.add(buildResultItem());
        }
        currentItem = null;
        // Set before the fade starts and cleared only in the fade's end action once the new item
        // is in place.
        changing = true;
        // An empty branch counts as no branch. While a branch is set, it is played in full before
        // the top-level list resumes at itemIndex.
        if (branch != null && branch.size() != 0) {
            // Every branch entry has been shown.
            if (branchIndex > branch.size() - 1) {
                branch = null;
                // The branch is dropped and the same call continues with the next top-level item.
                advance();
                return;
            } else {
                currentItem = branch.get(branchIndex);
                branchIndex++;
            }
        } else {
            // End of the list, where itemIndex equals items.size(). This is reached at once when
            // story is neither -1 nor 0, because items stays empty.
            if (itemIndex > items.size() - 1) {
                // The quiz returns to MenuActivity and the story returns to StoriesActivity. Both
                // receive finished=true and the story number.
                Intent intent = story == -1 ? new Intent(StoryActivity.this, MenuActivity.class) : new Intent(StoryActivity.this, StoriesActivity.class);
                intent.putExtra("finished", true);
                intent.putExtra("story", story);
                startActivity(intent);
                finish();
                // Requested with ignore_counter true, so with a non-default "ads" setting an
                // already loaded ad is shown whatever the counter says.
                showInterstitialAd(true);
                return;
            } else {
                currentItem = items.get(itemIndex);
                itemIndex++;
                // branchIndex restarts at 0 with every top-level item, so a branch picked by
                // answering this item starts at its first entry.
                branchIndex = 0;
            }
        }
        if(currentItem instanceof ImageItem) {
            ImageItem imageItem = (ImageItem) currentItem;
            content.animate()
                    .alpha(0f)
                    .setDuration(600)
                    .start();
            // There is no return here. The fade below is still queued, and its end action finds an
            // ImageItem, matches no case and leaves content hidden. Only the pan animation's end,
            // or a failed load, calls advance() for an image.
            loadStoryImage(imageItem);
        }
        else if(currentItem instanceof DrawableItem) {
            // The picture is set synchronously and advance() runs at once, so the next item
            // follows without waiting. The return skips the generic fade below, because the
            // recursive call queues its own.
            DrawableItem imageItem = (DrawableItem) currentItem;
            content.animate()
                    .alpha(0f)
                    .setDuration(600)
                    .start();
            imageView.setBackground(getDrawable(imageItem.getResId()));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            advance();
            return;
        }
        // Views are filled only after the fade-out ends, so the old item never changes while
        // visible. The end action reads currentItem as it is at that moment.
        content.animate()
                .alpha(0f)
                .setDuration(600)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Narration: no sender title, no avatar, white bubble.
                        if (currentItem instanceof TextItem) {
                            TextItem item = (TextItem) currentItem;
                            messageTitle.setVisibility(View.GONE);
                            imageLayout.setVisibility(View.GONE);
                            answers.setVisibility(View.GONE);
                            continueButton.setVisibility(View.VISIBLE);
                            messageText.setText(item.getText());
                            applyBubbleStyle(BubbleStyle.WHITE);
                            // The finish label appears only on the last top-level item with no
                            // branch entries left (branch.size() == branchIndex means all of them
                            // were taken). Questions hide the continue button, so they never set it.
                            if(itemIndex == items.size() && (branch == null || branch.size() == 0 || branch.size() == branchIndex)) {
                                continueButton.setText(getString(R.string.finish));
                            }
                        } else if (currentItem instanceof BotMessage) {
                            BotMessage item = (BotMessage) currentItem;
                            messageTitle.setVisibility(TextView.VISIBLE);
                            messageTitle.setText(item.getSenderName() + ":");
                            answers.setVisibility(View.GONE);
                            continueButton.setVisibility(View.VISIBLE);
                            // A -10 avatar id shows the user's saved bot avatar through
                            // AvatarLoader; any other id is put into a remote avatar path.
                            if (item.getAvatarId() != -10) {
                                Glide.with(StoryActivity.this)
                                        .load("https://assets.example/avatars/" + item.getAvatarId() + ".webp")
                                        .dontAnimate()
                                        .into(imageIcon);
                            }else {
                                AvatarLoader.load(StoryActivity.this, prefs, imageIcon, true);
                            }
                            imageLayout.setVisibility(View.VISIBLE);
                            messageText.setText(item.getMessage());
                            applyBubbleStyle(item.getColor());
                            if(itemIndex == items.size() && (branch == null || branch.size() == 0 || branch.size() == branchIndex)) {
                                continueButton.setText(getString(R.string.finish));
                            }
                        } else if (currentItem instanceof UserMessage) {
                            UserMessage item = (UserMessage) currentItem;
                            messageTitle.setVisibility(TextView.VISIBLE);
                            messageTitle.setText(userName + ":");
                            answers.setVisibility(View.GONE);
                            continueButton.setVisibility(View.VISIBLE);
                            // User messages always show the bundled user drawable and a green
                            // bubble.
                            Glide.with(StoryActivity.this)
                                    .load(getDrawable(R.drawable.user))
                                    .dontAnimate()
                                    .into(imageIcon);
                            imageLayout.setVisibility(View.VISIBLE);
                            messageText.setText(item.getText());
                            applyBubbleStyle(BubbleStyle.GREEN);
                            if(itemIndex == items.size() && (branch == null || branch.size() == 0 || branch.size() == branchIndex)) {
                                continueButton.setText(getString(R.string.finish));
                            }
                        } else if (currentItem instanceof ResultItem) {
                            // Quiz result built by buildResultItem, shown without an avatar.
                            ResultItem item = (ResultItem) currentItem;
                            messageTitle.setVisibility(TextView.VISIBLE);
                            messageTitle.setText(getString(R.string.result) + ":");
                            answers.setVisibility(View.GONE);
                            continueButton.setVisibility(View.VISIBLE);
                            imageLayout.setVisibility(View.GONE);
                            messageText.setText(item.getText());
                            applyBubbleStyle(BubbleStyle.GREEN);
                            if(itemIndex == items.size() && (branch == null || branch.size() == 0 || branch.size() == branchIndex)) {
                                continueButton.setText(getString(R.string.finish));
                            }
                        } else if (currentItem instanceof BranchQuestion) {
                            // Continue is hidden, so only the answer buttons can move the story
                            // on.
                            BranchQuestion item = (BranchQuestion) currentItem;
                            messageTitle.setVisibility(View.GONE);
                            imageLayout.setVisibility(View.GONE);
                            messageText.setText(item.getText());
                            answers.setVisibility(View.VISIBLE);
                            continueButton.setVisibility(View.GONE);
                            answer0.setText(item.getAnswer0Text());
                            answer1.setText(item.getAnswer1Text());
                            applyBubbleStyle(BubbleStyle.WHITE);
                        } else if (currentItem instanceof ChoiceMessage) {
                            ChoiceMessage item = (ChoiceMessage) currentItem;
                            messageTitle.setVisibility(TextView.VISIBLE);
                            messageTitle.setText(item.getSenderName() + ":");
                            answers.setVisibility(View.VISIBLE);
                            continueButton.setVisibility(View.GONE);
                            answer0.setText(item.getAnswer0Text());
                            answer1.setText(item.getAnswer1Text());
                            if (item.getAvatarId() != -10) {
                                Glide.with(StoryActivity.this)
                                        .load("https://assets.example/avatars/" + item.getAvatarId() + ".webp")
                                        .dontAnimate()
                                        .into(imageIcon);
                            }else {
                                AvatarLoader.load(StoryActivity.this, prefs, imageIcon, true);
                            }
                            imageLayout.setVisibility(View.VISIBLE);
                            messageText.setText(item.getMessage());
                            applyBubbleStyle(item.getColor());
                        } else if (currentItem instanceof QuizQuestion) {
                            QuizQuestion item = (QuizQuestion) currentItem;
                            messageTitle.setVisibility(View.GONE);
                            imageLayout.setVisibility(View.GONE);
                            messageText.setText(item.getQuestion());
                            answers.setVisibility(View.VISIBLE);
                            continueButton.setVisibility(View.GONE);
                            answer0.setText(item.getAnswer0Text());
                            answer1.setText(item.getAnswer1Text());
                            applyBubbleStyle(BubbleStyle.WHITE);
                        } else {
                            // Images advance on their own once the pan animation ends
                            return;
                        }
                        // Cleared before the fade-in starts, so the buttons already respond while
                        // the panel is still appearing.
                        changing = false;
                        // Fade-in takes 800 ms, against 600 ms for the fade-out.
                        content.animate()
                                .alpha(1f)
                                .setDuration(800)
                                .start();
                    }
                })
                .start();
    }

    /**
     * Picks the two highest counter slots and loads the string resource named after them. Trace
     * with counters {3,5,1,5}: slot 0 takes first with 3; slot 1 beats it, so first=1 (5) and
     * second=0 (3); slot 2 beats neither; slot 3 ties first, and since the comparison is strict,
     * it only beats second, giving second=3. The result is "result_1_3". Ties go to the lower
     * index.
     */
    private ResultItem buildResultItem() {
        int first = -1;
        int second = -1;
        int firstPoints = Integer.MIN_VALUE;
        int secondPoints = Integer.MIN_VALUE;
        for(int i = 0; i < answersCounter.length; i++) {
            int points = answersCounter[i];
            if(points > firstPoints) {
                secondPoints = firstPoints;
                second = first;

                firstPoints = points;
                first = i;
            }
            else if(points > secondPoints) {
                secondPoints = points;
                second = i;
            }
        }

        // Ordered lower index first, so the name is the same whichever slot scored higher.
        String numFirst = "" + Math.min(first, second);
        String numSecond = "" + Math.max(first, second);

        // The name is resolved at runtime, so a string resource is needed for each pair of slots,
        // result_0_1 through result_2_3.
        ResultItem result = new ResultItem(getString(getResources().getIdentifier("result_" + numFirst + "_" + numSecond, "string", getPackageName())));
        return result;
    }

    /**
     * Loads the story picture from the remote stories folder through Glide into a custom target.
     * The picture is shown only when the load succeeds, and then the pan takes over.
     */
    private void loadStoryImage(ImageItem imageItem) {
        Glide.with(StoryActivity.this)
                .load("https://assets.example/stories/" + imageItem.getPath())
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        // A successful load starts the pan, and the end of the pan moves the story
                        // on.
                        imageView.setImageDrawable(resource);
                        startPanAnimation();
                    }

                    // Nothing is released here; imageView keeps whatever drawable it last
                    // received.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // With no picture there is no pan, so the story moves on at once.
                        advance();
                    }
                });
    }

    /**
     * Scales the picture to the view's height and slides it left over 5 seconds until its right
     * edge meets the view's right edge. Example: a view 1000 high and 800 wide with a picture 500
     * high and 1500 wide gives a scale of 2, a scaled width of 3000 and a maxPan of 2200.
     */
    private void startPanAnimation() {
        final float imageViewHeight = imageView.getHeight();
        Drawable drawable = imageView.getDrawable();
        final float imageIntrinsicHeight = drawable.getIntrinsicHeight();
        final float imageIntrinsicWidth = drawable.getIntrinsicWidth();
        final float scaleFactor = imageViewHeight / imageIntrinsicHeight;
        final Matrix initialMatrix = new Matrix();
        // Scale only, with no translation, so the picture starts with its left edge at the view's
        // left edge.
        initialMatrix.setScale(scaleFactor, scaleFactor);
        imageView.setImageMatrix(initialMatrix);
        // The scaled width is truncated to whole pixels before the view width is subtracted.
        float maxPan = ((int) (imageIntrinsicWidth * scaleFactor)) - imageView.getWidth();
        ValueAnimator animator = ValueAnimator.ofFloat(0, maxPan);
        // Each frame rebuilds the matrix from initialMatrix plus the current offset.
        animator.addUpdateListener(animation -> applyPanOffset(initialMatrix, animation));
        animator.setDuration(5000);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The single advance() for a loaded ImageItem, run once per image.
                advance();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Aplica el desplazamiento horizontal a la imagen.
     */
    private void applyPanOffset(Matrix initialMatrix, ValueAnimator animation) {
        // The animated value runs from 0 to maxPan. Translating by its negative moves the picture
        // left, and starting from initialMatrix each frame keeps the offset absolute rather than
        // cumulative.
        float offset = (float) animation.getAnimatedValue();
        // Crea una copia de la matriz original
        Matrix currentMatrix = new Matrix(initialMatrix);
        // Aplica el desplazamiento a la matriz
        currentMatrix.postTranslate(-offset, 0);
        // Establece la nueva matriz en el ImageView
        imageView.setImageMatrix(currentMatrix);
    }

    /**
     * White bubbles get black text, while red, purple and green bubbles get white text. Any other
     * style leaves the previous background and colors in place.
     */
    private void applyBubbleStyle(BubbleStyle style) {
        if (style == BubbleStyle.WHITE) {
            messageLayout.setBackground(getDrawable(R.drawable.user_message_background));
            messageTitle.setTextColor(Color.parseColor("#000000"));
            messageText.setTextColor(Color.parseColor("#000000"));
        } else if (style == BubbleStyle.RED) {
            messageLayout.setBackground(getDrawable(R.drawable.bot_message_background));
            messageTitle.setTextColor(Color.parseColor("#FFFFFF"));
            messageText.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (style == BubbleStyle.PURPLE) {
            messageLayout.setBackground(getDrawable(R.drawable.purple_message_background));
            messageTitle.setTextColor(Color.parseColor("#FFFFFF"));
            messageText.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (style == BubbleStyle.GREEN) {
            messageLayout.setBackground(getDrawable(R.drawable.green_message_background));
            messageTitle.setTextColor(Color.parseColor("#FFFFFF"));
            messageText.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    /**
     * Static, so one loaded ad is shared by every instance of this activity in the process and
     * outlives finish().
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * Chooses between the two fallback ad unit ids. It switches to the medium id after one failure
     * and resets to the high id after a dismissal.
     */
    private static boolean use_high_ecpm = true;
    /**
     * Copied from remote config in onCreate.
     */
    private static boolean fallback_ads;

    /**
     * Loads one interstitial unless the "ads" setting is 50 or an ad is already held. On failure
     * with fallback on, it retries once with the medium id, and a failure with the medium id stops
     * there.
     */
    private void loadInterstitialAd() {
        if (getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) == 50) {

        } else if (mInterstitialAd != null) {
            return;
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            // The default unit id from remote config, replaced by the high or medium id when
            // fallback is on.
            String id = config.getString("interstitial_id");
            if (fallback_ads) {
                id = config.getString(use_high_ecpm ? "interstitial_high_ecpm_id" : "interstitial_medium_ecpm_id");
            }
            System.out.println("GADMOB load interstitial: " + getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) + ": " + id);
            InterstitialAd.load(this, id, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    setupAd(interstitialAd);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.d("GADMOB", "The ad failed to load. " + loadAdError.getMessage());
                    // With fallback on and the high id just failed, the flag flips and the retry
                    // uses the medium id; a second failure does not retry.
                    mInterstitialAd = null;
                    if (fallback_ads) {
                        if (use_high_ecpm) {
                            use_high_ecpm = false;
                            loadInterstitialAd();
                        }
                    }
                }

                private void setupAd(InterstitialAd interstitialAd) {
                    try {
                        // Stored so the next showInterstitialAd call can display it.
                        mInterstitialAd = interstitialAd;

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdClicked() {
                                Bundle info = new Bundle();
                                if (analytics != null) {
                                    analytics.logEvent("i_click", info);
                                }
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                Log.d("GADMOB", "The ad was dismissed.");
                                // The used ad is dropped, the high id is tried first again, and
                                // the next ad is preloaded.
                                mInterstitialAd = null;
                                use_high_ecpm = true;
                                loadInterstitialAd();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                Log.d("GADMOB", "The ad failed to show.");
                                // Same one-step fallback as a failed load.
                                mInterstitialAd = null;
                                if (fallback_ads) {
                                    if (use_high_ecpm) {
                                        use_high_ecpm = false;
                                        loadInterstitialAd();
                                    }
                                }
                            }

                            @Override
                            public void onAdImpression() {
                                Bundle info = new Bundle();
                                if (analytics != null) {
                                    analytics.logEvent("i_view", info);
                                }
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d("GADMOB", "The ad was shown.");
                                // Cleared as soon as the ad shows, so it cannot be shown twice;
                                // the next load starts on dismissal.
                                mInterstitialAd = null;
                            }
                        });
                    } catch (Exception e) {
                        Log.d("GADMOB", "The ad failed to show exception" + e);
                        mInterstitialAd = null;
                    }
                }
            });
        }
    }

    /**
     * Static so the ad callbacks, which may outlive this instance, can still log.
     */
    private static FirebaseAnalytics analytics;

    /**
     * Counts calls in AdCounter and shows a loaded ad when allowed. The condition reads as
     * (ignore_counter && ads != 6) || count >= ads. With the default of 6, ignore_counter has no
     * effect and an ad shows on every sixth call; with ads=3 and ignore_counter true, it shows
     * whenever one is loaded.
     */
    protected void showInterstitialAd(boolean ignore_counter) {
        System.out.println("GADMOB show is called");
        if (getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) == 50) {

        } else {
            // Incremented on every call, including calls with no ad loaded; it resets only when an
            // ad is shown.
            AdCounter.count++;
            if (mInterstitialAd != null) {
                if (ignore_counter && getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6) != 6 || AdCounter.count >= getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("ads", 6)) {
                    System.out.println("GADMOB show is executed");
                    AdCounter.count = 0;
                    mInterstitialAd.show(this);
                }
            } else {
                // No ad yet, so this call only starts a load and shows nothing.
                loadInterstitialAd();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays a left-to-right slide when leaving.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through onBackPressed, so it gets the same slide transition.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
