/*
 * Builds a list of music names from the files in the app's music folder and from a song list
 * fetched over HTTP, and downloads a chosen song into that folder. onCreateView sets folderPath,
 * scans the local folder into musicNames and the static musicFiles, then creates the adapter and
 * requests the remote list when a network is available. fetchSongList adds remote names that are
 * not already present. downloadMusic runs DownloadMusicTask, which streams the file into the music
 * folder while updating a progress dialog, then rescans the folder and refreshes the list.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import picture.videomakerthree.R;

@SuppressLint("ValidFragment")
public class MusicListFragment  extends Fragment{
	
	Context context;
	RecyclerView recyclerView;
	MusicListAdapter adapter;
	/**
	 * Static and shared by all instances; loadLocalMusic and the download task rebuild it when it
	 * is null or empty.
	 */
	private static String folderPath = "";
	/**
	 * Holds only names of files actually present in the music folder and is replaced on every
	 * scan, while musicNames also keeps names from the remote list.
	 */
	public static ArrayList<String> musicFiles;
	
	ArrayList<String> musicNames;

	public  MusicListFragment(){
	}

	public  MusicListFragment(Context activityContext){
		this.context = activityContext;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.view_album_photos, container, false);
	    
	    folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        // Created before loadLocalMusic, which adds to it, and before the adapter, which receives
        // this list.
        musicNames = new ArrayList<>();
	    
	    loadLocalMusic();
	    setupRecyclerView(view);
	   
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

        adapter = new MusicListAdapter(context, musicNames, this);
        recyclerView.setAdapter(adapter);
        
        if (AppState.isNetworkAvailable(context)){
        	
        	fetchSongList();
        } else{
        	Toast.makeText(context, "Please connect to Internet...", Toast.LENGTH_SHORT).show();
        }
    }
	
	public void fetchSongList(){
		
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET, "http://media.example/www/LoveVm/LoveVideoList.php", null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                	// Expects an object whose "result" array has, at index 1, an object with a
                	// "song" array of names, e.g. {"result":[{...},{"song":["a.mp3","b.mp3"]}]};
                	// element 0 is not read.
                	JSONArray jResultArray = response.getJSONArray("result");
                	JSONObject jSongs = jResultArray.getJSONObject(1);
                	JSONArray jArray = jSongs.getJSONArray("song");

                    for(int i = 0; i < jArray.length(); i++) {
                        String musicName = jArray.get(i).toString();
                        // Names already found locally are not added twice.
                        if (!musicNames.contains(musicName)) {
                        	musicNames.add(musicName);
                        }
                    }
                    adapter.setAudioNames(musicNames);
                } catch (JSONException e) {
                    // A response of another shape is only logged; the list keeps whatever it had.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("e==>", " --error-- ");
            }
        });

        // Arguments are a timeout of 500000 ms (500 seconds), one retry, and a backoff multiplier
        // of 1.0, so the retry gets the same timeout.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                500000,
                1,
                1.0F);

        jsonRequest.setRetryPolicy(retryPolicy);

        // Every call creates a new request queue bound to the application context.
        Volley.newRequestQueue(context
                .getApplicationContext()).add(jsonRequest);

	}
	
	private void loadLocalMusic(){
		if (folderPath == null || folderPath.equals("")) {
            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        }

        File folderLocation = new File(folderPath + "/music");
        musicFiles = new ArrayList<>();

        if (folderLocation.exists()) {//if home folder exist
            // list() returns bare names; new File(name).getName() yields the same name, and the
            // .nomedia marker is skipped.
            String[] musicArray = folderLocation.list();
            if (musicArray.length > 0) {
            	
            	for (String musicFile: musicArray) {
            		File file = new File(musicFile);
                    String musicName = file.getName();
                    if (!musicName.equals(".nomedia")) {
                    	musicFiles.add(musicName);
                    	
                    	if (!musicNames.contains(musicName)) {
                        	musicNames.add(musicName);
                        }
                    }
            	}
            }
        }
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. Adding a trailing separator keeps
	 * ".../music2/x" from counting as inside ".../music"; for example, a name of "../x.mp3"
	 * resolves outside the folder and gives false.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}
	
	public void downloadMusic(String musicName){
		if (AppState.isNetworkAvailable(context)){
	        new DownloadMusicTask(musicName).execute();
		}else{
			Toast.makeText(context, "Please Connect to Internet For Load More Music...", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	class DownloadMusicTask extends AsyncTask<Void, Integer, Boolean> {
    	ProgressDialog progressDialog = null;
    	String fileName = "";
    	
    	public DownloadMusicTask(String musicName){
    		this.fileName = musicName;
    	}
    	
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Downloading Music..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    	 @Override
         protected Boolean doInBackground(Void... params) { 
 	        
    		 // The download URL and the local file are both formed by appending the same fileName.
    		 String sourceFileUri = "http://media.example/www/LoveVm/Songs/" + fileName;
    		 if (folderPath == null || folderPath.equals("")) {
    	            folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
    	        }
    		 
    		 File musicFolder = new File(folderPath + "/music");
    		 String destinationFilePath = folderPath + "/music/" + fileName;
    		 
    		 InputStream input = null;
    		 OutputStream output = null; 
    		 URLConnection connection = null;
    		 
    	        try {
    	            // A destination that resolves outside the music folder stops the task with
    	            // false before any request is made.
    	            if (!isInsideFolder(musicFolder, new File(destinationFilePath))) {
    	                return false;
    	            }
    	            URL url = new URL(sourceFileUri);
    	            // This connection is used only to read the content length; the data itself is
    	            // read from a separate url.openStream() call.
    	            connection = url.openConnection();
    	            connection.connect();
    	            
    	            int fileLength = connection.getContentLength();
    	            input = new BufferedInputStream(url.openStream()); 
    	            output = new FileOutputStream(destinationFilePath);
    	      
    	            byte data[] = new byte[1024];
    	            long total = 0;
    	            int count;
    	            while ((count = input.read(data)) != -1) {
    	                total += count;
    	                // Progress is a percentage of the reported length; for example, with a
    	                // length of 2048, the first 1024-byte read publishes 50. total is a long
    	                // so that total * 100 does not overflow int.
    	                publishProgress((int) (total * 100 / fileLength));
    	                output.write(data, 0, count);
    	            }
    	            output.flush();
    	            output.close();
    	            input.close(); 
    	        } catch (Exception ex) { 
    	            try {
    	                if (output != null) output.close();
    	                if (input != null) input.close();
    	            } catch (IOException e) {
    	            }
    	            return false;
    	        }           

            return true;
    	}
		
		@Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }
		
		@Override
        protected void onPostExecute(Boolean result) {
            showResult(result); 
        }
	
    	protected void updateProgress(Integer... values) {
            if (progressDialog != null) {
                // values[0] is the percentage published in doInBackground.
                progressDialog.setProgress(values[0]);
            }
        }

        protected void showResult(final Boolean result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) { //Dismiss the dialog after job is done
                progressDialog.dismiss();
            }

            if (result) {


                // The folder is rescanned so that musicFiles and musicNames include the new file
                // before the adapter redraws.
                loadLocalMusic();
                adapter.notifyDataSetChanged();

            } else {
                Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
