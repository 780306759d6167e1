/*
 * Downloads each selected remote path into a temp folder on external storage as a background task,
 * while a dialog the user cannot cancel stays on screen, and then returns control to the Dropbox
 * activity. doInBackground rebuilds AppState.pendingItems from scratch. It adds one entry for each
 * path, holding the local file path and the id of the matching selected item, and removes that
 * entry again if the download fails. onPostExecute closes the dialog and calls onNextClicked on
 * the context, so the context must be a DropBoxMainActivity.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import picture.videomakerthree.tovideo.dropbox.DropBoxMainActivity;

public class DownloadTask extends AsyncTask<Void, Long, Void> {
    Context context;

    /**
     * The dialog is created and shown here, so it is already visible when the task is constructed,
     * before execute is called. Any exception thrown by show() is swallowed.
     */
    public DownloadTask(Context context,DbxClient<?> source) {
        this.context=context;
        this.source=source;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Downloading");
       
        progressDialog.setCancelable(false);
        try {
            progressDialog.show();
        } catch (Exception e) {
        }
    }

	private DbxClient<?> source;
	private final ProgressDialog progressDialog;
	private Long totalSize;

	@Override
    protected Void doInBackground(Void... params) {

		// The list is cleared first, so it holds only the files from this run.
		AppState.pendingItems.clear();
		// Index i reads selectedPaths and selectedItems together. This relies on both lists
		// holding the same entries in the same order, which DropBoxAdapter's click handler keeps
		// true.
		for (int i = 0;i < AppState.selectedPaths.size();i++) {
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			File part = null;
			try {
				try {
					File folder = Environment.getExternalStorageDirectory();
					File dir = new File(Environment.getExternalStorageDirectory() + "/temp");
					// The .nomedia marker is created only when the folder is newly made.
					if (!dir.exists()) {
						dir.mkdirs();
						File nomedia = new File(dir.getAbsolutePath() + "/.nomedia");
						nomedia.createNewFile();
					}
					// The remote path is flattened into one file name: "/Photos/a.jpg" loses its
					// leading slash and becomes "Photos_a.jpg" inside the temp folder.
					File file = new File(folder.getAbsolutePath() +"/temp/"+ AppState.selectedPaths.get(i).substring(1).replace("/", "_"));

					DownloadItem dl = new DownloadItem();
					dl.path = file.getAbsolutePath();
					dl.title = "";
					dl.index = AppState.selectedItems.get(i).id;
					AppState.pendingItems.add(dl);
					// files already in the temp folder are not downloaded again
					if (!file.exists()) {
						// part marks a download in progress. If anything below throws, it stays
						// set, and the cleanup after the try blocks deletes the file.
						part = file;
						file.createNewFile();
						in = new BufferedInputStream(source.getStream(AppState.selectedPaths.get(i), null));
						out = new BufferedOutputStream(new FileOutputStream(file));
					byte[] buffer = new byte[4096];
					// The stream is copied in 4096-byte chunks until read reports no more bytes.
					for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
					out.write(buffer, 0, read);
					}
					out.flush();
					// part is cleared only after the full copy and flush, so a completed file is
					// kept.
					part = null;
					}

				} catch (Exception exception) {
					System.out.println("Something went wrong: " + exception);
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} finally {

					// The finally block closes the streams after success or failure. An
					// IOException from these closes is caught by the outer catch.
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
				}
			} catch (Exception exception) {
				System.out.println("Something went wrong: " + exception);
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// a failed download leaves no file behind and is not taken as a photo
			if (part != null) {
				part.delete();
				// This removes the last entry, which is the one this same pass added for the
				// failed path.
				AppState.pendingItems.remove(AppState.pendingItems.size() - 1);
			}
		}


        return null;

    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // The fraction is rounded to the nearest percent. 512 of 2048 gives 25 + 0.5, which
        // truncates to 25; 2 of 3 gives 66.67 + 0.5, which truncates to 67.
        progressDialog.setProgress((int) (100.0 * values[0] / totalSize + 0.5));
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // The dismiss call is guarded so a failure there cannot stop onNextClicked from
            // running.
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        ((DropBoxMainActivity)context).onNextClicked();
    }
}
