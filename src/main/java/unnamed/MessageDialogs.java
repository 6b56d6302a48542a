package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvalix.my.ai.girlfriend.free.R;
import com.welvalix.my.ai.girlfriend.free.SplashNewActivity;

/**
 * The dialog_custom dialog: a picture, a text, a close area and an OK button.
 */
public class MessageDialogs {

    public static Dialog show(Context context, String text, int drawableRes) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_custom);
        TextView textView = dialog.findViewById(R.id.text);
        textView.setText(text);
        ImageView imageView = dialog.findViewById(R.id.image);
        imageView.setImageResource(drawableRes);
        LinearLayout close = dialog.findViewById(R.id.close);
        close.setOnClickListener(v -> dialog.dismiss());
        Button ok = dialog.findViewById(R.id.dialogButtonOK);
        ok.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        return dialog;
    }

    // OK leaves for the splash screen with a cleared task; the close area only dismisses.
    public static void showSplashPrompt(Activity activity, String text, int drawableRes) {
        Dialog dialog = show(activity, text, drawableRes);
        dialog.findViewById(R.id.dialogButtonOK).setOnClickListener(v -> {
            dialog.dismiss();
            Intent intent = new Intent(activity, SplashNewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        });
    }

    // Welcome shown once the profile setup has finished.
    public static void showRegisterMessage(Activity activity) {
        show(activity, activity.getString(R.string.register_welcome), R.drawable.heart);
    }
}
