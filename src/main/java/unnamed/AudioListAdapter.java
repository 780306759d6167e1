/*
 * Lists audio tracks from a MediaStore cursor, one row per track, showing its TITLE on alternating
 * background colours. Tapping a row reads the track's DATA path and a name from the same cursor
 * and puts them in a result intent. It then finishes the hosting AudioSelectActivity, which must
 * be the context. Binding and clicking both move the shared cursor, so each reads only right after
 * its own moveToPosition call.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.AudioSelectActivity;
import picture.videomakerthree.tovideo.view.CustomTextView;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    int selectedPosition = 0;
    private Context context;
    /**
     * May be replaced through swapCursor. While it is null or closed, the list shows no rows.
     */
    private Cursor cursor;

    public AudioListAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    /**
     * Only the reference is replaced. The old cursor is not closed here, so whoever opened it
     * stays responsible for it.
     */
    public void swapCursor(Cursor newCursor, int selPos) {
        cursor = newCursor;
        notifyDataSetChanged();
        selectedPosition = selPos;
    }

    @Override
    public int getItemCount() {
        // A null or closed cursor counts as zero rows, so RecyclerView never asks to bind from it.
        if (cursor != null && !cursor.isClosed()) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioViewHolder audioViewHolder = (AudioViewHolder) holder;

        // getItemViewType always returns 1, so every row goes through bindAudioRow.
        if (getItemViewType(position) == 1) {
            bindAudioRow(position, audioViewHolder);
        } else if (getItemViewType(position) == 2) {
            bindEmptyRow(audioViewHolder);
        }
    }

    private void bindAudioRow(int position, AudioViewHolder holder) {
        // The cursor must be moved before reading, because a click or an earlier bind may have
        // left it elsewhere. getColumnIndexOrThrow throws if TITLE is not in the cursor's
        // projection.
        cursor.moveToPosition(position);
        holder.displayNameText.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        // The position tag is what onClick later uses to find this row in the cursor.
        holder.cellLayout.setTag(position);

        // Alternating colours: even rows are white, odd rows light grey.
        if (position % 2 == 0) {
            holder.parentCell.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else {
            holder.parentCell.setBackgroundColor(Color.parseColor("#EEEEEE"));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        if (viewType == 1) {
            view = LayoutInflater.from(context).inflate(R.layout.row_audio_list, parent, false);
            holder = new AudioViewHolder(view);
            ((AudioViewHolder) holder).parentCell = (LinearLayout) view.findViewById(R.id.llGridParentCell);
            ((AudioViewHolder) holder).cellLayout = (RelativeLayout) view.findViewById(R.id.rlGridCell);
            ((AudioViewHolder) holder).cellLayout.setOnClickListener(this);
            ((AudioViewHolder) holder).displayNameText = (CustomTextView) view.findViewById(R.id.tvDisplayName);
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
            case R.id.rlGridCell:
                // Moves the cursor back to the tapped row, because binding other rows has moved it
                // since.
                cursor.moveToPosition(Integer.parseInt(String.valueOf(v.getTag())));
                String audioPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                Intent returnIntent = new Intent();
                returnIntent.putExtra("audiopath", audioPath);
                // The name comes from column index 2 of the cursor, so it depends on the column
                // order of the query that produced the cursor.
                returnIntent.putExtra("audioname", cursor.getString(2));
                ((AudioSelectActivity) context).setResult(Activity.RESULT_OK, returnIntent);
                ((AudioSelectActivity) context).finish();
                break;
        }
    }

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentCell;
        RelativeLayout cellLayout;
        CustomTextView displayNameText;

        public AudioViewHolder(View view) {
            super(view);
        }
    }
}
