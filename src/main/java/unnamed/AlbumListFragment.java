/*
 * Lists saved draft folders found under the app's home folder on external storage, and turns a
 * chosen one into a working set of photos. loadAlbums scans the home folder and fills the static
 * albumNames list. It skips reserved subfolders and deletes any folder that lacks a first frame
 * file, and it attaches the adapter only after the list is built. prepareAlbumAsync starts
 * PrepareAlbumTask, which runs createAlbumThumbnails in the background. That method copies the
 * folder's frame files into the tmp folder and records each copy in AppState.renderPhotos and in
 * PhotoDatabase. On success the source folder is deleted and SelectImageActivity is opened with
 * its name, and the progressDialog field is shared between the task and the fragment.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;

/**
 * Android recreates fragments through the no-argument constructor, so the two-argument
 * constructor's values cannot be relied on and onCreate assigns context and imageLoader again.
 */
@SuppressLint("ValidFragment")
public class AlbumListFragment extends Fragment{
	
	Context context;
	RecyclerView recyclerView;
	VideoDraftAdapter adapter;
	ImageLoader imageLoader;
	ProgressDialog progressDialog = null;
	
	/**
	 * Static, so every instance sees the same list; loadAlbums replaces it with a new list on each
	 * scan.
	 */
	public static ArrayList<String> albumNames;

	public AlbumListFragment(){
	}

	public  AlbumListFragment(Context activityContext, ImageLoader imageLoader){
		this.context = activityContext;
		this.imageLoader = imageLoader;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after either constructor, so a fragment rebuilt by the system still gets a context
        // and the shared ImageLoader instance.
        context = getActivity();
        imageLoader = ImageLoader.getInstance();
    }

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.view_album_photos, container, false);
        // Must run before loadAlbums, because loadAlbums calls setAdapter on recyclerView, which
        // setupRecyclerView creates.
        setupRecyclerView(view);
        loadAlbums();
	    return view;
	}
	
	private void setupRecyclerView(View view) {

        recyclerView=(RecyclerView)view.findViewById(R.id.rvAlubmPhotos);
        // getExtraLayoutSpace makes LinearLayoutManager lay out 300 extra pixels beyond the
        // visible area, so rows are prepared before they scroll into view.
        recyclerView.setLayoutManager(new LinearLayoutManager(context){
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                //Change 300 to your preference
                return 300;
            }
        });
    }
	
	private void loadAlbums() {
		
		albumNames = new ArrayList<String>();
		
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name));
		
		if (file.exists()) { //Home folder is already exists
			String [] folders = file.list();
			
			for (String folder: folders) {
				File f = new File(file.getAbsolutePath() + "/" + folder);

				// Plain files and the reserved working folders never count as albums, and they are
				// never deleted here.
				if (f.isDirectory() && !f.getName().equals("music") && !f.getName().equals("Themes") && !f.getName().equals("tmp") && !f.getName().equals("QyzxcTmp")) { // if folder and not one of the reserved folders
					// A folder counts as a saved album only if it holds frame_00001.jpg; for
					// example, "story1/frame_00001.jpg" keeps story1 in the list.
					File thumbnail = new File(f, "frame_00001.jpg");
					
					if (thumbnail.exists()) { //Folders which is exists thumbnail file in it
						albumNames.add(folder);
					} else { //Delete invalid folders
						// Scanning also cleans up: a folder without that frame is removed from
						// disk with all its contents.
						deleteAlbum(folder);
					}
				}
			}
		}
		
		adapter = new VideoDraftAdapter(context, imageLoader, this);
	    recyclerView.setAdapter(adapter);
	}
	
	private void createAlbumThumbnails(String folderName) {
        FileInputStream istreamToThis;
        FileOutputStream ostreamToThis;
        FileChannel fcin;
        FileChannel fcout;
        PhotoItem albumPic;
        // renderPhotos is shared state, so it is emptied first to make sure it ends up holding
        // only this album's frames.
        if (AppState.renderPhotos.size() > 0) {
            AppState.renderPhotos.clear();
        }

        PhotoDatabase db = null;
        try {
            db = new PhotoDatabase(context);
            db.open();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        //Copy thumbnail file to temp folder
        {
            String thumbFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
            thumbFolder += "/tmp";
            File localFile = new File(thumbFolder);

            // An existing tmp folder has its leftover .jpg and .png files removed. A new one gets
            // an empty .nomedia file, which tells the Android media scanner to skip the folder.
            if (localFile.exists()) {//If thumbnail is exist, clear them first
                deleteTempImages();
            }else {//If thumbnail folder is not exist, create new one at first
                localFile.mkdirs();
                File noMediaFile = new File(localFile, ".nomedia");
                try {
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String folderPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/" + folderName;
            File file = new File(folderPath);

            if (file.exists()) { //Check folder is exists

                File[] imageFiles = file.listFiles();

                if (imageFiles != null) {
                    // File sorts by path name, and zero-padded names therefore come out in frame
                    // order: frame_00001.jpg before frame_00002.jpg before frame_00010.jpg.
                    Arrays.sort(imageFiles);
                    for (File imageFile: imageFiles)  {
                        if (imageFile.getName().startsWith("frame_")) {
                            // frame_00000.jpg is not copied; it is deleted from the source folder
                            // instead, and files not starting with "frame_" are ignored.
                            if (!imageFile.getName().equals("frame_00000.jpg")) {
                                albumPic = new PhotoItem();
                                albumPic.folderId = -1;

                                File outFile = new File(localFile, imageFile.getName());
                                istreamToThis = null;
                                try {
                                    istreamToThis = new FileInputStream(imageFile);
                                    fcin = istreamToThis.getChannel();
                                } catch (FileNotFoundException e) {
                                    fcin = null;
                                    e.printStackTrace();
                                }

                                ostreamToThis = null;
                                try {
                                    ostreamToThis = new FileOutputStream(outFile);
                                    fcout = ostreamToThis.getChannel();
                                    // transferFrom copies the whole source channel, from position
                                    // 0 for fcin.size() bytes, into the new file in tmp.
                                    fcout.transferFrom(fcin, 0, fcin.size());
                                    ostreamToThis.close();
                                    istreamToThis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A copy failure aborts the whole method; doInBackground
                                    // catches it and reports false. Frames handled before the
                                    // failure stay in renderPhotos and the database.
                                    throw new RuntimeException(e);
                                }
                                // The item points at the copy in tmp, not at the source, because
                                // the source folder is deleted once preparation succeeds.
                                albumPic.path = thumbFolder + "/" + imageFile.getName();
                                albumPic.position = -1;
                                albumPic.isCaptured = false;
                                albumPic.isFile = true;
                                // Ids come from a persisted counter that is bumped after each use;
                                // for example, a stored index of 7 gives this item id 7 and stores
                                // 8 for the next one.
                                albumPic.id = PreferenceManager.getIndexId();
                                PreferenceManager.setIndexId(albumPic.id + 1);
                                AppState.renderPhotos.add(albumPic);

                                db.insertImage(albumPic);
                            }else{
                                imageFile.delete();
                            }
                        }
                    }
                }
            }
        }
        if (db != null) db.close();
    }
	
	
	/**
	 * AsyncTask.execute must be called from the main thread; the dialog is shown there before the
	 * copying starts.
	 */
	public void prepareAlbumAsync(String albumName){
        new PrepareAlbumTask(albumName).execute();
	}
	
	class PrepareAlbumTask extends AsyncTask<Void, Integer, Boolean> {
		
		String folderName = "";
		
		public PrepareAlbumTask(String albumName){
			this.folderName = albumName;
		}
		
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Preparing data...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    	 @Override
         protected Boolean doInBackground(Void... params) { 
    		 try{
        		 createAlbumThumbnails(folderName);
        		 return true;
        	 }catch (Exception e) {
        		 e.printStackTrace();
        		 return false;
			}
         }
		
		@Override
        protected void onPostExecute(Boolean result) {
            finishPreparing(result);
        }
	
    	protected void finishPreparing(final Boolean result) {
            super.onPostExecute(result);

            // The source folder is deleted only on success, leaving its frames solely as the tmp
            // copies; on failure the album stays on disk and in the list.
            if (result) deleteAlbum(folderName);
            
            if (progressDialog != null && progressDialog.isShowing()) { //Dismiss the dialog after job is done
                progressDialog.dismiss();
            }

            if (result) {
                Intent intent = new Intent(context, SelectImageActivity.class);
                intent.putExtra("foldername", folderName);
                // CLEAR_TOP removes activities above an existing SelectImageActivity, and NEW_TASK
                // is added because the start is made from the stored context.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Toast.makeText(context, "Unable To Open This Story.", Toast.LENGTH_SHORT).show();
            }
        }
    }
	
	
	public void deleteAlbum(String folderName){
		
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/" + folderName;
		
    	deleteRecursive(new File(path));
	}
	
	/**
	 * Deletes depth-first, because a directory can only be deleted once it is empty. It stops at
	 * the first child that fails and returns false, leaving the remaining children and the
	 * directory in place; otherwise it returns the result of deleting the node itself.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		boolean result = false;
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                result = deleteRecursive(new File(fileOrDirectory, child));
                if(!result)
                	return result;
            }
        }
        result = fileOrDirectory.delete();
        return result;
    }
	
	/**
	 * Only .jpg and .png files are removed from tmp; the folder itself and its .nomedia file are
	 * kept, so createAlbumThumbnails can reuse the folder.
	 */
	private void deleteTempImages() {
    	String thumbFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
        thumbFolder += "/tmp";

    	File localFile = new File(thumbFolder);
    	
    	if (localFile.exists()) {
    		File [] imageFiles = localFile.listFiles();
    		
    		if (imageFiles != null) {
    			for (File imageFile : imageFiles) {//Find and delete cache images
    				
    				if (imageFile.getName().endsWith(".jpg") || imageFile.getName().endsWith(".png")) {
    					imageFile.delete();
    				}
    			}
    		}
    	}
    }
}
