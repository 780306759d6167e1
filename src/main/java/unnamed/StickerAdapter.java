/*
 * Shows sticker images in a grid of square cells and lets one sticker be marked as chosen. Each
 * image is loaded by its string through Universal Image Loader. A tap on a cell's overlay draws
 * the select mark and clears the mark on the overlay tapped before. The tapped position is
 * recorded in the static selectedPosition and also in StickerActivity.selectedPosition.
 * getSelectedPath turns that position back into the sticker string, and setStickers resets it to
 * -1 when the list changes.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.StickerActivity;

public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static int defaultPosition = 0;
    /**
     * -1 means nothing is chosen. The field is static, so every instance shares it.
     */
    public static int selectedPosition = -1;
    StickerViewHolder holder = null;
    ImageLoader imageLoader;
    private Context context;
    /**
     * This is the overlay that last got the mark, kept so the next tap can clear it.
     */
    ImageView selectedView = null;
    ArrayList<String> stickers = new ArrayList();

    public static class StickerViewHolder extends RecyclerView.ViewHolder {
        FrameLayout frameLayout;
        ImageView selectImage;
        ImageView stickerImage;

        public StickerViewHolder(View itemView) {
            super(itemView);
        }
    }

    public StickerAdapter(Context activityContext, ImageLoader imageLoader) {
        this.context = activityContext;
        this.imageLoader = imageLoader;
    }

    public void setStickers(ArrayList<String> newstickers) {
        this.stickers.clear();
        this.stickers.addAll(newstickers);
        // The selection is reset because the old position would otherwise point into the new list.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.stickers.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSticker(position, (StickerViewHolder) holder);
    }

    private void bindSticker(int position, StickerViewHolder holder) {
        // A placeholder shows while loading, and results are cached in memory and on disk. The
        // view is reset before loading, so a recycled cell never shows its previous sticker.
        // RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888.
        this.imageLoader.displayImage(this.stickers.get(position), holder.stickerImage, new DisplayImageOptions.Builder().showImageOnLoading(android.R.drawable.screen_background_light).cacheInMemory(true).cacheOnDisk(true).resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.RGB_565).build());
        // The overlay is cleared on every bind, so a recycled cell never carries the mark of a
        // sticker it showed before.
        holder.selectImage.setImageBitmap(null);
        holder.stickerImage.setTag(position);
        // The position tag is how the click listener knows which sticker was tapped.
        holder.selectImage.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.holder = null;
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_sticker, parent, false);
        this.holder = new StickerViewHolder(itemView);
        this.holder.stickerImage = (ImageView) itemView.findViewById(R.id.iv_sticker);
        this.holder.stickerImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.holder.selectImage = (ImageView) itemView.findViewById(R.id.iv_select);
        this.holder.selectImage.setImageBitmap(null);
        this.holder.frameLayout = (FrameLayout) itemView.findViewById(R.id.fl_layout);
        this.holder.selectImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // three stickers per row
        int size = AppState.getScreenWidth() / 3;
        this.holder.frameLayout.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        // One listener is attached per created cell and reads the position from the tapped view's
        // tag, not from the holder.
        this.holder.selectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StickerAdapter.this.selectedView != null) {
                    StickerAdapter.this.selectedView.setImageBitmap(null);
                }
                ImageView clickedView = (ImageView) v;
                clickedView.setImageResource(R.drawable.select);
                // The position comes from the tag that bindSticker set on this overlay.
                selectedPosition = Integer.parseInt(String.valueOf(v.getTag()));
                StickerActivity.selectedPosition = Integer.parseInt(String.valueOf(v.getTag()));
                StickerAdapter.this.selectedView = clickedView;
            }
        });
        return this.holder;
    }

    public String getSelectedPath() {
        String sticker = "";
        if (selectedPosition != -1) {
            // The stored position indexes into the list set by setStickers; with nothing chosen,
            // the method returns an empty string.
            sticker = this.stickers.get(selectedPosition);
        }
        return sticker;
    }

    @Override
    public int getItemViewType(int position) {
        // Every cell uses one view type, 0.
        return 0;
    }
}
