/*
 * Builds a screen where the user picks appearance traits for a generated character and then asks a
 * backend for portrait images that match them. onCreateView adds one tappable card per trait, and
 * each card opens a single-choice dialog; every choice is stored as an integer under
 * "appearance_<key>" in the "my_prefs" SharedPreferences. requestImages reads those same integers,
 * posts them with the stored gender and age through Retrofit, and shows the returned base64 images
 * in a grid. onContinueClicked saves the selected image, marks the appearance as generated, and
 * moves on to MenuActivity. The prefs file is the state shared by every step, so a trait key must
 * be spelled the same in the rows, the dialogs and the request body.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvalix.my.ai.girlfriend.free.MenuActivity;
import com.welvalix.my.ai.girlfriend.free.R;
import com.welvalix.my.ai.girlfriend.free.utils.RetrofitApiService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppearanceGeneratorFragment extends Fragment {
    /**
     * Rebuilt on every requestImages call, together with its own OkHttp client.
     */
    public RetrofitApiService.AiService apiService;
    public Button generateButton;
    public Button continueButton;
    public RecyclerView imageGrid;
    /**
     * Replaced by each populateImageGrid call; its selected position indexes into images.
     */
    public ImageGridAdapter imageAdapter;
    public ProgressDialog progressDialog;
    public LinearLayout contentLayout;
    /**
     * Country labels in resource order, so a label's index here is the number stored under
     * "appearance_country" and the suffix of its string resource. It stays empty until the end of
     * onCreateView.
     */
    public ArrayList<String> countryNames;
    /**
     * Image data for the grid: the generated images after a successful response, or the single
     * saved image when the screen is restored.
     */
    public String[] images;
    public String botGender;
    public int botAge;
    public TextView profileText;
    public SharedPreferences prefs;
    /**
     * Static, so it is shared by every instance of this fragment and replaced each time
     * onCreateView runs.
     */
    public static FirebaseAnalytics analytics;
    public ScrollView scrollView;

    /**
     * Adds a bearer token taken from "my_prefs". Because the token is read when each request goes
     * out, a token stored after the client was built is still used.
     */
    private okhttp3.Response authorizedRequest(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        SharedPreferences prefs = getActivity().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        String token = prefs.getString("Authorization", "");

        // Rebuilding with the original method and body keeps the request unchanged apart from the
        // replaced Authorization header.
        Request newRequest = request.newBuilder()
                .header("Authorization", "Bearer " + token)
                .method(request.method(), request.body())
                .build();

        return chain.proceed(newRequest);
    }

    private void onGenerateClicked(View v) {
        // The button stays disabled until a callback re-enables it, so a second tap cannot queue a
        // duplicate request while one is in flight.
        generateButton.setEnabled(false);
        requestImages();
    }

    private void onContinueClicked(View v) {
        SharedPreferences.Editor editor = prefs.edit();

        // populateImageGrid sets the selection to 0, so this index always points into images once
        // the grid has been filled.
        int option =  imageAdapter.getSelectedPosition();
        String base64Data = images[option];
        // -10 flags that the appearance is a saved generated image; onCreateView checks for this
        // value to show that image again.
        editor.putInt("appearance", -10);
        editor.putString("appearance_base64", base64Data);
        editor.apply();

        SharedPreferences appPrefs = getActivity().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        // "register" separates editing an existing character from finishing first-time setup; the
        // else branch sets it to true, so later visits take the first branch.
        boolean modifiedBot = appPrefs.getBoolean("register", false);

        if (modifiedBot) {
            Intent intent = new Intent(getActivity(), MenuActivity.class);
            // Clearing the task leaves MenuActivity as the only activity, so Back cannot return to
            // this setup flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            Toast.makeText(getActivity(), getString(R.string.modified_success), Toast.LENGTH_SHORT).show();
            startActivity(intent);
            getActivity().finish();
        }
        else {
            // The editor from above is reused; its second apply writes the timestamp next to the
            // image data already saved.
            editor.putLong("momentoPresionado", System.currentTimeMillis());
            editor.apply();

            Bundle bundle = new Bundle();
            bundle.putBoolean("step_appearance", true);
            analytics.logEvent("step_appearance", bundle);

            Intent intent = new Intent(getActivity(), MenuActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("fromRegister", true);
            SharedPreferences preferences = getActivity().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
            // commit writes synchronously, so the flag is on disk before MenuActivity starts and
            // reads it.
            preferences.edit().putBoolean("register", true).commit();

            startActivity(intent);
        }

        // Runs in both branches, so both navigations slide in the same way.
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Shows a blocking progress dialog, builds a JSON body from the stored traits, and sends it
     * asynchronously. The dialog cannot be cancelled by the user and is dismissed only in the
     * callbacks, and only while the activity is still alive.
     */
    public final void requestImages() {
        progressDialog.setTitle(getResources().getString(R.string.loading_generator));
        progressDialog.setMessage(getResources().getString(R.string.wait_generator));
        progressDialog.setCancelable(false);
        progressDialog.show();

        JsonObject requestBody = new JsonObject();

        // These 28 keys match the rows added in onCreateView, and each is sent as its stored
        // index. For "country" that index follows countryNames order, not the sorted order shown
        // in the dialog.
        String[] keys = new String[] {"ethnicity", "country", "bodytypes", "skintone", "facetypes", "makeup",
                "hairstyle", "haircolor", "eyetypes", "eyecolor", "eyesizes", "eyebrows", "beard", "beard_color",
                "moustachetypes", "lipstype", "lipscolor", "nosetypes", "eartypes", "earaccessories", "faceaccessories",
                "bodyaccessories", "superiorclothes", "bottomclothes", "clothesstyle", "mood", "action", "background"
        };

        requestBody.addProperty("gender", botGender);
        requestBody.addProperty("age", botAge);

        for (String key : keys) {
            // A trait the user never opened is sent as 0, the same default the rows and dialogs
            // display.
            int value = prefs.getInt("appearance_" + key, 0);
            requestBody.addProperty(key, value);
        }

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Logging runs before the auth header is added so the token stays out of the log
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .addInterceptor(this::authorizedRequest)
                .connectTimeout(50L, TimeUnit.SECONDS)
                .readTimeout(50L, TimeUnit.SECONDS)
                .writeTimeout(50L, TimeUnit.SECONDS)
                .build();

        // The service is bound to the client above, so every call carries the logging and auth
        // interceptors and the 50-second timeouts.
        apiService = new Retrofit.Builder()
                .baseUrl("https://api.backend.example/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetrofitApiService.AiService.class);

        apiService.getImages(requestBody).enqueue(new Callback<JsonObject>() {

            //Fail request
            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                // The callback can arrive after the user has left; returning early skips touching
                // the dialog and views of a detached or finishing activity.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                progressDialog.dismiss();
                generateButton.setEnabled(true);
                // Hides the keyboard before the error dialog so the dialog is not partly covered.
                hideKeyboard();

                // A failure while showing the dialog is only printed, so a failed request never
                // crashes the screen.
                try {
                    MessageDialogs.show(getActivity(), getString(R.string.server_error),
                            R.drawable.message);
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }
            }

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                progressDialog.dismiss();
                generateButton.setEnabled(true);
                hideKeyboard();

                // Non-2xx responses take the else branch and show the same server-error message as
                // a network failure.
                if (response.isSuccessful()) {
                    JsonObject body = response.body();
                    JsonArray imagesData = body.getAsJsonArray("images");

                    // Only the first two entries of "images" are kept; each is a string that
                    // ImageGridAdapter receives as-is.
                    images = new String[]{
                            imagesData.get(0).getAsString(),
                            imagesData.get(1).getAsString()
                    };

                    // true makes Continue visible, since a newly generated image can now be
                    // chosen.
                    populateImageGrid(true);

                    // Posting defers the scroll until the queued layout pass has run, so
                    // FOCUS_DOWN reaches the bottom of the content, including the filled grid.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
                else {
                    try {
                        MessageDialogs.show(getActivity(), getString(R.string.server_error),
                                R.drawable.message);
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Stores the option picked in a dialog, updates the card's value text, and closes the dialog.
     */
    private void saveAppearanceChoice(
            String key,
            int count,
            SharedPreferences prefs,
            TextView valueView,
            DialogInterface dialog,
            int which) {
        int option;
        // The country dialog lists labels in sorted order, so its position must be turned back
        // into the resource-order index before it is stored.
        if (key.equals("country")) {
            String selectedCountry = getOptionLabels(key, count)[which];

            // Example: if the dialog's position 1 shows the label of appearance_country_37, then
            // 37 is stored, and the lookup below reads appearance_country_37 again.
            option = countryNames.indexOf(selectedCountry);
        } else {
            option = which;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appearance_" + key, option);
        editor.apply();

        // The stored index is also the suffix of the string resource that holds its label, so the
        // card always shows the name of what was saved.
        String name = "appearance_" + key + "_" + option;
        String value = getString(getResources().getIdentifier(name, "string", getActivity().getPackageName()));

        valueView.setText(value);
        dialog.dismiss();
    }

    /**
     * Opens the single-choice dialog for one trait with its current value pre-checked; tapping an
     * entry saves it right away, with no confirm button.
     */
    private void showAppearanceDialog(
            SharedPreferences prefs,
            String key,
            int count,
            TextView valueView,
            View view) {
        // Defaults to 0, matching what addAppearanceRow shows for a trait that was never set.
        int option = prefs.getInt("appearance_" + key, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // For keys other than "country" the list has count + 1 labels, so a stored value from 0 to
        // count maps straight to a checked position.
        String[] labels = getOptionLabels(key, count);
        // Countries are listed sorted, so the stored index is mapped to its position in that list
        if (key.equals("country") && option >= 0 && option < countryNames.size()) {
            option = Arrays.asList(labels).indexOf(countryNames.get(option));
        }

        // If the country lookup finds no matching label, option becomes -1, and the dialog opens
        // with no entry checked.
        builder
                .setTitle(getActivity().getString(R.string.select_an_option))
                .setSingleChoiceItems(labels, option, (dialog, which) -> {
                    saveAppearanceChoice(key, count, prefs, valueView, dialog, which);
                })
                .show();
    }

    /**
     * Adds one card to contentLayout with the trait's title, a change icon, and the label of its
     * stored option. The key selects the string resources "appearance_<key>_title" and
     * "appearance_<key>_<n>", so both must exist for each n from 0 to count.
     */
    public void addAppearanceRow(String key, int count) {
        CardView cardView = new CardView(getActivity());
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 8, 0, 8);
        cardView.setLayoutParams(cardParams);

        LinearLayout innerLayout = new LinearLayout(getActivity());
        innerLayout.setOrientation(LinearLayout.VERTICAL);

        // Sizes are given in dp and converted to pixels. For example, at density 2.75 the padding
        // becomes 22 px, and the bottom padding becomes 44 px.
        float scale = getResources().getDisplayMetrics().density;
        int padding = (int) (8 * scale);
        innerLayout.setPadding(padding, padding, padding, padding * 2);

        cardView.addView(innerLayout);

        RelativeLayout titleRow = new RelativeLayout(getActivity());
        innerLayout.addView(titleRow);

        TextView titleView = new TextView(getActivity());

        String titleName = "appearance_" + key + "_title";
        // getIdentifier resolves the resource name at runtime, so each key must have a matching
        // title resource.
        String title = getString(getResources().getIdentifier(titleName, "string", getActivity().getPackageName()));
        titleView.setText(title);

        titleView.setTextSize(18);
        titleView.setTextColor(Color.BLACK);
        titleRow.addView(titleView);

        ImageView iconView = new ImageView(getActivity());
        // The icon is a 32 dp square pinned to the end of the title row, on the opposite side from
        // the title text.
        int iconSize = (int) (32 * scale);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        iconView.setLayoutParams(iconParams);
        iconView.setBackgroundResource(R.drawable.change);
        titleRow.addView(iconView);

        TextView valueView = new TextView(getActivity());
        valueView.setTextSize(16);
        valueView.setTextColor(Color.BLACK);
        valueView.setId(View.generateViewId());
        innerLayout.addView(valueView);

        // Cards are appended in call order, so the order of addAppearanceRow calls in onCreateView
        // sets their order on screen.
        contentLayout.addView(cardView);

        SharedPreferences prefs = getActivity().getSharedPreferences(
                "my_prefs",
                Context.MODE_PRIVATE);

        // The row is built before any dialog can run, so it shows the stored value or option 0.
        int option = prefs.getInt("appearance_" + key, 0);

        String subtitleName = "appearance_" + key + "_" + option;
        String subtitle = getString(getResources().getIdentifier(subtitleName, "string", getActivity().getPackageName()));

        valueView.setText(subtitle);

        // The click listener captures this card's valueView, so a choice updates only the card
        // that was tapped.
        cardView.setOnClickListener(v -> showAppearanceDialog(prefs, key, count, valueView, v));
    }

    /**
     * Only acts when some view holds focus; otherwise there is no window token to pass to the
     * input method manager.
     */
    public final void hideKeyboard() {
        View view = getActivity().getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Creates a new adapter over the current images and selects the first one, so Continue always
     * has a valid selection. Continue is shown only when asked, which lets a restored,
     * already-saved image be shown without offering to save it again.
     */
    public final void populateImageGrid(boolean showContinue) {
        imageAdapter = new ImageGridAdapter(getActivity(), images);
        imageAdapter.setSelectedPosition(0);

        imageGrid.setAdapter(imageAdapter);
        // The selection is set again after attaching the adapter, so position 0 is still selected
        // once the grid is bound.
        imageAdapter.setSelectedPosition(0);

        if (showContinue) {
            continueButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the layout, wires the views and listeners, builds all trait rows, restores a saved
     * generated image, and finally fills countryNames.
     */
    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup viewGroup,
            @Nullable Bundle bundle) {
        View view = layoutInflater.inflate(
                R.layout.fragment_appearance_generator,
                viewGroup,
                false);

        countryNames = new ArrayList<>();

        progressDialog = new ProgressDialog(getActivity());
        generateButton = view.findViewById(R.id.buttonGenerate);
        continueButton = view.findViewById(R.id.continue_button);
        contentLayout = view.findViewById(R.id.content);
        profileText = view.findViewById(R.id.ai_girlfriend_profile);
        scrollView = view.findViewById(R.id.scrollView);

        // Gender and age come from earlier setup steps; age defaults to 21 and an unknown gender
        // value shows the non-binary label.
        prefs = getActivity().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
        botGender = prefs.getString("botgender", "");
        botAge = prefs.getInt("botage", 21);

        String genderLabel;

        // Only "male" and "female" get their own label; any other stored value, including a
        // missing one, falls through to non-binary.
        if (botGender.equals("male")) {
            genderLabel = getActivity().getString(R.string.male);
        } else if (botGender.equals("female")) {
            genderLabel = getActivity().getString(R.string.female);
        } else {
            genderLabel = getActivity().getString(R.string.non_binary);
        }

        profileText.setText(genderLabel + ", " + botAge);

        // Continue stays hidden until populateImageGrid(true) runs after a successful generation.
        continueButton.setVisibility(View.GONE);

        generateButton.setOnClickListener(v -> onGenerateClicked(v));

        analytics = FirebaseAnalytics.getInstance(getActivity());

        // Obtener el ancho de la pantalla en dp
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Columns are chosen from the screen width in dp divided by a 156 dp minimum. For example,
        // a 411 dp wide screen gives 411 / 156 = 2.63, which truncates to 2 columns.
        float widthInDp = metrics.widthPixels / metrics.density;
        // Definir el ancho mínimo de cada elemento de la cuadrícula
        float minColumnWidth = 156; // Ancho mínimo en dp
        // Calcular el número de columnas
        int spanCount = (int) (widthInDp / minColumnWidth);

        imageGrid = view.findViewById(R.id.image_grid);
        imageGrid.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));

        int spacing = 8;
        // The same spanCount is passed to the decoration, so its spacing lines up with the grid's
        // columns.
        imageGrid.addItemDecoration(new GridSpacingItemDecoration(spanCount, spacing, true));

        // count is the highest option index, not the number of options: for example, "eyesizes"
        // with 3 offers labels 0 to 3, four in all.
        addAppearanceRow("ethnicity", 13);
        // For "country", getOptionLabels ignores count and uses the size of countryNames (197
        // entries, 0 to 196).
        addAppearanceRow("country", 196);
        addAppearanceRow("bodytypes", 6);
        addAppearanceRow("skintone", 7);
        addAppearanceRow("facetypes", 6);
        addAppearanceRow("makeup", 9);
        addAppearanceRow("hairstyle", 30);
        addAppearanceRow("haircolor", 8);
        addAppearanceRow("eyetypes", 5);
        addAppearanceRow("eyecolor", 6);
        addAppearanceRow("eyesizes", 3);
        addAppearanceRow("eyebrows", 4);
        addAppearanceRow("beard", 5);
        addAppearanceRow("beard_color", 5);
        addAppearanceRow("moustachetypes", 8);
        addAppearanceRow("lipstype", 8);
        addAppearanceRow("lipscolor", 7);
        addAppearanceRow("nosetypes", 8);
        addAppearanceRow("eartypes", 7);
        addAppearanceRow("earaccessories", 8);
        addAppearanceRow("faceaccessories", 8);
        addAppearanceRow("bodyaccessories", 7);
        addAppearanceRow("superiorclothes", 30);
        addAppearanceRow("bottomclothes", 30);
        addAppearanceRow("clothesstyle", 36);
        addAppearanceRow("mood", 9);
        addAppearanceRow("action", 5);
        addAppearanceRow("background", 30);

        // Set here so the saved-image path below can still show the grid with Continue hidden.
        continueButton.setOnClickListener((v) -> onContinueClicked(v));


        // -1 is only a default meaning nothing was saved; just -10, written by onContinueClicked,
        // restores a saved image.
        int option = prefs.getInt("appearance", -1);

        if (option == -10){
            String base64Data = prefs.getString("appearance_base64", "");
            // The restored grid holds a single saved image, so index 0 is the only valid
            // selection.
            images = new String[] { base64Data };

            populateImageGrid(false);
        }

        // countryNames is filled only after the rows are built; the rows do not read it while
        // being created, only when a country card's dialog opens or a choice is saved.
        countryNames.addAll(Arrays.asList(new String[]{
                getString(R.string.appearance_country_0),
                getString(R.string.appearance_country_1),
                getString(R.string.appearance_country_2),
                getString(R.string.appearance_country_3),
                getString(R.string.appearance_country_4),
                getString(R.string.appearance_country_5),
                getString(R.string.appearance_country_6),
                getString(R.string.appearance_country_7),
                getString(R.string.appearance_country_8),
                getString(R.string.appearance_country_9),
                getString(R.string.appearance_country_10),
                getString(R.string.appearance_country_11),
                getString(R.string.appearance_country_12),
                getString(R.string.appearance_country_13),
                getString(R.string.appearance_country_14),
                getString(R.string.appearance_country_15),
                getString(R.string.appearance_country_16),
                getString(R.string.appearance_country_17),
                getString(R.string.appearance_country_18),
                getString(R.string.appearance_country_19),
                getString(R.string.appearance_country_20),
                getString(R.string.appearance_country_21),
                getString(R.string.appearance_country_22),
                getString(R.string.appearance_country_23),
                getString(R.string.appearance_country_24),
                getString(R.string.appearance_country_25),
                getString(R.string.appearance_country_26),
                getString(R.string.appearance_country_27),
                getString(R.string.appearance_country_28),
                getString(R.string.appearance_country_29),
                getString(R.string.appearance_country_30),
                getString(R.string.appearance_country_31),
                getString(R.string.appearance_country_32),
                getString(R.string.appearance_country_33),
                getString(R.string.appearance_country_34),
                getString(R.string.appearance_country_35),
                getString(R.string.appearance_country_36),
                getString(R.string.appearance_country_37),
                getString(R.string.appearance_country_38),
                getString(R.string.appearance_country_39),
                getString(R.string.appearance_country_40),
                getString(R.string.appearance_country_41),
                getString(R.string.appearance_country_42),
                getString(R.string.appearance_country_43),
                getString(R.string.appearance_country_44),
                getString(R.string.appearance_country_45),
                getString(R.string.appearance_country_46),
                getString(R.string.appearance_country_47),
                getString(R.string.appearance_country_48),
                getString(R.string.appearance_country_49),
                getString(R.string.appearance_country_50),
                getString(R.string.appearance_country_51),
                getString(R.string.appearance_country_52),
                getString(R.string.appearance_country_53),
                getString(R.string.appearance_country_54),
                getString(R.string.appearance_country_55),
                getString(R.string.appearance_country_56),
                getString(R.string.appearance_country_57),
                getString(R.string.appearance_country_58),
                getString(R.string.appearance_country_59),
                getString(R.string.appearance_country_60),
                getString(R.string.appearance_country_61),
                getString(R.string.appearance_country_62),
                getString(R.string.appearance_country_63),
                getString(R.string.appearance_country_64),
                getString(R.string.appearance_country_65),
                getString(R.string.appearance_country_66),
                getString(R.string.appearance_country_67),
                getString(R.string.appearance_country_68),
                getString(R.string.appearance_country_69),
                getString(R.string.appearance_country_70),
                getString(R.string.appearance_country_71),
                getString(R.string.appearance_country_72),
                getString(R.string.appearance_country_73),
                getString(R.string.appearance_country_74),
                getString(R.string.appearance_country_75),
                getString(R.string.appearance_country_76),
                getString(R.string.appearance_country_77),
                getString(R.string.appearance_country_78),
                getString(R.string.appearance_country_79),
                getString(R.string.appearance_country_80),
                getString(R.string.appearance_country_81),
                getString(R.string.appearance_country_82),
                getString(R.string.appearance_country_83),
                getString(R.string.appearance_country_84),
                getString(R.string.appearance_country_85),
                getString(R.string.appearance_country_86),
                getString(R.string.appearance_country_87),
                getString(R.string.appearance_country_88),
                getString(R.string.appearance_country_89),
                getString(R.string.appearance_country_90),
                getString(R.string.appearance_country_91),
                getString(R.string.appearance_country_92),
                getString(R.string.appearance_country_93),
                getString(R.string.appearance_country_94),
                getString(R.string.appearance_country_95),
                getString(R.string.appearance_country_96),
                getString(R.string.appearance_country_97),
                getString(R.string.appearance_country_98),
                getString(R.string.appearance_country_99),
                getString(R.string.appearance_country_100),
                getString(R.string.appearance_country_101),
                getString(R.string.appearance_country_102),
                getString(R.string.appearance_country_103),
                getString(R.string.appearance_country_104),
                getString(R.string.appearance_country_105),
                getString(R.string.appearance_country_106),
                getString(R.string.appearance_country_107),
                getString(R.string.appearance_country_108),
                getString(R.string.appearance_country_109),
                getString(R.string.appearance_country_110),
                getString(R.string.appearance_country_111),
                getString(R.string.appearance_country_112),
                getString(R.string.appearance_country_113),
                getString(R.string.appearance_country_114),
                getString(R.string.appearance_country_115),
                getString(R.string.appearance_country_116),
                getString(R.string.appearance_country_117),
                getString(R.string.appearance_country_118),
                getString(R.string.appearance_country_119),
                getString(R.string.appearance_country_120),
                getString(R.string.appearance_country_121),
                getString(R.string.appearance_country_122),
                getString(R.string.appearance_country_123),
                getString(R.string.appearance_country_124),
                getString(R.string.appearance_country_125),
                getString(R.string.appearance_country_126),
                getString(R.string.appearance_country_127),
                getString(R.string.appearance_country_128),
                getString(R.string.appearance_country_129),
                getString(R.string.appearance_country_130),
                getString(R.string.appearance_country_131),
                getString(R.string.appearance_country_132),
                getString(R.string.appearance_country_133),
                getString(R.string.appearance_country_134),
                getString(R.string.appearance_country_135),
                getString(R.string.appearance_country_136),
                getString(R.string.appearance_country_137),
                getString(R.string.appearance_country_138),
                getString(R.string.appearance_country_139),
                getString(R.string.appearance_country_140),
                getString(R.string.appearance_country_141),
                getString(R.string.appearance_country_142),
                getString(R.string.appearance_country_143),
                getString(R.string.appearance_country_144),
                getString(R.string.appearance_country_145),
                getString(R.string.appearance_country_146),
                getString(R.string.appearance_country_147),
                getString(R.string.appearance_country_148),
                getString(R.string.appearance_country_149),
                getString(R.string.appearance_country_150),
                getString(R.string.appearance_country_151),
                getString(R.string.appearance_country_152),
                getString(R.string.appearance_country_153),
                getString(R.string.appearance_country_154),
                getString(R.string.appearance_country_155),
                getString(R.string.appearance_country_156),
                getString(R.string.appearance_country_157),
                getString(R.string.appearance_country_158),
                getString(R.string.appearance_country_159),
                getString(R.string.appearance_country_160),
                getString(R.string.appearance_country_161),
                getString(R.string.appearance_country_162),
                getString(R.string.appearance_country_163),
                getString(R.string.appearance_country_164),
                getString(R.string.appearance_country_165),
                getString(R.string.appearance_country_166),
                getString(R.string.appearance_country_167),
                getString(R.string.appearance_country_168),
                getString(R.string.appearance_country_169),
                getString(R.string.appearance_country_170),
                getString(R.string.appearance_country_171),
                getString(R.string.appearance_country_172),
                getString(R.string.appearance_country_173),
                getString(R.string.appearance_country_174),
                getString(R.string.appearance_country_175),
                getString(R.string.appearance_country_176),
                getString(R.string.appearance_country_177),
                getString(R.string.appearance_country_178),
                getString(R.string.appearance_country_179),
                getString(R.string.appearance_country_180),
                getString(R.string.appearance_country_181),
                getString(R.string.appearance_country_182),
                getString(R.string.appearance_country_183),
                getString(R.string.appearance_country_184),
                getString(R.string.appearance_country_185),
                getString(R.string.appearance_country_186),
                getString(R.string.appearance_country_187),
                getString(R.string.appearance_country_188),
                getString(R.string.appearance_country_189),
                getString(R.string.appearance_country_190),
                getString(R.string.appearance_country_191),
                getString(R.string.appearance_country_192),
                getString(R.string.appearance_country_193),
                getString(R.string.appearance_country_194),
                getString(R.string.appearance_country_195),
                getString(R.string.appearance_country_196),
        }));

        return view;
    }

    /**
     * Returns the dialog labels for a trait, indexed by dialog position.
     */
    public final String[] getOptionLabels(String key, int count) {
        String[] options;

        // Entry 0 stays first and the remaining countries are sorted, so the dialog order differs
        // from the stored index order that showAppearanceDialog and saveAppearanceChoice translate
        // between.
        if (key.equals("country")) {
            ArrayList<String> temp = new ArrayList<>(countryNames);
            // Removed before sorting and put back at position 0 afterwards, so it never moves into
            // the alphabetical order.
            temp.remove(0);

            // Natural String ordering compares UTF-16 code units, so uppercase letters sort before
            // lowercase ones and accented letters after plain ones.
            Collections.sort(temp);

            temp.add(0, getActivity().getString(R.string.appearance_country_0));

            options = new String[temp.size()];
            temp.toArray(options);
        }
        else {
            // The loop bound is inclusive (i <= count), hence count + 1 slots.
            options = new String[count + 1];

            for (int i = 0; i <= count; i++) {
                String name = "appearance_" + key + "_" + i;
                // Every index from 0 to count must have an "appearance_<key>_<i>" string resource
                // to look up.
                String value = getString(getResources().getIdentifier(name, "string",
                        getActivity().getPackageName()));

                options[i] = value;
            }
        }

        return options;
    }
}
