/*
 * Fills the shared list_row layout for each MenuEntry, reusing convertView when the list offers
 * one, and switches the row between ad mode and entry mode by isAd. Because rows are recycled,
 * both branches set the image, the description, the ad label and the click listener, so nothing
 * carries over from the previous entry. A tap goes through open, which checks MenuActivity's
 * tutorial gate, starts the screen for the entry's id and then asks the activity for an
 * interstitial.
 */
package unnamed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvalix.my.ai.girlfriend.free.AdvicesActivity;
import com.welvalix.my.ai.girlfriend.free.AniversaryActivity;
import com.welvalix.my.ai.girlfriend.free.ChatActivity;
import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;
import com.welvalix.my.ai.girlfriend.free.StoriesActivity;
import com.welvalix.my.ai.girlfriend.free.StoryActivity;

import java.util.ArrayList;

/**
 * Menu rows: an entry shows its image, title and description and opens its screen when tapped; the
 * native ad row shows the ad's icon, headline and body, marked as an ad.
 */
public class MenuEntryAdapter extends ArrayAdapter<MenuEntry> {

    private final MenuActivity activity;

    public MenuEntryAdapter(ArrayList<MenuEntry> items, MenuActivity activity) {
        super(activity, R.layout.list_row, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.list_row, parent, false);
        MenuEntry entry = getItem(position);
        ImageView image = row.findViewById(R.id.image);
        TextView description = row.findViewById(R.id.description);
        ((TextView) row.findViewById(R.id.title)).setText(entry.getTitle());
        row.findViewById(R.id.ad_label).setVisibility(entry.isAd() ? View.VISIBLE : View.GONE);
        if (entry.isAd()) {
            image.setImageDrawable(entry.getIcon() != null ? entry.getIcon().getDrawable() : null);
            description.setText(entry.getBody());
            // Clearing the listener stops a recycled entry row's tap from firing on the ad.
            row.setOnClickListener(null);
        } else {
            image.setImageResource(entry.getDrawable());
            description.setText(entry.getDescription());
            row.setOnClickListener(v -> open(entry));
        }
        return row;
    }

    /**
     * The tutorial dialog comes first: while it shows, the entry stays closed.
     */
    private void open(MenuEntry entry) {
        // A true result also skips showInterstitial, since the method returns before reaching it.
        if (activity.showTutorialDialog())
            return;
        Intent intent;
        switch (entry.getId()) {
            case 4: intent = new Intent(activity, ChatActivity.class); break;
            case 0: intent = new Intent(activity, AniversaryActivity.class); break;
            case 1: intent = new Intent(activity, StoriesActivity.class); break;
            // Story -1 is the quiz
            case 2: intent = new Intent(activity, StoryActivity.class).putExtra("story", -1); break;
            case 3: intent = new Intent(activity, AdvicesActivity.class); break;
            // An unknown id opens nothing and also skips the interstitial call.
            default: return;
        }
        activity.startActivity(intent);
        // Called only after the new screen has been started. This path passes false, while
        // ContentFragment's tutorial button passes true.
        activity.showInterstitial(false);
    }
}
