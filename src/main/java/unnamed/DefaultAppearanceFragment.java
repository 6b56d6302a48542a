/*
 * Builds a two-column grid of preset avatars, taking the id table from the stored "botgender" and
 * preselecting the stored "appearance" id. On Continue it writes the picked id back. onCreateView
 * fills avatarIds and imageAdapter, and onContinueClicked reads both, so the click path depends on
 * the view having been created first. analytics is a static field set when the view is created and
 * used only on the first-setup path. Both paths open MenuActivity as the root of a new task.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;

/**
 * The first appearance tab: a grid of preset avatars for the bot's gender. Continue stores the
 * chosen avatar id in "appearance".
 */
public class DefaultAppearanceFragment extends Fragment {

    // Female avatars are numbered from 1, male ones from 1001.
    public static final int[] FEMALE_IDS = {1, 2, 3, 4, 5, 6};
    /**
     * Both tables hold six ids, so the grid has six cells for either gender.
     */
    public static final int[] MALE_IDS = {1001, 1002, 1003, 1004, 1005, 1006};

    public int[] avatarIds;
    public ImageGridAdapter imageAdapter;
    public static FirebaseAnalytics analytics;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_appearance, container, false);

        SharedPreferences prefs = getActivity().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // Any value other than "male", including the empty default when nothing is stored, picks
        // the female ids.
        avatarIds = prefs.getString("botgender", "").equals("male") ? MALE_IDS : FEMALE_IDS;
        // -1 when nothing is stored. It matches no preset, and neither does -10 (a generated
        // picture), so in both cases the loop leaves position 0 selected.
        int saved = prefs.getInt("appearance", -1);

        String[] urls = new String[avatarIds.length];
        int selected = 0;
        // Builds the URLs and finds the saved id in one pass. For example, a male bot saved as
        // 1003 gives .../1001.webp to .../1006.webp and a selected position of 2.
        for (int i = 0; i < avatarIds.length; i++) {
            urls[i] = "https://cdn.example/avatars/" + avatarIds[i] + ".webp";
            if (avatarIds[i] == saved) {
                selected = i;
            }
        }

        RecyclerView grid = view.findViewById(R.id.image_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        // Span count 2 must match the layout manager's two columns, because the decoration works
        // out each cell's column from its position. The spacing of 8 is applied as raw pixels.
        grid.addItemDecoration(new GridSpacingItemDecoration(2, 8, true));
        imageAdapter = new ImageGridAdapter(getActivity(), urls);
        imageAdapter.setSelectedPosition(selected);
        grid.setAdapter(imageAdapter);

        view.findViewById(R.id.continue_button).setOnClickListener(this::onContinueClicked);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        return view;
    }

    /**
     * Same two paths as AppearanceGeneratorFragment: an edit returns to the menu, the first setup
     * also stores "momentoPresionado" and "register" and opens the menu with "fromRegister".
     */
    private void onContinueClicked(View v) {
        SharedPreferences prefs = getActivity().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The selected grid position indexes the same avatarIds table the URLs were built from, so
        // a position maps straight back to its avatar id.
        editor.putInt("appearance", avatarIds[imageAdapter.getSelectedPosition()]);

        Intent intent = new Intent(getActivity(), MenuActivity.class);
        // CLEAR_TASK together with NEW_TASK leaves the menu as the only activity in the task,
        // dropping the setup screens behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

        if (prefs.getBoolean("register", false)) {
            // apply writes in the background. The first-setup branch uses commit instead, which
            // writes synchronously, so "register" and the timestamp are stored before the menu is
            // started.
            editor.apply();
            Toast.makeText(getActivity(), getString(R.string.modified_success), Toast.LENGTH_SHORT).show();
            startActivity(intent);
            getActivity().finish();
        } else {
            // The moment setup finished, in milliseconds since the epoch.
            editor.putLong("momentoPresionado", System.currentTimeMillis());
            editor.putBoolean("register", true);
            editor.commit();

            Bundle bundle = new Bundle();
            bundle.putBoolean("step_appearance", true);
            analytics.logEvent("step_appearance", bundle);

            intent.putExtra("fromRegister", true);
            startActivity(intent);
        }

        // Runs on both paths. On the edit path it comes after finish().
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
