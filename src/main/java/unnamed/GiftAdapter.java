package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvalix.my.ai.girlfriend.free.ChatActivity;
import com.welvalix.my.ai.girlfriend.free.GiftActivity;
import com.welvalix.my.ai.girlfriend.free.R;

import java.util.ArrayList;

/**
 * Gift rows: a gift shows its image, name and price, and a tap sends it to the chat when the user
 * has the points; the native ad row shows the ad's icon, headline and body, marked as an ad.
 */
public class GiftAdapter extends ArrayAdapter<GiftItem> {

    private final GiftActivity activity;

    public GiftAdapter(ArrayList<GiftItem> gifts, GiftActivity activity) {
        super(activity, R.layout.list_row, gifts);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.list_row, parent, false);
        GiftItem gift = getItem(position);
        ImageView image = row.findViewById(R.id.image);
        TextView title = row.findViewById(R.id.title);
        TextView description = row.findViewById(R.id.description);
        row.findViewById(R.id.ad_label).setVisibility(gift.isAd() ? View.VISIBLE : View.GONE);
        if (gift.isAd()) {
            image.setImageDrawable(gift.getIcon() != null ? gift.getIcon().getDrawable() : null);
            title.setText(gift.getHeadline());
            description.setText(gift.getBody());
            row.setOnClickListener(null);
        } else {
            image.setImageResource(gift.getDrawable());
            title.setText(gift.getName());
            description.setText(gift.getPrice() + " " + activity.getString(R.string.points).toLowerCase());
            row.setOnClickListener(v -> send(gift));
        }
        return row;
    }

    /**
     * Takes the price off the user's points ("points", 100 when none are stored) and opens the chat
     * with the gift; a gift the user can't afford only shows a message.
     */
    private void send(GiftItem gift) {
        SharedPreferences prefs = activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        int points = prefs.getInt("points", 100);
        if (points < gift.getPrice()) {
            MessageDialogs.show(activity, activity.getString(R.string.not_enough_points), R.drawable.heart);
            return;
        }
        prefs.edit().putInt("points", points - gift.getPrice()).commit();
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("gift_name", gift.getName());
        intent.putExtra("gift_drawable_id", gift.getDrawable());
        activity.startActivity(intent);
    }
}
