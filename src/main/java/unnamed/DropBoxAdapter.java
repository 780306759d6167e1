/*
 * Shows a grid of Dropbox entries with thumbnails. Tapping a cell's overlay either opens a folder
 * or toggles a file in the shared selection held in AppState. The adapter keeps
 * AppState.selectedPaths, selectedItems and selectedCount in step, and each bound cell reads
 * selectedPaths to draw the check mark and dark tint. A folder tap sets
 * DropBoxMainActivity.currentPath and asks the activity to reload, so the context must be that
 * activity. Cells scale in from zero as they are bound until the last position has been reached.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.dropbox.DropBoxMainActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import picture.videomakerthree.tovideo.view.CustomTextView;

public class DropBoxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private static final Interpolator interpolator = new DecelerateInterpolator();
    public static int selectedTotal = 0;

    private boolean animationStarted = false;
    private Context context;
    /**
     * itemCount is captured once, in the constructor. animateItem compares against it to tell when
     * the last position has been bound.
     */
    int itemCount = 0;
    /**
     * maxPosition is the highest position bound so far; animateItem uses it to decide when to stop
     * animating.
     */
    private int maxPosition = 0;
    ArrayList<DropBoxEntry> photos;

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        FrameLayout cellFrame;
        ImageView photoView;
        ImageView selectionIcon;
        ImageView selectionView;
        CustomTextView folderNameView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
        }
    }

    public DropBoxAdapter(Context activityContext, ArrayList<DropBoxEntry> newphotos) {
        this.context = activityContext;
        // The adapter fills its own list, so later additions to or removals from the caller's list
        // are not seen here.
        this.photos = new ArrayList();
        this.photos.addAll(newphotos);
        this.itemCount = getItemCount();
    }

    @Override
    public int getItemCount() {
        return this.photos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder photoholder = (PhotoViewHolder) holder;
        // getItemViewType always returns 1, so only bindPhoto runs.
        if (getItemViewType(position) == 1) {
            bindPhoto(position, photoholder);
        } else if (getItemViewType(position) == 2) {
            bindEmptyRow(photoholder);
        }
    }

    private void bindPhoto(int position, PhotoViewHolder holder) {
        holder.photoView.setImageBitmap(this.photos.get(position).thumbnail);

        // The overlay carries its holder, so onClick can look up the holder's current adapter
        // position.
        holder.selectionView.setTag(holder);
        // animateItem runs before maxPosition is raised, so it sees the highest position bound
        // before this one.
        animateItem(holder);
        if (this.maxPosition < position) {
            this.maxPosition = position;
        }
        // Selection is looked up by path on every bind, so a recycled cell shows the state of the
        // entry it now holds.
        if (AppState.selectedPaths.contains(this.photos.get(position).path)) {
            holder.selectionIcon.setImageResource(R.drawable.ic_select_photo);
            holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));
        } else {
            holder.selectionIcon.setImageBitmap(null);
            holder.selectionView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Folder cells show their name and return early; file cells hide the label.
        if (this.photos.get(position).isFolder) {
            holder.folderNameView.setVisibility(View.VISIBLE);
            holder.folderNameView.setText(this.photos.get(position).name);
            return;
        }
        holder.folderNameView.setVisibility(View.GONE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PhotoViewHolder holder = null;
        View itemView;
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(this.context).inflate(R.layout.row_photo_dropboxlist, parent, false);
                holder = new PhotoViewHolder(itemView);
                holder.cellFrame = (FrameLayout) itemView.findViewById(R.id.flGridCell);
                holder.photoView = (ImageView) itemView.findViewById(R.id.ivPhoto);
                // The photo's height is one third of the screen width. The overlay gets the same
                // params, so it covers the photo exactly.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, AppState.getScreenWidth() / 3);
                holder.photoView.setLayoutParams(lp);
                holder.selectionView = (ImageView) itemView.findViewById(R.id.ivSelection);
                holder.selectionView.setOnClickListener(this);
                holder.selectionView.setLayoutParams(lp);
                holder.selectionIcon = (ImageView) itemView.findViewById(R.id.ivSelectionIcon);
                holder.folderNameView = (CustomTextView) itemView.findViewById(R.id.tvFolderName);
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    private void bindEmptyRow(PhotoViewHolder holder) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSelection:
                PhotoViewHolder holder = (PhotoViewHolder) v.getTag();
                // getAdapterPosition gives the holder's current position rather than the one it
                // had when it was bound.
                int position = holder.getAdapterPosition();
                String itemPath = this.photos.get(position).path;
                if (this.photos.get(position).isFolder) {
                    // A trailing slash is appended to the folder path before the activity reloads
                    // its listing.
                    DropBoxMainActivity.currentPath = itemPath + "/";
                    ((DropBoxMainActivity) this.context).reloadFolder();
                    return;
                } else if (AppState.selectedPaths.contains(itemPath)) {
                    holder.selectionIcon.setImageBitmap(null);
                    holder.selectionView.setBackgroundColor(Color.TRANSPARENT);
                    // The loop walks backwards, so removing index i does not shift entries still
                    // to be checked, and every entry with this path is dropped.
                    for (int i = AppState.selectedItems.size() - 1; i >= 0; i--) {
                        if (AppState.selectedItems.get(i).path.equals(itemPath)) {
                            AppState.selectedItems.remove(i);
                        }
                    }
                    AppState.selectedPaths.remove(itemPath);
                    // The count and the title change only after both lists have been updated.
                    AppState.selectedCount--;

                    DropBoxMainActivity.updateTitle();
                    return;
                } else {
                    holder.selectionIcon.setImageResource(R.drawable.ic_select_photo);
                    holder.selectionView.setBackgroundColor(Color.parseColor("#66000000"));

                    // Each new selection takes the stored counter as its id and stores counter +
                    // 1. With the counter at 5, the item gets id 5 and 6 is stored. Deselecting
                    // does not give the id back.
                    int counter = PreferenceManager.getCounter();
                    AppState.selectedPaths.add(itemPath);
                    SelectedItem si = new SelectedItem();
                    si.path = itemPath;
                    si.id = counter;
                    AppState.selectedItems.add(si);
                    PreferenceManager.setCounter(counter + 1);

                    AppState.selectedCount++;
                    DropBoxMainActivity.updateTitle();
                    return;
                }
            default:
                return;
        }
    }

    private void animateItem(PhotoViewHolder holder) {
        // Once maxPosition reaches itemCount - 1, the next bind sets the flag, still animates that
        // one cell, and later binds skip the animation. With 9 items, binding position 8 still
        // sees maxPosition 7. The bind after that sees 8, sets the flag, and is the last one to
        // animate.
        if (!this.animationStarted) {
            if (this.maxPosition == this.itemCount - 1) {
                setAnimationStarted(true);
            }
            holder.cellFrame.setScaleY(0.0f);
            holder.cellFrame.setScaleX(0.0f);
            // Each cell grows from zero to full size over 200 ms after a 500 ms delay, slowing
            // down as it finishes.
            holder.cellFrame.animate().scaleY(1.0f).scaleX(1.0f).setDuration(200).setInterpolator(interpolator).setStartDelay(500).start();
        }
    }

    public void setAnimationStarted(boolean animationStarted) {
        this.animationStarted = animationStarted;
    }
}
