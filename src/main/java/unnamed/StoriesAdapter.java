/*
 * Binds each Story to a list_row view by filling its image, title and description and hiding the
 * ad label, and makes a tap start StoryActivity with the story's id as the "story" extra. The
 * StoriesActivity passed in serves both as the context for inflating rows and as the activity that
 * starts the intent.
 */
package unnamed;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvalix.my.ai.girlfriend.free.R;
import com.welvalix.my.ai.girlfriend.free.StoriesActivity;
import com.welvalix.my.ai.girlfriend.free.StoryActivity;

import java.util.ArrayList;

/**
 * Story rows: image, title and description; a tap plays the story in StoryActivity.
 */
public class StoriesAdapter extends ArrayAdapter<Story> {

    private final StoriesActivity activity;

    public StoriesAdapter(ArrayList<Story> stories, StoriesActivity activity) {
        super(activity, R.layout.list_row, stories);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the list is reused when there is one; otherwise list_row is inflated
        // without attaching it, because the ListView attaches it itself.
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.list_row, parent, false);
        Story story = getItem(position);
        ((ImageView) row.findViewById(R.id.image)).setImageResource(story.getDrawable());
        ((TextView) row.findViewById(R.id.title)).setText(story.getTitle());
        ((TextView) row.findViewById(R.id.description)).setText(story.getDescription());
        // list_row also carries an ad label, and story rows always hide it, so a recycled row
        // never keeps it visible.
        row.findViewById(R.id.ad_label).setVisibility(View.GONE);
        // The listener captures this position's story, so rebinding a recycled row replaces the
        // listener it had before.
        row.setOnClickListener(v -> activity.startActivity(new Intent(activity, StoryActivity.class).putExtra("story", story.getId())));
        return row;
    }
}
