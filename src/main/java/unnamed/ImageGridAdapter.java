package unnamed;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.welvalix.my.ai.girlfriend.free.R;

/**
 * A grid of pictures with one selected at a time; tapping a picture selects it. Each entry is a
 * web address (preset avatars) or base64 image data (generated pictures).
 */
public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageHolder> {

    public final Context context;
    public final String[] images;
    /**
     * Stays NO_POSITION (-1) until a caller selects a cell; until then no cell is framed.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;

    public ImageGridAdapter(Context context, String[] images) {
        this.context = context;
        this.images = images;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Refreshes the whole grid, because both the previously selected cell and the new one
        // change their frame.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ImageHolder(LayoutInflater.from(context).inflate(R.layout.item_image_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
        String image = images[position];

        // Only strings with this exact prefix go to Glide; everything else is treated as base64
        // data.
        if (image.startsWith("https://")) {
            Glide.with(context).load(image).into(holder.image);
        } else {
            // Base64.decode throws IllegalArgumentException on malformed input. If the bytes
            // aren't an image, decodeByteArray returns null, which leaves the cell without a
            // picture.
            byte[] bytes = Base64.decode(image, Base64.DEFAULT);
            holder.image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }

        // The selected picture gets a coloured frame.
        holder.itemView.setBackgroundColor(position == selectedPosition ? Color.parseColor("#E91E63") : Color.TRANSPARENT);
        // The position is read when the cell is tapped rather than when it was bound, since the
        // cell may have been rebound to another entry in the meantime.
        holder.itemView.setOnClickListener(v -> setSelectedPosition(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return images.length;
    }

    public static class ImageHolder extends RecyclerView.ViewHolder {

        public final ImageView image;

        public ImageHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }
}
