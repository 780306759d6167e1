/*
 * Lists saved videos as centered cards with a thumbnail and title, and handles taps on a card's
 * thumbnail, share and delete buttons. Thumbnails load through Universal Image Loader into a
 * NonViewAware target. The finished bitmap goes into the holder only if the holder's item view
 * still carries the same URI, which stops a recycled card from showing another video's frame.
 * Delete asks for confirmation, removes the file and its content resolver entry, then tells
 * VideoListFragment to drop the row. Share hands the path to MainActivity, and a thumbnail tap
 * opens VideoViewActivity. Cards scale in until the last position has been bound.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.VideoViewActivity;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;
import picture.videomakerthree.tovideo.view.CustomTextView;

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private static final Interpolator interpolator = new DecelerateInterpolator();
    private boolean animationStarted = false;
    private Context context;
    ImageLoader imageLoader;
    /**
     * itemCount is the list size that animateItem compares against; setVideos refreshes it.
     */
    int itemCount = 0;
    /**
     * maxPosition is the highest position bound so far, used with itemCount to stop the entry
     * animation.
     */
    private int maxPosition = 0;
    VideoListFragment listener;
    ArrayList<VideoItem> videos = new ArrayList();

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageButton deleteButton;
        LinearLayout contentLayout;
        CustomTextView titleView;
        ImageView thumbnail;
        ImageButton shareButton;

        public VideoViewHolder(View itemView) {
            super(itemView);
        }
    }

    public VideoListAdapter(Context activityContext, ImageLoader imageLoader, VideoListFragment listener) {
        this.context = activityContext;
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    public void setVideos(ArrayList<VideoItem> newVideos) {
        // The caller's list object is stored itself, not copied. animationStarted is not reset, so
        // once it is set, later lists bind without animation.
        this.videos = newVideos;
        // itemCount is refreshed so the animation threshold matches the new size.
        this.itemCount = getItemCount();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideo(position, (VideoViewHolder) holder);
    }

    private void bindVideo(int position, final VideoViewHolder holder) {
        Uri uri = this.videos.get(position).uri;
        // The URI tag is set before loading starts; the completion callback compares against it.
        holder.itemView.setTag(uri.toString());
        // NonViewAware has the loader decode at 320 by 280 dp, cropped, without touching any view.
        // The options show a transparent color on failure, cache in memory and on disk, downsample
        // by powers of two, keep full ARGB_8888 color, and wait 100 ms before loading.
        this.imageLoader.displayImage(uri.toString(), new NonViewAware(new ImageSize(AppState.dpToPx(320), AppState.dpToPx(280)), ViewScaleType.CROP), new DisplayImageOptions.Builder().showImageOnFail(R.color.trans).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.ARGB_8888).delayBeforeLoading(100).displayer(new SimpleBitmapDisplayer()).build(), new ImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // If the holder was rebound to another video during loading, the tags differ and
                // this bitmap is dropped.
                if (!imageUri.equals(holder.itemView.getTag())) return;
                holder.thumbnail.setImageBitmap(loadedImage);
                holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
        });
        String videoTitle = this.videos.get(position).title;
        holder.contentLayout.setVisibility(View.VISIBLE);
        // ".mp4" is stripped from the title, so "trip.mp4" shows as "trip".
        holder.titleView.setText(videoTitle.replace(".mp4", ""));
        // The three position tags let onClick find which video each button belongs to.
        holder.thumbnail.setTag(position);
        holder.deleteButton.setTag(position);
        holder.shareButton.setTag(position);
        animateItem(holder);
        if (this.maxPosition < position) {
            this.maxPosition = position;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.row_cardvideo_list, parent, false);
        VideoViewHolder holder = new VideoViewHolder(itemView);
        holder.cardView = (CardView) itemView.findViewById(R.id.card_view);
        // The card is 320 dp wide and as tall as its content needs.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AppState.dpToPx(320), FrameLayout.LayoutParams.WRAP_CONTENT);
        // Equal side margins center the card. If dpToPx(320) is 960 on a 1080 px screen, each
        // margin is (1080 - 960) / 2 = 60 px.
        int margin = (AppState.getScreenWidth() - AppState.dpToPx(320)) / 2;
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins(margin, AppState.dpToPx(8), margin, AppState.dpToPx(8));
        holder.cardView.setLayoutParams(lp);
        holder.thumbnail = (ImageView) itemView.findViewById(R.id.ivVideoThumb);
        holder.thumbnail.setOnClickListener(this);
        holder.titleView = (CustomTextView) itemView.findViewById(R.id.tvVideoTitle);
        holder.contentLayout = (LinearLayout) itemView.findViewById(R.id.ll_contentView);
        holder.deleteButton = (ImageButton) itemView.findViewById(R.id.ivBtnDelete);
        holder.deleteButton.setOnClickListener(this);
        holder.shareButton = (ImageButton) itemView.findViewById(R.id.ivBtnShare);
        holder.shareButton.setOnClickListener(this);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Every clickable view carries its position as a tag. The parsed position is final so the
        // dialog listener can use it.
        final int position = Integer.parseInt(String.valueOf(v.getTag()));
        String videoPath;
        Intent intent;
        switch (v.getId()) {
            case R.id.ivBtnDelete:
                // No dialog is shown when the context is null.
                if (this.context != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                    builder.setMessage("Are you sure to delete this video?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The video is read by the position captured at click time.
                            String filePath = VideoListAdapter.this.videos.get(position).path;
                            Uri fileUri = VideoListAdapter.this.videos.get(position).uri;
                            File file = new File(filePath);
                            // The content resolver entry is removed only when the file existed;
                            // any exception from that call is printed.
                            if (file.exists()) {
                                file.delete();
                                try {
                                    VideoListAdapter.this.context.getContentResolver().delete(fileUri, null, null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The fragment is told to drop the row even when the file was already
                            // gone.
                            VideoListAdapter.this.listener.deleteVideo(position);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    dialog.show();
                    // The current window attributes are copied so that only width, height and
                    // margin change.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    // Screens at least 720 px wide get a 320 dp dialog; narrower screens get a
                    // full-width dialog with a margin.
                    if (AppState.getScreenWidth() >= 720) {
                        lp.width = AppState.dpToPx(320);
                    } else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.horizontalMargin = AppState.dpToPx(8);
                    }
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    dialog.getWindow().setAttributes(lp);
                    return;
                }
                return;
            case R.id.ivBtnShare:
                ((MainActivity) this.context).shareVideo(this.videos.get(position).path);
                return;
            case R.id.ivVideoThumb:
                videoPath = this.videos.get(position).path;
                intent = new Intent(this.context, VideoViewActivity.class);
                // The player receives the file path and "main" as the screen it came from.
                intent.putExtra("videourl", videoPath);
                intent.putExtra("fromactivity", "main");
                this.context.startActivity(intent);
                return;
            default:
                return;
        }
    }

    private void animateItem(VideoViewHolder holder) {
        if (!this.animationStarted) {
            // This works the same way as in DropBoxAdapter. After the last position has been
            // bound, the next bind sets the flag and still animates, and later binds do not. With
            // one video, the first bind sees maxPosition 0 equal to 0 and sets the flag at once.
            if (this.maxPosition == this.itemCount - 1) {
                setAnimationStarted(true);
            }
            holder.thumbnail.setScaleY(0.0f);
            holder.thumbnail.setScaleX(0.0f);
            // The thumbnail grows from zero to full size over 200 ms after a 500 ms delay.
            holder.thumbnail.animate().scaleY(1.0f).scaleX(1.0f).setDuration(200).setInterpolator(interpolator).setStartDelay(500).start();
        }
    }

    public void setAnimationStarted(boolean animationStarted) {
        this.animationStarted = animationStarted;
    }
}
