/*
 * Shows a grid of every photo in the flat list AppState.albumItems and lets the user toggle each
 * photo's selection. A photo's order field is -1 when it is not selected, or the next
 * PreferenceManager counter value when it is. The static selectedCount follows each toggle. Grid
 * cells have a height of a third of the screen width and scale in until the last photo has been
 * bound once. Binding reads order back, so overlays survive recycling and adapter rebuilds.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.utils.PreferenceManager;

public class PhotoSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Static, so the count is shared by every PhotoSelectAdapter and survives building a new
     * adapter.
     */
    public static int selectedCount = 0;
    /**
     * itemCount is a snapshot of the photo count, taken once in the constructor for animateCell's
     * last-item check.
     */
    int itemCount = 0;
    ImageLoader imageLoader;
    private Context context;
    private int maxPosition = 0;
    private boolean animationSkipped = false;
    private static final Interpolator interpolator = new DecelerateInterpolator();

    public PhotoSelectAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        itemCount = getItemCount();
    }

    @Override
    public int getItemCount() {
        // Reads the shared list directly, so AppState.albumItems must not be null.
        return AppState.albumItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // There is a single row type, so every holder is bound as a photo cell.
        bindPhotoSelect(position, (PhotoSelectViewHolder) holder);
    }

    private void bindPhotoSelect(int position, PhotoSelectViewHolder holder) {
        // Loads from the item's url string with a light placeholder. It caches in memory and on
        // disk, honours EXIF orientation and decodes as RGB_565.
        imageLoader.displayImage(AppState.albumItems.get(position).url, holder.photoView,
                new DisplayImageOptions.Builder().showImageOnLoading(android.R.drawable.screen_background_light)
                        .cacheInMemory(true)
                        .cacheOnDisk(true).considerExifParams(true)

                        .bitmapConfig(Bitmap.Config.RGB_565).build());

        // The holder is the tag so that onClick can get the row's current adapter position, not a
        // position captured at bind time.
        holder.selectionView.setTag(holder);

        animateCell(holder);

        // Updated after animateCell, so the animation stops only on the bind after the last item
        // was first shown.
        if (maxPosition < position) {
            maxPosition = position;
        }

        // An order of 0 or more means selected, which shows the tick icon and a translucent dark
        // overlay.
        if (AppState.albumItems.get(position).order >= 0) {
            holder.selectionIconView.setImageResource(R.drawable.ic_select_photo);
            holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
        } else {
            // Both icon and overlay are reset because a recycled holder may still carry another
            // photo's selected look.
            holder.selectionIconView.setImageBitmap(null);
            holder.selectionView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        // Inflates the same row layout whatever viewType is passed, matching the single type
        // returned by getItemViewType.
        view = LayoutInflater.from(context).inflate(R.layout.row_photo_list, parent, false);
        holder = new PhotoSelectViewHolder(view);
        ((PhotoSelectViewHolder) holder).cellLayout = (FrameLayout) view.findViewById(R.id.flGridCell);
        ((PhotoSelectViewHolder) holder).photoView = (ImageView) view.findViewById(R.id.ivPhoto);
        // The height is the screen width divided by three, for example 360 px for 1080 px. One
        // params object is shared by the photo and the overlay so that both get the same size.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppState.getScreenWidth() / 3);
        (((PhotoSelectViewHolder) holder).photoView).setLayoutParams(param);
        ((PhotoSelectViewHolder) holder).selectionView = (ImageView) view.findViewById(R.id.ivSelection);
        ((PhotoSelectViewHolder) holder).selectionView.setOnClickListener(this);
        ((PhotoSelectViewHolder) holder).selectionView.setLayoutParams(param);
        ((PhotoSelectViewHolder) holder).selectionIconView = (ImageView) view.findViewById(R.id.ivSelectionIcon);

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSelection:
                PhotoSelectViewHolder holder = (PhotoSelectViewHolder) v.getTag();
                // Deselecting resets order to -1 and lowers selectedCount, so the count follows
                // the number of photos marked in the list.
                if (AppState.albumItems.get(holder.getAdapterPosition()).order >= 0) {
                    AppState.albumItems.get(holder.getAdapterPosition()).order = -1;
                    selectedCount--;
                    holder.selectionIconView.setImageBitmap(null);
                    holder.selectionView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    // a newly selected photo takes the next stored counter as its order
                    int counter = PreferenceManager.getCounter();
                    AppState.albumItems.get(holder.getAdapterPosition()).order = counter;
                    // The persisted counter is raised after each selection, so later selections
                    // always sort after earlier ones. With the counter at 3, the next photo gets
                    // order 3 and the counter becomes 4.
                    PreferenceManager.setCounter(counter + 1);
                    selectedCount++;
                    holder.selectionIconView.setImageResource(R.drawable.ic_select_photo);
                    holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
                }

                break;
        }
    }

    private void animateCell(PhotoSelectViewHolder holder) {
        if (!animationSkipped) {
            // With 12 photos, animation is switched off on the first bind after position 11 has
            // been bound once. That last cell still animates.
            if (maxPosition == itemCount - 1) {
                setAnimationSkipped(true);
            }

            // Scales the cell from 0 to full size over 200 ms after a 500 ms delay, with
            // deceleration.
            holder.cellLayout.setScaleY(0);
            holder.cellLayout.setScaleX(0);
            holder.cellLayout.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setStartDelay(500)
                    .start();
        }
    }

    /**
     * Lets a caller stop the entry animation early, for example before the end of the list is
     * reached.
     */
    public void setAnimationSkipped(boolean animationSkipped) {
        this.animationSkipped = animationSkipped;
    }


    public static class PhotoSelectViewHolder extends RecyclerView.ViewHolder {

        FrameLayout cellLayout;
        ImageView photoView;
        ImageView selectionView;
        ImageView selectionIconView;

        public PhotoSelectViewHolder(View view) {
            super(view);
        }
    }
}
