/*
 * Shows the audio files in the device media store, from both the external and the internal volume,
 * and narrows the list as search text arrives. setupRecyclerView builds the adapter from an
 * unfiltered query. searchReceiver listens for local "searchmusic" broadcasts and passes their
 * "message" extra to updateSearchResults, which swaps in a freshly filtered cursor. queryAudio
 * builds one selection with its arguments, runs it against both volumes through the hosting
 * AudioSelectActivity, and merges the results. The receiver is registered in onCreateView and
 * unregistered in onDestroy.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.AudioSelectActivity;

@SuppressLint("ValidFragment")
public class AudioSelectFragment extends Fragment{
	
	Context context;
	RecyclerView recyclerView;
	AudioListAdapter adapter;
	private boolean showAllFiles;

	public  AudioSelectFragment(){
	}

	public  AudioSelectFragment(Context activityContext){
		this.context = activityContext;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		
		// The storage state only produces a warning toast; the fragment carries on, and the
		// internal volume can still be queried.
		String status = Environment.getExternalStorageState();
        
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // Can't write to SD card.
            Toast.makeText(context, getResources().getText(R.string.sdcard_readonly), Toast.LENGTH_SHORT).show();
        } else if (status.equals(Environment.MEDIA_SHARED)){
            // Unable to access SD card, it's being shared over USB.
            Toast.makeText(context, getResources().getText(R.string.sdcard_shared), Toast.LENGTH_SHORT).show();
        }else if (!status.equals(Environment.MEDIA_MOUNTED)) {
            // Unable to access SD card.
            Toast.makeText(context, getResources().getText(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
        }
	}

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.view_album_photos, container, false);
	    setupRecyclerView(view);
	    
		LocalBroadcastManager.getInstance(context).registerReceiver(searchReceiver,
				new IntentFilter("searchmusic"));

	    return view;
	}
	
	
	
	private void setupRecyclerView(View view) {

        recyclerView=(RecyclerView)view.findViewById(R.id.rvAlubmPhotos);
        recyclerView.setLayoutManager(new LinearLayoutManager(context){
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                //Change 300 to your preference
                return 300;
            }
        });

        // An empty filter adds no text condition, so the first list holds every file that matches
        // the extension rules.
        adapter = new AudioListAdapter(context, queryAudio(""));
        recyclerView.setAdapter(adapter);
    }
	
	
	private BroadcastReceiver searchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null or empty "message" gives the unfiltered list, because queryAudio ignores null
			// and empty filters.
			String message = intent.getStringExtra("message");
			updateSearchResults(message);
		}
	};
	
	private void updateSearchResults(String query) {
		if (adapter != null) {
			Cursor cursor = queryAudio(query);
        	// The adapter takes the new cursor together with its row count, so the list reflects
        	// only the latest search.
        	adapter.swapCursor(cursor, cursor.getCount());
        }
	}
	
	
	
	/**
	 * The last entry is the content URI wrapped in double quotes. SQLite returns an unknown
	 * double-quoted name as a constant string, so every row carries the URI of the volume it came
	 * from.
	 */
	private static final String[] internalProjection = new String[] {
        BaseColumns._ID, "_data",
        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };
	
	private static final String[] externalProjection = new String[] {
        BaseColumns._ID, "_data",
        MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_ALARM,
        MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_MUSIC,
        "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };
    
    /**
     * managedQuery ties the cursor's lifecycle to the activity, and rows are ordered by TITLE_KEY;
     * the cast requires the host to be AudioSelectActivity.
     */
    private Cursor queryInternalAudio(String where, String [] sources) {
        return ((AudioSelectActivity) context).managedQuery(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, internalProjection, where, sources, MediaStore.Audio.Media.TITLE_KEY);
    }

    private Cursor queryExternalAudio(String where, String [] sources) {
        return ((AudioSelectActivity) context).managedQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, externalProjection, where, sources, MediaStore.Audio.Media.TITLE_KEY);
    }
    
    
    Cursor queryAudio(String filterstring) {
        // query the external and internal music
        String where =  null;
        ArrayList<String> list = new ArrayList<String>();
        
        if (showAllFiles) {
            where = "(_DATA LIKE ?)";
            list.add("%");
        } else {
            // Builds one LIKE clause per extension, and its argument, in the same order. For
            // extensions mp3 and wav: "(((_DATA LIKE ?) OR (_DATA LIKE ?))) AND (_DATA NOT LIKE
            // ?)" with "%.mp3", "%.wav", "%espeak-data/scratch%".
            String mediaSelect = "(";
            for (String type : AudioFormats.getExtensions()) {
                list.add("%." + type);
                
                // A length above 1 means a clause is already present past the opening bracket, so
                // " OR " goes only between clauses.
                if (mediaSelect.length() > 1) {
                    mediaSelect += " OR ";
                }
                mediaSelect = mediaSelect + "(_DATA LIKE ?)";
            }
            mediaSelect += ")";
            where = "(" + mediaSelect + ") AND (_DATA NOT LIKE ?)";
            list.add("%espeak-data/scratch%");
        }
        
        
        // The filter is wrapped in wildcards, for example "rain" becoming "%rain%", and matched
        // against title, artist and album. Its three arguments are appended last because their
        // placeholders come last in the selection.
        if(filterstring != null && filterstring.length() > 0){
        	
        	filterstring = "%" + filterstring + "%";
	        where = "(" + where + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
	        list.add(filterstring);
	        list.add(filterstring);
	        list.add(filterstring);
        }
        
        String [] sources = new String[list.size()];
        sources = list.toArray(sources);
        
        // Both volumes get the same selection and arguments; external rows come first in the
        // merged cursor, then internal rows.
        MergeCursor mergeCursor = new MergeCursor(new Cursor [] { 
        		queryExternalAudio(where, sources), 
        		queryInternalAudio(where, sources),
        });
        ((AudioSelectActivity) context).startManagingCursor(mergeCursor);
        
        return mergeCursor;
    }
    
    @Override
    public void onDestroy() {
    	// Unregistered before super.onDestroy so that no search broadcast reaches a fragment being
    	// destroyed.
    	LocalBroadcastManager.getInstance(context).unregisterReceiver(searchReceiver);
        super.onDestroy();
    }

}
