package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

/**
 * Shows the bot's picture. Appearance -10 is the generated image stored in "appearance_base64";
 * any other value is a preset avatar id served from the avatar CDN.
 */
public class AvatarLoader {

    public static void load(Context context, SharedPreferences prefs, ImageView imageView, boolean dontAnimate) {
        int appearance = prefs.getInt("appearance", -1);

        if (appearance == -10) {
            byte[] bytes = Base64.decode(prefs.getString("appearance_base64", ""), Base64.DEFAULT);
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }

        RequestBuilder<Drawable> request = Glide.with(context)
                .load("https://cdn.example/avatars/" + appearance + ".webp");
        if (dontAnimate) request = request.dontAnimate();
        request.into(imageView);
    }
}
