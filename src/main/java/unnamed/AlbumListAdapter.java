/*
 * Shows a list of photo albums, one row per album. Each row has a thumbnail loaded by Universal
 * Image Loader, the album's bucket name, alternating row colours and a badge with a selected-photo
 * count. The constructor copies the given albums and rebuilds the shared AppState.cellOffsets
 * list. The badge uses the album's own count when that count is positive. Otherwise it uses the
 * selectedCount of the AppState.albumBuckets entry with the same bucketId. Tapping a row passes
 * its position to AlbumListActivity.openAlbum, so the context must be that activity.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.AlbumListActivity;
import picture.videomakerthree.tovideo.view.CustomTextView;

public class AlbumListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    ImageLoader imageLoader;
    private Context context;
    
    /**
     * The adapter's own list, filled by addAll in the constructor. It holds the same AlbumItem
     * objects as the caller's list, so a count set through setItemCount is visible through both
     * lists.
     */
    ArrayList<AlbumItem> items = new ArrayList<>();

    public AlbumListAdapter(Context context, ImageLoader imageLoader, ArrayList<AlbumItem> albums) {
        this.context = context;
        this.imageLoader = imageLoader;
        items.addAll(albums);

        // cellOffsets is static and shared, so it is cleared first; building a second adapter
        // would otherwise add its offsets after the old ones.
        AppState.cellOffsets.clear();
        /*count cell offset*/
        for(int i=1, cellOffsetCount=1;i<items.size();i++) {
        	AppState.cellOffsets.add(cellOffsetCount);
        	if(cellOffsetCount>items.size()) {
        		break;
        	}else {
        		cellOffsetCount +=10;
        	}
        }
    }
    
    /**
     * The position must be a valid index into items, or get throws. notifyDataSetChanged rebinds
     * every visible row, not only the changed one.
     */
    public void setItemCount(int position, int count) {
    	items.get(position).count=count;
    	notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;

        // getItemViewType returns 1 for every position, so every row goes through bindAlbumCell.
        if (getItemViewType(position) == 1) {
            bindAlbumCell(position, albumViewHolder);
        } else if (getItemViewType(position) == 2) {
            bindEmptyRow(albumViewHolder);
        }
    }

    private void bindAlbumCell(int position, AlbumViewHolder holder) {
    	
        // Fades the image in over 1000 ms and shows a light placeholder while loading. It caches
        // in memory and on disk, and decodes as RGB_565 at 2 bytes per pixel.
        imageLoader.displayImage(items.get(position).uri.toString(), holder.photoView,
                new DisplayImageOptions.Builder().displayer(new FadeInBitmapDisplayer(1000)).showImageOnLoading(android.R.drawable.screen_background_light)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build());
        
        holder.nameText.setText(items.get(position).bucketName);
        holder.addView.setVisibility(View.GONE);
        // The tag is refreshed on every bind because a recycled row can hold a different position;
        // onClick reads it back.
        holder.cellLayout.setTag(position);
        // Alternates row colours by index, so position 3 gets the light grey and position 4 gets
        // white.
        if (position % 2 == 0) {
            holder.parentCell.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.parentCell.setBackgroundColor(Color.parseColor("#EEEEEE"));
        }

        AppState.getScreenWidth();
        // A positive count stored on the item, for example through setItemCount, takes precedence
        // over the bucket lookup below.
        if(items.get(position).count>0) {
            if(items.get(position).count==0) {
                holder.countText.setText("");
                holder.countFrame.setBackgroundColor(Color.TRANSPARENT);
            }else {
                holder.countText.setText(items.get(position).count+ "");
                holder.countFrame.setBackgroundResource(R.drawable.album_select_countbg);
            }
        }else {
        	int bucketCount=AppState.albumBuckets.size();
        	
        	// The badge is cleared before the search so that a recycled row never keeps the count
        	// of its previous album when no bucket matches.
        	holder.countText.setText("");
            holder.countFrame.setBackgroundColor(Color.TRANSPARENT);
            //find the album's selected count
            if(bucketCount>0) {
            	// The loop has no break, so if several buckets share the same bucketId, the last
            	// one decides the badge.
            	for(int i=0;i<bucketCount;i++) {
            		if(AppState.albumBuckets.get(i).bucketId.equals(items.get(position).bucketId)) {
            			if(AppState.albumBuckets.get(i).selectedCount==0) {
                			holder.countText.setText("");
                        	holder.countFrame.setBackgroundColor(Color.TRANSPARENT);
            			}else {
                			holder.countText.setText(AppState.albumBuckets.get(i).selectedCount+"");
                            holder.countFrame.setBackgroundResource(R.drawable.album_select_countbg);
            			}
            		}
            	}
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        if (viewType == 1) {
            // attachToRoot is false because RecyclerView attaches the row to the parent itself.
            view = LayoutInflater.from(context).inflate(R.layout.row_album_list, parent, false);
            holder = new AlbumViewHolder(view);
            ((AlbumViewHolder) holder).parentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
            ((AlbumViewHolder) holder).cellLayout = (LinearLayout) view.findViewById(R.id.llGridCell);
            ((AlbumViewHolder) holder).cellLayout.setOnClickListener(this);
            ((AlbumViewHolder) holder).photoView = (ImageView) view.findViewById(R.id.ivAlbumPhoto);
            ((AlbumViewHolder) holder).nameText = (CustomTextView) view.findViewById(R.id.tvAlbumName);
            ((AlbumViewHolder) holder).countFrame = (FrameLayout) view.findViewById(R.id.flCount);
            ((AlbumViewHolder) holder).countText = (CustomTextView) view.findViewById(R.id.tvCount);
            ((AlbumViewHolder) holder).addView = (LinearLayout) view.findViewById(R.id.lladdview);
        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    private void bindEmptyRow(AlbumViewHolder holder) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llGridCell:
                ((AlbumListActivity) context).openAlbum(Integer.parseInt(String.valueOf(v.getTag())));
                break;
        }
    }

    /**
     * The fields are filled in onCreateViewHolder after construction, not in the constructor.
     */
    public static class AlbumViewHolder extends RecyclerView.ViewHolder {

        LinearLayout parentCell;
        LinearLayout cellLayout;
        ImageView photoView;
        CustomTextView nameText;
        FrameLayout countFrame;
        CustomTextView countText;
        LinearLayout addView;

        public AlbumViewHolder(View view) {
            super(view);
        }
    }
}
