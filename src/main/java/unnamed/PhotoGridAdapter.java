/*
 * Shows a three-column-sized grid of the photos in one bucket,
 * AppState.albumBuckets.get(albumIndex), and lets the user toggle each photo's selection.
 * Selection lives on the shared image objects as index: -1 means not selected, and any value of 0
 * or more is the photo's selection order. Because of that, rebinding or rebuilding the adapter
 * restores each overlay. Each toggle also adjusts the static selectedCount and the bucket's own
 * selectedCount, then refreshes DisplayAlbumActivity's title. Cells scale in on the first pass
 * through the list until the last photo has been bound once.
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
import picture.videomakerthree.tovideo.activity.DisplayAlbumActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;

public class PhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Static, so it is shared by every PhotoGridAdapter and is not reset when a new adapter is
     * built.
     */
    public static int selectedCount = 0;
    /**
     * count is a snapshot of the image count taken in the constructor. animateCell uses it to
     * detect the last photo, and it does not follow later changes to the list.
     */
    int albumIndex = 0, count = 0;
    ImageLoader imageLoader;
    private Context context;
    /**
     * The highest position bound so far. It is updated only after animateCell runs for the current
     * bind.
     */
    private int maxPosition = 0;
    private boolean animationSkipped = false;
    private static final Interpolator interpolator = new DecelerateInterpolator();

    public PhotoGridAdapter(Context context, ImageLoader imageLoader, int albumIndex) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.albumIndex = albumIndex;
        this.count = getItemCount();
    }

    @Override
    public int getItemCount() {
        // Only checks that some bucket exists; albumIndex still has to be a valid index into
        // albumBuckets.
        if (AppState.albumBuckets.size() > 0) {
            return AppState.albumBuckets.get(albumIndex).images.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoGridViewHolder photoGridViewHolder = (PhotoGridViewHolder) holder;

        if (getItemViewType(position) == 1) {
            bindPhoto(position, photoGridViewHolder);
        } else if (getItemViewType(position) == 2) {
            bindEmptyRow(photoGridViewHolder);
        }
    }

    private void bindPhoto(int position, PhotoGridViewHolder holder) {
        imageLoader.displayImage(AppState.albumBuckets.get(albumIndex).images.get(position).uri.toString(), holder.photoView,
                new DisplayImageOptions.Builder().showImageOnLoading(android.R.drawable.screen_background_light)
                        .cacheInMemory(true)
                        .cacheOnDisk(true).considerExifParams(true)

                        .bitmapConfig(Bitmap.Config.RGB_565).build());

        // Tags the holder itself rather than a position, so onClick can ask for getAdapterPosition
        // at tap time.
        holder.selectionView.setTag(holder);

        // The last cell still animates. For 10 photos, maxPosition becomes 9 after position 9 is
        // bound, and animation is switched off on the next bind after that.
        animateCell(holder);

        if (maxPosition < position) {
            maxPosition = position;
        }

        // An index of 0 or more marks a selected photo, so it gets the tick icon and a translucent
        // dark overlay.
        if (AppState.albumBuckets.get(albumIndex).images.get(position).index >= 0) {
            holder.selectionIconView.setImageResource(R.drawable.ic_select_photo);
            holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
        } else {
            // Clears the icon and overlay explicitly, since a recycled holder may still show a
            // previous photo's selection.
            holder.selectionIconView.setImageBitmap(null);
            holder.selectionView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.row_photo_list, parent, false);
            holder = new PhotoGridViewHolder(view);
            ((PhotoGridViewHolder) holder).cellLayout = (FrameLayout) view.findViewById(R.id.flGridCell);
            ((PhotoGridViewHolder) holder).photoView = (ImageView) view.findViewById(R.id.ivPhoto);
            // The cell height is a third of the screen width, for example 360 px on a 1080 px
            // screen. The same params object sizes both the photo and the selection overlay, so
            // the overlay covers the photo exactly.
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppState.getScreenWidth() / 3);
            (((PhotoGridViewHolder) holder).photoView).setLayoutParams(param);
            ((PhotoGridViewHolder) holder).selectionView = (ImageView) view.findViewById(R.id.ivSelection);
            ((PhotoGridViewHolder) holder).selectionView.setOnClickListener(this);
            ((PhotoGridViewHolder) holder).selectionView.setLayoutParams(param);
            ((PhotoGridViewHolder) holder).selectionIconView = (ImageView) view.findViewById(R.id.ivSelectionIcon);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    private void bindEmptyRow(PhotoGridViewHolder holder) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSelection:
                PhotoGridViewHolder holder = (PhotoGridViewHolder) v.getTag();

                // Deselecting sets index back to -1 and lowers both the global count and the
                // bucket's count, keeping them in step with the overlays.
                if (AppState.albumBuckets.get(albumIndex).images.get(holder.getAdapterPosition()).index >= 0) {
                    AppState.albumBuckets.get(albumIndex).images.get(holder.getAdapterPosition()).index = -1;
                    selectedCount--;
                    holder.selectionIconView.setImageBitmap(null);
                    holder.selectionView.setBackgroundColor(Color.TRANSPARENT);

                    AppState.albumBuckets.get(albumIndex).selectedCount--;
                    DisplayAlbumActivity.updateTitle();
                } else {
                    // a newly selected photo takes the next stored counter as its order
                    int counter = PreferenceManager.getCounter();
                    AppState.albumBuckets.get(albumIndex).images.get(holder.getAdapterPosition()).index = counter;
                    // The stored counter only grows; deselecting never lowers it. With the counter
                    // at 5, selecting A then B gives A index 5 and B index 6, and the counter ends
                    // at 7.
                    PreferenceManager.setCounter(counter + 1);
                    selectedCount++;
                    holder.selectionIconView.setImageResource(R.drawable.ic_select_photo);
                    holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
                    AppState.albumBuckets.get(albumIndex).selectedCount++;
                    // The title is refreshed after each toggle so that it reflects the new counts.
                    DisplayAlbumActivity.updateTitle();
                }

                break;
        }
    }

    /**
     * Each cell starts at scale 0 and grows to full size over 200 ms after a 500 ms delay, slowing
     * as it finishes.
     */
    private void animateCell(PhotoGridViewHolder holder) {
        if (!animationSkipped) {
            if (maxPosition == count - 1) {
                setAnimationSkipped(true);
            }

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
     * Public so that a caller can switch the entry animation off before the last cell has been
     * reached.
     */
    public void setAnimationSkipped(boolean animationSkipped) {
        this.animationSkipped = animationSkipped;
    }


    public static class PhotoGridViewHolder extends RecyclerView.ViewHolder {

        FrameLayout cellLayout;
        ImageView photoView;
        ImageView selectionView;
        ImageView selectionIconView;

        public PhotoGridViewHolder(View view) {
            super(view);
        }
    }
}
