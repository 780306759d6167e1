/*
 * Builds a horizontal strip of theme thumbnails from local files and a remote list, and lets the
 * user pick or download a background theme. createView inflates the layout, fixes the file prefix
 * to "n", configures the shared ImageLoader and calls loadThemes, which scans the Themes folder on
 * external storage and, when online, merges names from a remote JSON list. A download fetches a
 * theme's thumbnail and then its full image in two chained tasks, then marks the item local in the
 * adapter and in the static themes list. Picking a local theme stores its full-image URI in
 * AppState.backgroundUri and refreshes the activity's pager.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veltefen.maker.VideoMakerActivity;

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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import picture.videomakerthree.tovideo.view.CustomTextView;

public class ThemePicker
{
	Context context;
	Activity activity;
	
	int themeCount = 0;
	static String themePrefix = "";
		
	private static String folderPath = null;	
	/**
	 * Master theme list, rebuilt by each loadThemes call and patched in place when a download
	 * finishes; every adapter holds its own copy of it.
	 */
	public static ArrayList<ThemeItem> themes;
		
	public static ThemeAdapter adapter;
	ImageLoader imageLoader;
	
	RecyclerView recyclerView;

	LayoutInflater inflater;
	/**
	 * Collects distinct categories, taken as the text before the first underscore after the
	 * prefix; index 0 holds the no-theme entry.
	 */
	ArrayList<String> themeNames;
	/**
	 * Holds thumbnail base names without .png, so remote entries whose lowercased name matches a
	 * local file are skipped.
	 */
	ArrayList<String> themeFileNames;

	public ThemePicker (Context mContext, Activity mActivity)
	{
		context = mContext;
		activity = mActivity;
				
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@SuppressLint("InflateParams")
	public View createView()
	{
		View view = inflater.inflate(R.layout.view_preview_theme, null);
		
		PreferenceManager.getImageMode();
		// With the prefix fixed to "n", only names starting with n_thumb count as thumbnails, and
		// download URLs are built with n_ as well.
		themePrefix = "n";
		
		
		// Recomputed on every createView; loadThemes and downloadTheme fall back to the same
		// expression when it is unset.
		folderPath = Environment.getExternalStorageDirectory().getPath()+"/"+context.getResources().getString(R.string.app_folder_name);
		
		if(context == null)
			Log.d("context","mNull");

		initImageLoader();
		recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);		
		// This must come after the findViewById above because the layout manager is built from the
		// RecyclerView's context; loadThemes then sets the adapter on the same view.
		setupLayoutManager();
		
		loadThemes();
		
		return view;
	}
		
	/**
	 * Configures the process-wide ImageLoader singleton with MD5-hashed disk cache file names, and
	 * sets memory and disk caching, RGB_565 bitmaps and a 400 ms fade-in as the display defaults.
	 */
	private void initImageLoader()
	{
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
												.diskCacheFileNameGenerator(new Md5FileNameGenerator())
												.defaultDisplayImageOptions(new DisplayImageOptions.Builder()
														.cacheInMemory(true)
														.cacheOnDisk(true)
														.bitmapConfig(Bitmap.Config.RGB_565)
														.displayer(new FadeInBitmapDisplayer(400))
														.build())
												.build();
       	imageLoader = ImageLoader.getInstance();
       	imageLoader.init(config);
	}

	/********************************						*******************************
	 												Layout Settings
	 																		 ********************************/
	private void setupLayoutManager()
	{

		// A span count of 1 with horizontal orientation lays the thumbnails out as a single
		// scrolling row.
		GridLayoutManager layoutManager = new GridLayoutManager(recyclerView.getContext(), 1, GridLayoutManager.HORIZONTAL, false);
		
		recyclerView.setLayoutManager(layoutManager);
	}

	/********************************						*******************************
		 												Loading Themes
		 																		 ********************************/
	private void loadThemes()
	{
		themeFileNames = new ArrayList<String>();
		themeNames = new ArrayList<String>();
		themeNames.add("Select Theme"); //default theme of no theme at index 0
		
		themes = new ArrayList<ThemeItem>();
				
		if(folderPath == null || folderPath.equals(""))
			folderPath = Environment.getExternalStorageDirectory().getPath()+"/"+context.getResources().getString(R.string.app_folder_name);
		String themesFolder = folderPath+"/Themes";
		
		File themesFile = new File(themesFolder);
		
		int offset = 0;
		AppState.timeOffsets.clear();
		// Fills AppState.timeOffsets with 0, 10, 20 up to 60; the break test comes after each add,
		// so 60 is added before 60 > 50 stops the loop, leaving 7 entries rather than 40.
		for (int i=0; i<40; i++) 
		{
			AppState.timeOffsets.add(offset);
					
			if (offset > 50)
				break;
			
			offset += 10;
		}
		
		if(themesFile.exists()) //loading themes from themes from folder
		{
			String [] names = themesFile.list();						
			if(names.length > 0)
			{
				for (String file : names) 
				{
					// Only the entry's name is read from this File; the full path is rebuilt from
					// themesFolder below.
					File currentFile = new File(file);    	    
				    String name = currentFile.getName();
				    
				    if(!name.equals(".nomedia"))
				    {
				    	if(name.startsWith(themePrefix+"_thumb"))
						{
				    		themeFileNames.add(name.replace(".png", ""));
				    		ThemeItem themeItem = new ThemeItem();
				    		
							name = name.replace(themePrefix+"_thumb_", "");
							String category = name.substring(0, name.indexOf("_"));
							if(!themeNames.contains(category))
								themeNames.add(category);
							
							themeItem.name = name.substring(0,1).toUpperCase() + name.substring(1);
							themeItem.path = "file://"+themesFolder+"/"+file;
							themeItem.isRemote = false;
							themes.add(themeItem);
							
							themeCount ++;
						}
				    }					    					    
				} // end for
			}
		}
		
		//remote files
		if(AppState.isNetworkAvailable(context))
			fetchRemoteThemes();
		else
		{
			// When offline, the adapter is built from local themes only; when online,
			// fetchRemoteThemes builds it inside its callbacks after the remote entries are
			// merged.
			Toast.makeText(context, "Please connect to Internet...", Toast.LENGTH_SHORT).show();
			adapter = new ThemeAdapter(context, themes, imageLoader);
			recyclerView.setAdapter(adapter);
		}	
	}// end method

	public void fetchRemoteThemes()
	{
		// Volley delivers both callbacks on the main thread, so they can update recyclerView and
		// the shared lists directly.
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "http://themes.example/www/LoveVm/LoveVideoList.php", null,
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject jsonObject)
					{
						try
						{
							// Reads result[0].thumb, an array of file names; a missing key throws
							// JSONException, and the catch branch still shows the local themes.
							JSONArray jArray = jsonObject.getJSONArray("result").getJSONObject(0).getJSONArray("thumb");
							for (int i = 0; i <jArray.length(); i++)
							{
								String name = jArray.get(i).toString();
								
								// Entries not starting with n_thumb_ are ignored. For example,
								// n_thumb_love_red.png becomes n_thumb_love_red, is skipped if a
								// local file already used that lowercased name, and is otherwise
								// added as a remote item named Love_red whose path points at the
								// remote Themes folder.
								if(name.substring(0, 8).equals("n_thumb_"))
								{
									name = jArray.get(i).toString().replace(".png", "");
						    		if(!themeFileNames.contains(name.toLowerCase()))
						    		{
						    			themeFileNames.add(name.toLowerCase());
						    			ThemeItem themeItem = new ThemeItem();
						    			
										name = name.replace(themePrefix+"_thumb_", "");
										String category = name.substring(0, name.indexOf("_"));
										if(!themeNames.contains(category))
											themeNames.add(category);
										
										themeItem.name = name.substring(0,1).toUpperCase() + name.substring(1);
										themeItem.path = "http://themes.example/www/LoveVm/Themes/"+jArray.get(i).toString().replace(".png", "")+".png";
										themeItem.isRemote = true;
										themes.add(themeItem);
										
										themeCount ++;
						    		}					    		
								}
							}
							// The success, parse-failure and network-error paths each end by
							// installing a fresh adapter over the current themes list.
							adapter = new ThemeAdapter(context, themes, imageLoader);
							recyclerView.setAdapter(adapter);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
							adapter = new ThemeAdapter(context, themes, imageLoader);
							recyclerView.setAdapter(adapter);
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError volleyError)
					{	Log.i("e==>"," --error-- ");
						adapter = new ThemeAdapter(context, themes, imageLoader);
						recyclerView.setAdapter(adapter);	}
				});
		
		// 500 sec timeout, one retry
		DefaultRetryPolicy policy = new DefaultRetryPolicy(500000, 1, 1.0F);
		
		request.setRetryPolicy(policy);
		// A new request queue is created from the application context on each call.
		Volley.newRequestQueue(context.getApplicationContext()).add(request);
	}


	/********************************						*******************************
												Theme Adapter/Adapter Holder
	 																	 ********************************/
	public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener
	{
		
		private final Context context;
		ImageLoader imageLoader;
		/**
		 * The adapter works on its own copy of the list; changes to ThemePicker.themes reach it
		 * only through updateItems or a new adapter.
		 */
		ArrayList<ThemeItem> items = new ArrayList<ThemeItem>();
		String cachePath;
		/**
		 * Normalized name of the current background, compared case-insensitively with item names
		 * to decide where the check mark shows.
		 */
		String selectedName = "";
		
		/**
		 * Replaces the copy with the new contents and redraws every row.
		 */
		public void updateItems(ArrayList<ThemeItem> newItems)
		{
			items = new ArrayList<ThemeItem>();
			
			items.addAll(newItems);
			
			notifyDataSetChanged();
		}		

		public ThemeAdapter(Context mContext, ArrayList<ThemeItem> mItems, ImageLoader mImageLoader)
		{
			context = mContext;
			items.addAll(mItems);
			imageLoader = mImageLoader;
			
			if(AppState.backgroundUri != null)
			{
				File file = new File(AppState.backgroundUri.replace("file://", ""));
				if(file.exists())
					selectedName = file.getName().replace("n_", "").replace(".png", "").replace("thumb_", "");
			}
			
			// Every row shows this same file behind its thumbnail as bgImage.
			cachePath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+this.context.getResources().getString(R.string.app_folder_name)+"/QyzxcTmp/0.jpg";
		}

		@Override
		public int getItemCount()
		{	return items.size();	}	

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int p)
		{
			ThemeViewHolder vh = (ThemeViewHolder) holder;
			
			// getItemViewType returns 1 for every position, so the bindItem branch is the one
			// taken.
			if(getItemViewType(p) == 1)
				bindItem(p, vh);
			else if(getItemViewType(p) == 2)
				bindEmptyHolder(vh);
											
		}
		
		private void bindItem(int p, ThemeViewHolder vh)
		{
			DisplayImageOptions options = new DisplayImageOptions.Builder()
																			.showImageOnLoading(android.R.drawable.screen_background_light)
																			.cacheInMemory(true)
																			.cacheOnDisk(true)
																			.bitmapConfig(Bitmap.Config.RGB_565)
																			.build();
			imageLoader.displayImage(items.get(p).path, vh.thumbImage, options);
			imageLoader.displayImage("file://"+cachePath, vh.bgImage, options);
			
			// The download badge marks items not yet saved locally; INVISIBLE keeps the badge's
			// layout space when it is hidden.
			if(items.get(p).isRemote)
			{
				vh.downloadContainer.setVisibility(View.VISIBLE);
				vh.downloadButton.setImageResource(R.drawable.ic_file_download);
			}
			else
				vh.downloadContainer.setVisibility(View.INVISIBLE);
			
			if(selectedName.equalsIgnoreCase(items.get(p).name.replace(".png", "").replace("thumb_", "")))
				vh.selectionMark.setVisibility(View.VISIBLE);
			else
				vh.selectionMark.setVisibility(View.GONE);
			
			vh.cardLayoutAlt.setVisibility(View.VISIBLE);
			vh.addContainer.setVisibility(View.GONE);
			
			// The holder is stored as a tag so onClick can recover it, and its adapter position,
			// from the clicked view.
			vh.thumbImage.setTag(vh);
			vh.downloadButton.setTag(vh);
			vh.thumbImage.setTag(vh);
			vh.selectionMark.setTag(vh);
			vh.flCard.setTag(vh);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{	
			ThemeViewHolder vHolder = null;
			
			switch (viewType)
			{
				// Inflates a theme card and registers this adapter as the click listener on the
				// thumbnail, the frame and the label.
				case 1:
					View layoutView = LayoutInflater.from(context).inflate(R.layout.row_card_themelist, parent, false);
					vHolder = new ThemeViewHolder(layoutView);
					
					vHolder.cardView = (CardView)layoutView.findViewById(R.id.card_view);
					vHolder.cardLayout = (LinearLayout)layoutView.findViewById(R.id.llCard);
					vHolder.selectionMark = (ImageView)layoutView.findViewById(R.id.ivSelection);
					vHolder.cardLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					vHolder.addContainer = (LinearLayout)layoutView.findViewById(R.id.ll_addview);
					vHolder.cardLayoutAlt = (LinearLayout)layoutView.findViewById(R.id.llCard);
					vHolder.bgImage = (ImageView)layoutView.findViewById(R.id.ivBCard);
					vHolder.thumbImage = (ImageView)layoutView.findViewById(R.id.ivCard);
					vHolder.thumbImage.setOnClickListener(this);
					vHolder.downloadContainer = (LinearLayout)layoutView.findViewById(R.id.llBtnCard);
					vHolder.downloadButton = (ImageButton)layoutView.findViewById(R.id.ivBtnCard);
					vHolder.flCard = (FrameLayout)layoutView.findViewById(R.id.flCard);
					vHolder.flCard.setOnClickListener(this);
					vHolder.label = (CustomTextView)layoutView.findViewById(R.id.tvCard);
					vHolder.label.setOnClickListener(this);
					break;
			}
						
			return vHolder;
		}

		@Override
		public int getItemViewType(int p)
		{	return 1;	}

		private void bindEmptyHolder(ThemeViewHolder vh)
		{	
			
		}


		public class ThemeViewHolder extends RecyclerView.ViewHolder
		{
			CardView cardView;
			LinearLayout cardLayout;
			LinearLayout cardLayoutAlt;
			
			ImageView bgImage;
			ImageView selectionMark;
			ImageView thumbImage;
			LinearLayout downloadContainer;
			ImageButton downloadButton;
			FrameLayout flCard;
			CustomTextView label;
			LinearLayout addContainer;
			
			public ThemeViewHolder(View itemView)
			{	super(itemView);	}
		}


		@Override
		public void onClick(View v)
		{
			// Only clicks on the thumbnail (ivCard) act, and the position is read at click time so
			// it follows later list changes.
			ThemeViewHolder holder = (ThemeViewHolder)v.getTag();
			
			if(v.getId() == R.id.ivCard)
			{
				int p = holder.getAdapterPosition();
				
				// For a remote item, the name without any " Theme" suffix and in lowercase becomes
				// the file stem to download; for example, Love_red becomes love_red.
				if(items.get(p).isRemote)
					downloadTheme(items.get(p).name.replace(" Theme", "").toLowerCase(), p, items);
				else
				{
					// A visible check mark means this theme is the current one, so a second tap
					// clears the selection in AppState and refreshes the pager.
					if(holder.selectionMark.getVisibility() == View.VISIBLE)
					{
						AppState.selectedThemeName = null;
						holder.selectionMark.setVisibility(View.GONE);
						AppState.backgroundUri = null;
						AppState.selectedThemeIndex = -1;
						((VideoMakerActivity)context).refreshPager();
					}
					else
					{
						AppState.selectedThemeName = (String) holder.label.getText();
						// Removing _thumb turns the thumbnail path into the full image's path, for
						// example n_thumb_love_red.png into n_love_red.png in the same folder.
						selectTheme(items.get(p).path.replace("_thumb", "")); //to keep the original image not the thumb
					}
				}
			}
		} //end onClick
	}

	/********************************						*******************************
 												Theme Selection
                                                                     ********************************/
	
	public void selectTheme(String themePath)
	{
		// The URI is set before RESULT_OK is recorded and refreshPager runs; both casts require
		// the Context to be a VideoMakerActivity.
		AppState.backgroundUri = themePath;
		
		((VideoMakerActivity)context).setResult(Activity.RESULT_OK);
		((VideoMakerActivity)context).refreshPager();
	}

	
	/********************************						*******************************
	 											     Theme Downloader
	 																 ********************************/
	
	int downloadStage = 0;
	
	/**
	 * Starts the two-stage download for one remote theme. It resets the shared downloadStage field
	 * (0 fetches the thumbnail, 1 the full image) and creates the Themes folder first so the file
	 * can be written; when offline it only shows a toast.
	 */
	public void downloadTheme(String themeName, int p, ArrayList<ThemeItem> items)
	{
		if(AppState.isNetworkAvailable(context))
		{
			downloadStage = 0;
			if(folderPath == null)
				folderPath = Environment.getExternalStorageDirectory().getPath()+"/"+context.getResources().getString(R.string.app_folder_name);
								
			File file = new File(folderPath+"/Themes");   if(!file.exists()) file.mkdirs();		//creating themes folder inside main folder
			
			//download thumb
			new DownloadThemeTask(themeName, p, items).execute();
		}
		else
		{
			Toast.makeText(context, "Contect Internet for more Themes", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Each task downloads the one file chosen by downloadStage; a successful stage 0 starts a
	 * fresh task for stage 1, and a successful stage 1 turns the item into a local one.
	 */
	class DownloadThemeTask extends AsyncTask<Void, Integer, Boolean>
	{
		ProgressDialog progressDialog = null;		
		ArrayList<ThemeItem> items = new ArrayList<ThemeItem>();
		String themeName;
		int p;
		
		public DownloadThemeTask(String themeName, int p, ArrayList<ThemeItem> items)
		{	
			this.themeName = themeName.toLowerCase(); 
			this.p = p;
			// Works on its own copy of the adapter's items, which is passed on to the next stage
			// and finally to updateItems.
			this.items.addAll(items);
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("Downloading Themes..");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		protected Boolean downloadFile(Void... params)
		{			
			String fileURL = "", savePath = "";
			
			switch (downloadStage)
			{
				case 0:
					// Stage 0 fetches n_thumb_<name>.png and stage 1 fetches n_<name>.png, and
					// each is saved under the Themes folder with the same file name.
					fileURL = "http://themes.example/www/LoveVm/Themes/"+themePrefix+"_thumb_"+themeName+".png";
					savePath = folderPath+"/Themes/"+themePrefix+"_thumb_"+themeName+".png";
					break;
				case 1:
					fileURL = "http://themes.example/www/LoveVm/Themes/"+themePrefix+"_"+themeName+".png";
					savePath = folderPath+"/Themes/"+themePrefix+"_"+themeName+".png";
					break;
			}			
			InputStream input = null;
			OutputStream output = null;
		    try 
	        {	            
		        // Both paths are made canonical and compared, so a name containing ../ that
		        // resolves outside the Themes folder returns false before any connection is
		        // opened.
		        File themesDir = new File(folderPath+"/Themes").getCanonicalFile();
		        File saveFile = new File(savePath).getCanonicalFile();
		        if(!saveFile.getPath().startsWith(themesDir.getPath()+File.separator))
		        	return false;
		        
		        URL url = new URL(fileURL);
		        URLConnection connector = url.openConnection();
		        
		        connector.connect();
		        
		        // The reported length is used for the percentage; for example, 512 of 2048 bytes
		        // gives 25.
		        int fullLength = connector.getContentLength();
              
		        input = new BufferedInputStream(url.openStream());
		        
		        output = new FileOutputStream(saveFile);
		            
		            byte data[] = new byte[1024];
		            long total = 0;
		            int count;
		            while ((count = input.read(data)) != -1) 
		            {
	                   total += count;
	                             publishProgress((int) (total * 100 / fullLength));	            	
		                output.write(data, 0, count);
		            }
			             
		             output.flush();
		             output.close();
		             input.close();
		             
	            return true;
	        } 
	        catch (Exception exception) 
	        {
	            // On any exception the streams are closed quietly, and false makes
	            // onDownloadFinished show an error toast.
	            try {
	                if (output != null) output.close();
	                if (input != null) input.close();
	            } catch (IOException e) {
	            }
	            return false;
	        }				
		}
		
		
		protected void showProgress(Integer... progress)
		{
			if (progressDialog != null)
				progressDialog.setProgress(progress[0]);
		}
		
		protected void onDownloadFinished(Boolean result)
		{
			// Each stage's progress dialog is dismissed here before the next stage creates its
			// own.
			super.onPostExecute(result);			
		
			if (result)
			{
				if(progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				
				// Stage 1 runs as a new task because an AsyncTask instance can execute only once.
				if(downloadStage < 1)
				{
					downloadStage ++;
					
					new DownloadThemeTask(themeName, p, items).execute();
				}
				else
				{
					downloadStage = 0;
					
					String themePath = Uri.parse("file://"+folderPath+"/Themes/"+themePrefix+"_thumb_"+themeName+".png").toString();
					
					items.get(p).isRemote = false;
					items.get(p).path = themePath;
					
					//search for item in main themes collection and update it
					int size = themes.size();
					// Entries in the master list are matched by display name, so a later adapter
					// built from themes also sees the theme as local.
					for(int i=0; i<size; i++)
					{
						if(items.get(p).name.equals(themes.get(i).name))
						{
							themes.get(i).isRemote = false;
							themes.get(i).path = themePath;
						}
					}
					
					if(adapter != null)
					{
						adapter.updateItems(items);
					}
				}
			}
			else
			{
				if (progressDialog != null)
				{
					if(progressDialog.isShowing())
						progressDialog.dismiss();
				}
				Toast.makeText(context, "File Download Error", Toast.LENGTH_SHORT).show(); 
			}
		}
		
		/**
		 * These overrides delegate to the helpers above; AsyncTask runs downloadFile on a
		 * background thread and the other two on the main thread.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{	return downloadFile(params);	}
		
		@Override
		protected void onPostExecute(Boolean result)
		{	onDownloadFinished(result);		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{	showProgress(progress);	}
	}
}
