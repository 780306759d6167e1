/*
 * Lists audio file names, shows a download button on names not yet in
 * MusicListFragment.musicFiles, and lets a row tap return an existing local file to the screen
 * that asked for it. A download tap passes the row's name to the fragment's downloadMusic. A row
 * tap builds the path in the app folder's music directory and, if that file exists, sets it as
 * AudioSelectActivity's result and finishes that activity. Positions travel from bind to click
 * through view tags.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.AudioSelectActivity;
import picture.videomakerthree.tovideo.view.CustomTextView;
import android.app.Activity;

public class MusicListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    /**
     * This is the adapter's own list, filled by copying in the constructor and in setAudioNames.
     */
    ArrayList<String> audioNames = new ArrayList();
    private Context context;
    MusicListFragment listener;

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        ImageButton downloadButton;
        LinearLayout cellLayout;
        RelativeLayout cellView;
        CustomTextView nameView;

        public AudioViewHolder(View itemView) {
            super(itemView);
        }
    }

    public MusicListAdapter(Context context, ArrayList<String> names, MusicListFragment listener) {
        this.context = context;
        this.listener = listener;
        this.audioNames.addAll(names);
    }

    public void setAudioNames(ArrayList<String> audioNames) {
        this.audioNames.clear();
        this.audioNames.addAll(audioNames);
        // All rows are redrawn with the new names.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.audioNames.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioViewHolder audioholder = (AudioViewHolder) holder;
        // getItemViewType always returns 1, so only bindAudioRow runs.
        if (getItemViewType(position) == 1) {
            bindAudioRow(position, audioholder);
        } else if (getItemViewType(position) == 2) {
            bindEmptyRow(audioholder);
        }
    }

    private void bindAudioRow(int position, AudioViewHolder holder) {
        String audioName = this.audioNames.get(position);
        holder.nameView.setText(audioName.replaceAll(".mp3", ""));
        // The download button is hidden when the exact name string is already in musicFiles.
        if (MusicListFragment.musicFiles.contains(audioName)) {
            holder.downloadButton.setVisibility(View.GONE);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
        }
        // This second setText replaces the earlier one, so the row shows the full name with its
        // extension.
        holder.nameView.setText(this.audioNames.get(position));
        // Rows alternate between white and light grey: even positions are white, odd positions
        // grey.
        if (position % 2 == 0) {
            holder.cellLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.cellLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
        }
        // Both tags hold the position as a boxed Integer, which onClick turns back into an int
        // with String.valueOf and parseInt.
        holder.cellView.setTag(position);
        holder.downloadButton.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AudioViewHolder holder = null;
        View itemView;
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(this.context).inflate(R.layout.row_audio_list, parent, false);
                holder = new AudioViewHolder(itemView);
                holder.cellLayout = (LinearLayout) itemView.findViewById(R.id.llGridParentCell);
                holder.cellView = (RelativeLayout) itemView.findViewById(R.id.rlGridCell);
                holder.cellView.setOnClickListener(this);
                holder.nameView = (CustomTextView) itemView.findViewById(R.id.tvDisplayName);
                holder.downloadButton = (ImageButton) itemView.findViewById(R.id.ivBtnDownload);
                holder.downloadButton.setOnClickListener(this);
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    private void bindEmptyRow(AudioViewHolder holder) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivBtnDownload:
                // The full name, extension included, is passed on to the fragment.
                this.listener.downloadMusic(this.audioNames.get(Integer.parseInt(String.valueOf(v.getTag()))));
                return;
            case R.id.rlGridCell:
                int position = Integer.parseInt(String.valueOf(v.getTag()));
                // For "song.mp3" this builds external storage, then the app folder name string,
                // then music/song.mp3.
                String audioPath = Environment.getExternalStorageDirectory().getPath() + "/" + this.context.getResources().getString(R.string.app_folder_name) + "/music/" + this.audioNames.get(position);
                // If no local file exists, the tap does nothing; the row's download button is the
                // way to fetch it.
                if (new File(audioPath).exists()) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("audiopath", audioPath);
                    // The returned name has ".mp3" removed, so "song.mp3" is sent as "song". The
                    // context must be an AudioSelectActivity.
                    resultIntent.putExtra("audioname", this.audioNames.get(position).replace(".mp3", ""));
                    ((AudioSelectActivity) this.context).setResult(Activity.RESULT_OK, resultIntent);
                    ((AudioSelectActivity) this.context).finish();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
