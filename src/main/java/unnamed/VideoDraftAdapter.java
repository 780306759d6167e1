/*
 * Lists saved video drafts, one card per name in the static AlbumListFragment.albumNames list.
 * Each card shows the draft's first frame image, loaded from a folder under external storage.
 * Thumbnails load through a NonViewAware target, and the listener copies a bitmap into the card
 * only if the card still expects that path. Tapping a thumbnail asks draftManager to prepare that
 * draft. Delete asks for confirmation, then removes the draft through draftManager and drops its
 * name from the shared list. Cards are 320 dp wide and centred, and their thumbnails scale in
 * until the last card has been bound once.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.view.CustomTextView;

public class VideoDraftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * itemCount is a snapshot of the draft count from the constructor. animateCell compares
     * against it, and it is not updated after a delete.
     */
    int itemCount = 0;
    ImageLoader imageLoader;
    private Context context;
    private int maxPosition = 0;
    private boolean animationSkipped = false;
    private static final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * The fragment that opens and deletes drafts on behalf of this adapter.
     */
    AlbumListFragment draftManager;

    public VideoDraftAdapter(Context context, ImageLoader imageLoader, AlbumListFragment draftManager) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.draftManager = draftManager;
        itemCount = getItemCount();
    }

    @Override
    public int getItemCount() {
        // The row count comes straight from the static name list, so removing a name changes the
        // count at once.
        return AlbumListFragment.albumNames.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVideo(position, (VideoDraftViewHolder) holder);
    }

    private void bindVideo(final int position, final VideoDraftViewHolder holder) {

        // A failed load shows the transparent colour. IN_SAMPLE_POWER_OF_2 decodes at a
        // power-of-two downscale, ARGB_8888 keeps full colour at 4 bytes per pixel, and loading
        // waits 100 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.color.trans)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(100)
                .displayer(new SimpleBitmapDisplayer())
                .build();

        // Any exception while building the path or starting the load is ignored, so the title and
        // tags below are still set.
        try {
            String videoThumbImagePath = "file://" + Environment.getExternalStorageDirectory().getPath() + "/" + context.getResources().getString(R.string.app_folder_name)+"/"+AlbumListFragment.albumNames.get(position)+ "/frame_00001.jpg";
            // The path the card currently expects. The load listener compares results against it
            // to reject results for an earlier draft.
            holder.itemView.setTag(videoThumbImagePath);

            // NonViewAware means the loader never sets the image itself. It only decodes for a 320
            // by 280 dp crop target and hands the bitmap to the listener.
            imageLoader.displayImage(videoThumbImagePath, new NonViewAware(new ImageSize(AppState.dpToPx(320), AppState.dpToPx(280)), ViewScaleType.CROP),
                    options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // A recycled card may have been rebound to another draft while this
                            // load ran. Its tag then holds a different path, and the late bitmap
                            // is dropped.
                            if (!s.equals(holder.itemView.getTag())) return;
                            holder.thumbView.setImageBitmap(bitmap);
                            holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });
        } catch (Exception e) {
        }

        holder.titleText.setText(AlbumListFragment.albumNames.get(position));

        // Both clickable views carry the row position, which onClick parses before choosing an
        // action.
        holder.thumbView.setTag(position);
        holder.deleteButton.setTag(position);

        animateCell(holder);

        if (maxPosition < position) {
            maxPosition = position;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_cardvideo_list, parent, false);
        VideoDraftViewHolder holder = new VideoDraftViewHolder(view);
        holder.cardView = (CardView) view.findViewById(R.id.card_view);

        // Centres the card. For example, if dpToPx(320) gives 960 on a 1080 px screen, each side
        // margin is (1080 - 960) / 2 = 60 px.
        int width=320;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(AppState.dpToPx(width), FrameLayout.LayoutParams.WRAP_CONTENT);
        int margin = (AppState.getScreenWidth() - AppState.dpToPx(width)) / 2;

        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(margin, AppState.dpToPx(8), margin, AppState.dpToPx(8));
        holder.cardView.setLayoutParams(params);

        holder.thumbView = (ImageView) view.findViewById(R.id.ivVideoThumb);
        holder.thumbView.setOnClickListener(this);
        
        holder.titleText = (CustomTextView) view.findViewById(R.id.tvVideoTitle);
        holder.deleteButton = (ImageButton) view.findViewById(R.id.ivBtnDelete);
        holder.deleteButton.setOnClickListener(this);
        holder.shareButton = (ImageButton) view.findViewById(R.id.ivBtnShare);
        // Drafts have no share action, so the share button is always hidden.
        holder.shareButton.setVisibility(View.GONE);

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // Parsed once for both buttons. The variable is final so the confirm callback can use the
        // same position later.
        final int currentPosition = Integer.parseInt(String.valueOf(v.getTag()));
        switch (v.getId()) {
            case R.id.ivVideoThumb:
            		// Opening is left to the fragment, which gets the draft name for this
            		// position.
            		draftManager.prepareAlbumAsync(AlbumListFragment.albumNames.get(currentPosition));
            		
                break;
            case R.id.ivBtnDelete:
                if (context != null) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setMessage("Are you sure to delete this draft ?");
                    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	// The draft is deleted through draftManager while its name is still in
                        	// the list. Only then is it removed by index, so the name lookup is
                        	// done before the removal.
                        	draftManager.deleteAlbum(AlbumListFragment.albumNames.get(currentPosition));
                        	AlbumListFragment.albumNames.remove(currentPosition);
                        	// Rebinds every card, because the positions stored in the tags shift
                        	// after a removal.
                        	notifyDataSetChanged();

                            Toast.makeText(context, "Story Deleted Successfully", Toast.LENGTH_SHORT).show();

                            dialog.dismiss();
                        }
                    });

                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // The dialog is shown before it is resized. Its current window attributes are
                    // copied so that only width, height and margin change.
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(alertDialog.getWindow().getAttributes());
                    // Screens at least 720 px wide get a fixed 320 dp dialog. Narrower screens get
                    // a full-width dialog with a horizontal margin.
                    if (AppState.getScreenWidth() >= 720) {
                        params.width = AppState.dpToPx(320);
                    } else {
                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                        params.horizontalMargin = AppState.dpToPx(8);
                    }

                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    alertDialog.getWindow().setAttributes(params);
                }
                break;
        }

    }

    /**
     * Only the thumbnail scales in, from 0 to full size over 200 ms after a 500 ms delay. The
     * title and buttons do not animate.
     */
    private void animateCell(VideoDraftViewHolder holder) {
        if (!animationSkipped) {
            if (maxPosition == itemCount - 1) {
                // Switches animation off once the last card has been bound before. Because
                // itemCount is fixed at construction, the check uses the original draft count even
                // after deletions.
                setAnimationSkipped(true);
            }

            holder.thumbView.setScaleY(0);
            holder.thumbView.setScaleX(0);
            holder.thumbView.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .setStartDelay(500)
                    .start();
        }
    }

    /**
     * Public so that the owning screen can turn the entry animation off directly.
     */
    public void setAnimationSkipped(boolean animationSkipped) {
        this.animationSkipped = animationSkipped;
    }

    public static class VideoDraftViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        ImageView thumbView;
        CustomTextView titleText;
        ImageButton shareButton, deleteButton;

        public VideoDraftViewHolder(View view) {
            super(view);
        }
    }
}
