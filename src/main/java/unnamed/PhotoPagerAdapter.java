/*
 * Pages through AppState.renderPhotos, showing for each position the file <position>.jpg from a
 * folder under external storage, sized to dimensions chosen from the image mode preference. A page
 * may also show a downsampled background from AppState.backgroundUri in its frame view. Photos
 * load through ImageLoader, and showImage decodes the file directly when loading fails or is
 * cancelled. When AppState.filterIndex is not -1, both background and photo pass through
 * FrameBitmapProcessor. The context must be a VideoMakerActivity, since the edit button casts it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.veltefen.maker.VideoMakerActivity;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.utils.PreferenceManager;

public class PhotoPagerAdapter extends PagerAdapter {
    String cacheDir;
    Context context;
    LayoutInflater inflater;
    ImageLoader imageLoader;
    int itemHeight;
    int itemWidth;

    public PhotoPagerAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
        this.imageLoader = imageLoader;
        // Files are named only by position, so a cached bitmap for the same URI would otherwise be
        // shown instead of a newly written file.
        if (this.imageLoader != null) {
            this.imageLoader.clearMemoryCache();
            this.imageLoader.clearDiskCache();
        }
        // Landscape swaps the portrait dimensions; any other mode leaves both at 0.
        if (PreferenceManager.getImageMode().equals("square")) {
            this.itemWidth = PreferenceManager.getSquareWidth();
            this.itemHeight = PreferenceManager.getSquareWidth();
        } else if (PreferenceManager.getImageMode().equals("portrait")) {
            this.itemWidth = PreferenceManager.getPortraitWidth();
            this.itemHeight = PreferenceManager.getPortraitHeight();
        } else if (PreferenceManager.getImageMode().equals("landscape")) {
            this.itemWidth = PreferenceManager.getPortraitHeight();
            this.itemHeight = PreferenceManager.getPortraitWidth();
        }
        // The external storage root, plus the app folder name from resources, plus a fixed
        // subfolder.
        this.cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
    }

    @Override
    public int getCount() {
        return AppState.renderPhotos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // Requires the root of row_fancycard_list to be a LinearLayout, or this cast fails.
        container.removeView((LinearLayout) view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = this.inflater.inflate(R.layout.row_fancycard_list, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.ivPhoto);
        FrameLayout imageContainer = (FrameLayout) itemView.findViewById(R.id.flGridCell);
        ImageView editPhotoButton = (ImageView) itemView.findViewById(R.id.ivbtn_edit_photo);
        ImageView ivframe = (ImageView) itemView.findViewById(R.id.ivframe);
        if (AppState.backgroundUri != null) {
            // Two passes: the first reads only the image bounds, which set the sample size for the
            // second, full decode.
            BitmapFactory.Options backgroundOptions = new BitmapFactory.Options();
            backgroundOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(AppState.backgroundUri.replace("file://", ""), backgroundOptions);
            backgroundOptions.inSampleSize = calculateInSampleSize(backgroundOptions, this.itemWidth, this.itemHeight);
            backgroundOptions.inJustDecodeBounds = false;
            Bitmap backgroundBitmap = BitmapFactory.decodeFile(AppState.backgroundUri.replace("file://", ""), backgroundOptions);
            if (AppState.filterIndex != -1) {
                ivframe.setImageBitmap(new FrameBitmapProcessor(this.context, backgroundBitmap).applyFilter(AppState.filterIndex, false));
            } else {
                ivframe.setImageBitmap(backgroundBitmap);
            }
        }
        // Position is final, so the listener opens the editor for this page's own index.
        editPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((VideoMakerActivity) PhotoPagerAdapter.this.context).openPhotoEditor(position);
            }
        });
        // Page N always reads N.jpg from cacheDir; position 3 reads 3.jpg.
        loadImage("file://" + this.cacheDir + "/" + position + ".jpg", imageView, position);
        imageContainer.setLayoutParams(new LinearLayout.LayoutParams(this.itemWidth, this.itemHeight));
        container.addView(itemView);
        return itemView;
    }

    void loadImage(final String imageUri, final ImageView imageView, final int position) {
        this.imageLoader.displayImage(imageUri, imageView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Failure and cancellation both pass null, which makes showImage decode the file
                // itself.
                PhotoPagerAdapter.this.showImage(null, imageUri, imageView, position);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                PhotoPagerAdapter.this.showImage(loadedImage, imageUri, imageView, position);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                PhotoPagerAdapter.this.showImage(null, imageUri, imageView, position);
            }
        });
    }

    void showImage(Bitmap loadedImage, String imageUri, ImageView imageView, int position) {
        if (loadedImage == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageUri.replace("file://", ""), options);
            options.inSampleSize = calculateInSampleSize(options, this.itemWidth, this.itemHeight);
            options.inJustDecodeBounds = false;
            loadedImage = BitmapFactory.decodeFile(imageUri.replace("file://", ""), options);
        }
        // The unfiltered bitmap is set first and is replaced by the filtered one when a filter
        // index is set.
        imageView.setImageBitmap(loadedImage);
        if (AppState.filterIndex != -1) {
            imageView.setImageBitmap(new FrameBitmapProcessor(this.context, loadedImage).applyFilter(AppState.filterIndex, false));
        }
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions above the request. A
     * 4000x3000 image for 1080x1080 halves to 2000x1500, and the loop doubles to 2. It then stops
     * because 1000 is not above 1080, so decoding yields 2000x1500.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        // The loop needs both sides over the target, so a 3000x500 image against 1080x1080 keeps a
        // sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
