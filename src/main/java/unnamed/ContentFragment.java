package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.welvalix.my.ai.girlfriend.free.MainActivity;
import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;

/**
 * The tutorial page of MainActivity: its text and one button that marks the tutorial as done and
 * goes to the menu.
 */
public class ContentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content, container, false);
        view.findViewById(R.id.tutorial_button).setOnClickListener(v -> {
            MainActivity activity = (MainActivity) requireActivity();
            // Clears the gate of the menu and the chat
            activity.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putBoolean("need_tutorial", false).commit();
            activity.showInterstitial(true);
            startActivity(new Intent(activity, MenuActivity.class));
        });
        return view;
    }
}
