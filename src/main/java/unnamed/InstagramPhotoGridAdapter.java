/*
 * Binds AppState.albumItems to a RecyclerView grid, and tapping a cell's overlay toggles that
 * item's selection. Selecting gives the item an order from a counter kept in PreferenceManager,
 * and deselecting sets the order to -1. Both adjust the static and AppState counts and refresh the
 * activity title. Cells scale in as they are bound, until the highest bound position reaches the
 * last index known at construction.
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
import picture.videomakerthree.tovideo.ideas.InstaMovieMakerActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;

public class InstagramPhotoGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Static, so it is shared by every adapter instance and survives a new adapter being created.
     */
    public static int selectedCount = 0;
    /**
     * Snapshot of the list size taken in the constructor. animateCell compares against it, so
     * later growth of albumItems does not move the point where animation stops.
     */
    int itemCount = 0;
    private Context context;
    ImageLoader imageLoader;
    private boolean animationDone = false;
    private int maxPosition = 0;

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout cellLayout;
        ImageView photoView;
        ImageView selectionIcon;
        ImageView selectionView;

        public PhotoViewHolder(View view) {
            super(view);
        }
    }

    public InstagramPhotoGridAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.itemCount = getItemCount();
    }

    @Override
    public int getItemCount() {
        return AppState.albumItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder vh = (PhotoViewHolder) holder;
        if (getItemViewType(position) == 1) {
            bindPhoto(position, vh);
        } else if (getItemViewType(position) == 2) {
            bindPlaceholder(vh);
        }
    }

    private void bindPlaceholder(PhotoViewHolder vh) {
    }

    private void bindPhoto(int position, PhotoViewHolder vh) {
        // Shows the placeholder while loading, caches in memory and on disk, and decodes as
        // RGB_565, which uses two bytes per pixel instead of four.
        this.imageLoader.displayImage(AppState.albumItems.get(position).url, vh.photoView, new DisplayImageOptions.Builder().showImageOnLoading(android.R.drawable.screen_background_light).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build());
        // One listener serves every overlay, so onClick reads the holder back from this tag to
        // find the adapter position.
        vh.selectionView.setTag(vh);
        // Runs before maxPosition is updated. With 10 items, binding position 9 still animates and
        // records 9. The next bind sees 9 == itemCount - 1, animates once more, then turns
        // animation off.
        animateCell(vh);
        if (this.maxPosition < position) {
            this.maxPosition = position;
        }
        // An order of 0 or more marks a selected item. Both branches set the icon and overlay
        // because holders are recycled and may still show a previous item's state.
        if (AppState.albumItems.get(position).order >= 0) {
            vh.selectionIcon.setImageResource(R.drawable.ic_select_photo);
            vh.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
            return;
        }
        vh.selectionIcon.setImageBitmap(null);
        vh.selectionView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PhotoViewHolder vh = null;
        if (viewType == 1) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.row_photo_list, parent, false);
            vh = new PhotoViewHolder(view);
            vh.cellLayout = (FrameLayout) view.findViewById(R.id.flGridCell);
            vh.photoView = (ImageView) view.findViewById(R.id.ivPhoto);
            // Shared params give the photo and its overlay a full-width cell a third of the screen
            // width tall, 360 for a 1080 screen.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppState.getScreenWidth() / 3);
            vh.photoView.setLayoutParams(params);
            vh.selectionView = (ImageView) view.findViewById(R.id.ivSelection);
            vh.selectionView.setOnClickListener(this);
            vh.selectionView.setLayoutParams(params);
            vh.selectionIcon = (ImageView) view.findViewById(R.id.ivSelectionIcon);
        }
        return vh;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivSelection) {
            PhotoViewHolder vh = (PhotoViewHolder) v.getTag();
            if (AppState.albumItems.get(vh.getAdapterPosition()).order >= 0) {
                AppState.albumItems.get(vh.getAdapterPosition()).order = -1;
                selectedCount--;
                vh.selectionIcon.setImageBitmap(null);
                vh.selectionView.setBackgroundColor(Color.TRANSPARENT);
                AppState.selectedCount--;
                InstaMovieMakerActivity.updateTitle();
                return;
            }
            // The counter is read, stored on the item and written back plus one. If it is 5, this
            // item gets order 5 and the next selection gets 6; deselecting never lowers it.
            int counter = PreferenceManager.getCounter();
            AppState.albumItems.get(vh.getAdapterPosition()).order = counter;
            PreferenceManager.setCounter(counter + 1);
            selectedCount++;
            vh.selectionIcon.setImageResource(R.drawable.ic_select_photo);
            vh.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
            AppState.selectedCount++;
            InstaMovieMakerActivity.updateTitle();
        }
    }

    public void setAnimationDone(boolean value) {
        this.animationDone = value;
    }

    private void animateCell(PhotoViewHolder vh) {
        if (!this.animationDone) {
            if (this.maxPosition == this.itemCount - 1) {
                setAnimationDone(true);
            }
            vh.cellLayout.setScaleY(0.0f);
            vh.cellLayout.setScaleX(0.0f);
            vh.cellLayout.animate().scaleY(1.0f).scaleX(1.0f).setDuration(200).setInterpolator(interpolator).setStartDelay(500).start();
        }
    }
}
