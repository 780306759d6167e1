/*
 * Hosts the screen where a photo slideshow is previewed and exported. It shows the selected photos
 * in a square pager and lets the user set the per-photo duration, music, filter, theme overlay and
 * stickers through a sub menu that replaces the edit menu. Preview and export both read
 * pre-rendered frames named <index>.jpg from framesDir, and both apply the filter and theme kept
 * in AppState. Export runs as a chain: the caption dialog sets storyFolder, startEncoding sets
 * outputPath, FrameComposer writes composed frames one photo at a time, CopyFirstFrameTask adds
 * frame_00000, and VideoEncodeTask passes an ffmpeg-style argument list to the encoder, then
 * cleans up and opens the video viewer. Much of the state is shared through AppState statics and
 * the static sticker list.
 */
package com.veltefen.maker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import picture.videomakerthree.R;
import picture.videomakerthree.images.editpack.PhotoEditorActivity;
import picture.videomakerthree.tovideo.activity.AudioSelectActivity;
import picture.videomakerthree.tovideo.activity.SelectImageActivity;
import picture.videomakerthree.tovideo.activity.StickerActivity;
import picture.videomakerthree.tovideo.activity.VideoViewActivity;
import picture.videomakerthree.tovideo.imagealbumselection.MainActivity;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import picture.videomakerthree.tovideo.view.CustomTextView;
import picture.videomakerthree.video.sticker.SingleFingerView;

import unnamed.AppState;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import unnamed.FilterPanel;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import unnamed.FrameBitmapProcessor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import android.support.v7.app.AppCompatActivity;
import unnamed.MusicPanel;
import unnamed.PhotoPagerAdapter;
import unnamed.PhotoState;
import unnamed.SlideTimePicker;
import unnamed.StickerEntry;
import unnamed.ThemePicker;

public class VideoMakerActivity extends AppCompatActivity {
	/**
	 * Title and path of the chosen track. musicPath stays null until setMusic runs, and resetMusic
	 * clears it again.
	 */
	String musicTitle = null;
	String musicPath = null;
	/**
	 * Seconds each photo stays on screen. totalDuration is this value times the photo count, as
	 * set through setDuration; for example 2.0 s × 5 photos = 10.0 s.
	 */
	float durationSeconds;
	float totalDuration;
	FrameLayout previewFrame;
	ImageView previewImage;
	ImageView themeImage;
	FrameLayout stickerLayer;
	/**
	 * Side lengths in pixels of the square frame. setupPager sets both from the same square width,
	 * and they size the pager, the preview, the sticker layer, the decode sampling and the
	 * composed frames.
	 */
	int frameWidth;
	int frameHeight;
	ViewPager pager;
	Toolbar toolbar;
	LinearLayout editMenu;
	LinearLayout subMenu;
	ImageButton minimizeButton;
	CustomTextView timeText;
	SeekBar progressBar;
	ImageButton previewButton;
	/**
	 * Folder holding the pre-rendered source frames, read as framesDir/<index>.jpg with index
	 * counting from 0. Both startPreview and the FrameComposer constructor set it.
	 */
	String framesDir;
	/**
	 * Number used for the next frame_NNNNN.jpg written during export. It starts at 1, so the first
	 * composed frame is frame_00001.jpg.
	 */
	int frameIndex = 1;
	/**
	 * True until the music menu is first opened. That first opening reloads the default track if
	 * its file exists.
	 */
	boolean defaultMusicPending = true;
	boolean isPreviewing = false;
	/**
	 * Index of the frame the preview animation is showing, or -1 when no preview chain is running.
	 * The animation listeners check it to decide whether to load and show the next frame.
	 */
	int currentFrameIndex = -1;
	/**
	 * 1 while a sub menu (filter, theme, time or music) replaces the edit menu, 0 otherwise. The
	 * back and minimize handlers use it to decide what to close.
	 */
	int subMenuState = 0;

	/**
	 * Swaps the edit menu for the filter panel. removeAllViews runs first, so subMenu holds just
	 * the new panel.
	 */
	void showFilterMenu() {
		subMenuState = 1;
		editMenu.setVisibility(View.GONE);
		subMenu.setVisibility(View.VISIBLE);
		subMenu.removeAllViews();
		subMenu.addView(new FilterPanel(this).createView());
	}

	/**
	 * Same swap as the filter menu, using a theme panel that receives this activity for both of
	 * its arguments.
	 */
	void showThemeMenu() {
		subMenuState = 1;
		editMenu.setVisibility(View.GONE);
		subMenu.setVisibility(View.VISIBLE);
		subMenu.removeAllViews();
		subMenu.addView(new ThemePicker(this, this).createView());
	}

	OnClickListener backListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	/**
	 * Closes an open sub menu back to the edit menu; otherwise it folds or unfolds the edit menu
	 * and swaps the button icon to match. A running preview is stopped first. In landscape image
	 * mode the button is hidden again after each tap.
	 */
	OnClickListener minimizeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isPreviewing) {
				stopPreview();
			}
			if (subMenuState == 1) {
				subMenuState = 0;
				subMenu.setVisibility(View.GONE);
				editMenu.setVisibility(View.VISIBLE);
				minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
				if (PreferenceManager.getImageMode().equals("landscape")) {
					minimizeButton.setVisibility(View.GONE);
				}
			} else {

				if (PreferenceManager.getImageMode().equals("landscape")) {
					minimizeButton.setVisibility(View.GONE);
				}
				if (editMenu.getVisibility() == View.GONE) {
					editMenu.setVisibility(View.VISIBLE);
					minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
				} else {
					editMenu.setVisibility(View.GONE);
					minimizeButton.setImageResource(R.drawable.ic_preview_menumaximize);
				}


			}
		}
	};

	/**
	 * Music menu
	 */
	MusicPanel musicPanel;

	/**
	 * The music, filter, theme and time buttons all show the minimize button with the close icon,
	 * so the next tap on it closes the sub menu.
	 */
	OnClickListener musicListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			minimizeButton.setVisibility(View.VISIBLE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showMusicMenu();
		}
	};

	/**
	 * Stops any running preview before opening the caption dialog that leads to export.
	 */
	OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isPreviewing) {
				stopPreview();
			}

			showCaptionDialog();
		}
	};
	/**
	 * Toggles between preview and editing. During preview both menus are hidden; when preview
	 * stops, the edit menu returns. togglePreview and the pager click listener repeat the same
	 * steps.
	 */
	OnClickListener previewListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isPreviewing) {
				stopPreview();
				subMenu.setVisibility(View.GONE);
				editMenu.setVisibility(View.VISIBLE);
				minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
			} else {
				startPreview();
				subMenu.setVisibility(View.GONE);
				editMenu.setVisibility(View.GONE);
				minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
			}
		}
	};

	/**
	 * Opens the sticker picker with request code 96. onActivityResult adds the chosen asset.
	 */
	OnClickListener stickerListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(appContext, StickerActivity.class), 96);
		}
	};

	OnClickListener filterListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			minimizeButton.setVisibility(View.VISIBLE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showFilterMenu();
		}
	};

	OnClickListener themeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			minimizeButton.setVisibility(View.VISIBLE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showThemeMenu();
		}
	};

	OnClickListener timeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			minimizeButton.setVisibility(View.VISIBLE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuclose);
			showTimeMenu();
		}
	};

	Context appContext;
	String storyFolder;
	/**
	 * Progress dialog shared by startEncoding and VideoEncodeTask. finishRunnable dismisses
	 * whichever one is showing.
	 */
	ProgressDialog progressDialog;
	/**
	 * Full path of the video being written, storyFolder/<caption>.mp4. startEncoding sets it, and
	 * it is passed to the media scanner and the viewer.
	 */
	String outputPath;
	Handler uiHandler = new Handler();
	MediaPlayer musicPlayer = null;
	/**
	 * Offset in milliseconds into the track where playback and the exported audio begin. Preview
	 * seeks to it, and the encoder turns it into whole seconds.
	 */
	int musicStartPosition;
	/**
	 * Number of photos to compose during export, copied from AppState.renderPhotos in the
	 * FrameComposer constructor.
	 */
	int frameCount;
	/**
	 * Bitmap for the next preview frame, set by setFrameBitmap. It becomes null once the photos
	 * are used up, and displayFrame then ends the preview.
	 */
	Bitmap previewBitmap;
	Timer previewTimer;
	/**
	 * Milliseconds added to the progress bar on each 100 ms timer tick; startPreview computes it.
	 */
	int progressStep;

	/**
	 * Runs two seconds after encoding finishes. It dismisses the dialog, opens the video viewer on
	 * outputPath in a fresh task, then ends the whole process with System.exit.
	 */
	Runnable finishRunnable = new Runnable() {

		@Override
		public void run() {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			uiHandler.removeCallbacks(this);
			Intent videoIntent = new Intent(appContext, VideoViewActivity.class);
			videoIntent.putExtra("videourl", outputPath);
			videoIntent.putExtra("fromactivity", "vmaker");
			videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(videoIntent);
			System.exit(0);
		}
	};
	/**
	 * Track length in milliseconds, taken from the prepared player. encodeVideo later subtracts
	 * musicStartPosition from this field in place.
	 */
	int musicDuration;
	ImageLoader imageLoader = null;

	/**
	 * Leaving the screen stops a running preview, which pauses the music, cancels the timer and
	 * breaks the frame chain.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		//pause preview state
		if (isPreviewing) {
			stopPreview();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_movie);
		// Stored in the static instaIndex; defaults to 0 when the extra is absent.
		instaIndex = getIntent().getIntExtra("instaidx", 0);

		appContext = this;
		// The sticker list is static, so stickers left by an earlier instance are dropped here
		// before any new ones are added.
		selectedStickers.clear();

		// Views must be bound before setupPager lays out previewFrame and stickerLayer, and before
		// setDuration writes to timeText and progressBar.
		initViews();

		initImageLoader();

		setupPager();

		// Hide the minimize button in landscape mode
		if (PreferenceManager.getImageMode().equals("landscape")) {
			minimizeButton.setVisibility(View.GONE);
		}
		String themePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/Themes/n_love_1.png";
		if (new File(themePath).exists()) {
			AppState.backgroundUri = "file://" + themePath;
		}

		// Initial timing is 2 seconds per photo. With 5 photos the time label reads 00:10 and the
		// progress bar max is 10000.
		durationSeconds = 2.0f;
		totalDuration = durationSeconds * AppState.renderPhotos.size();
		setDuration(durationSeconds, totalDuration, 0);

		// Default music is loaded only if the file is present; otherwise musicPlayer stays null
		// and preview plays without sound.
		String musicPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/music/love1.mp3";
		if (new File(musicPath).exists()) {
			setMusic(musicPath, "Love1");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Per-photo edit states are created only when none exist, one per render photo.
		if (AppState.photoStates.size() <= 0) {
			initSelections();
		}
		// With no photos there is nothing to preview, so the user is sent back to album selection.
		if (AppState.renderPhotos.size() <= 0) {
			Intent intent = new Intent(VideoMakerActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		// A new adapter is set on every resume, so the pager pages are rebuilt from scratch.
		if (pager != null) {
			pager.setAdapter(new PhotoPagerAdapter(this, imageLoader));
		}

	}

	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		ImageButton backButton = (ImageButton) findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backListener);
		ImageButton nextButton = (ImageButton) findViewById(R.id.ivBtnNext);
		nextButton.setImageResource(R.drawable.ic_select_photo);
		nextButton.setOnClickListener(nextListener);
		CustomTextView titleView = (CustomTextView) findViewById(R.id.toolbar_title);
		titleView.setText("Preview (" + AppState.renderPhotos.size() + ")");
		previewFrame = (FrameLayout) findViewById(R.id.fl_preview);
		previewImage = (ImageView) findViewById(R.id.iv_preview);
		themeImage = (ImageView) findViewById(R.id.iv_preview_theme);
		progressBar = (SeekBar) findViewById(R.id.seekbar_player);
		// The progress bar only shows playback and ignores touches
		progressBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		timeText = (CustomTextView) findViewById(R.id.tv_seek_player);
		editMenu = (LinearLayout) findViewById(R.id.ll_edit_menu);
		subMenu = (LinearLayout) findViewById(R.id.ll_sub_menu);
		minimizeButton = (ImageButton) findViewById(R.id.ivbtn_minimize);
		minimizeButton.setOnClickListener(minimizeListener);

		ImageButton timeButton = (ImageButton) findViewById(R.id.ivbtn_preview_time);
		timeButton.setOnClickListener(timeListener);
		ImageButton musicButton = (ImageButton) findViewById(R.id.ivbtn_preview_music);
		musicButton.setOnClickListener(musicListener);
		ImageButton filterButton = (ImageButton) findViewById(R.id.ivbtn_preview_filter);
		filterButton.setOnClickListener(filterListener);
		ImageButton themeButton = (ImageButton) findViewById(R.id.ivbtn_preview_theme);
		themeButton.setOnClickListener(themeListener);
		ImageButton stickerButton = (ImageButton) findViewById(R.id.ivbtn_preview_sticker);
		stickerButton.setOnClickListener(stickerListener);
		previewButton = (ImageButton) findViewById(R.id.ivbtn_preview);
		previewButton.setOnClickListener(previewListener);
		stickerLayer = (FrameLayout) findViewById(R.id.fl_sticker);


	}

	/**
	 * Formats milliseconds as mm:ss, using the seconds left over after whole minutes. For 125000
	 * ms: 2 minutes and 125 − 120 = 5 seconds, giving 02:05. Minutes are not capped at 59.
	 */
	public static String formatTime(long millis) {
		return String.format(
				"%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(millis),
				TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
		);
	}

	/**
	 * Returns the screen to editing. It restores the toolbar, menus and sticker layout, pauses the
	 * music back at musicStartPosition and cancels the timer. It also sets currentFrameIndex to -1
	 * so pending animation callbacks stop chaining frames. The progress bar ends at 0, and the
	 * pager gets a new adapter.
	 */
	void stopPreview() {
		toolbar.setVisibility(View.VISIBLE);
		stickerLayer.setLayoutParams(new LayoutParams(frameWidth, frameHeight, Gravity.CENTER_HORIZONTAL));
		if (!PreferenceManager.getImageMode().equals("landscape")) {
			minimizeButton.setVisibility(View.VISIBLE);
		}
		subMenu.setVisibility(View.GONE);
		editMenu.setVisibility(View.VISIBLE);
		isPreviewing = false;
		progressBar.setProgress(progressBar.getMax());
		previewFrame.setVisibility(View.GONE);
		previewButton.setBackgroundResource(R.drawable.preview_play);
		currentFrameIndex = -1;
		if (musicPlayer != null && musicPlayer.isPlaying()) {
			musicPlayer.pause();
			musicPlayer.seekTo(musicStartPosition);
		}
		if (previewTimer != null) {
			previewTimer.cancel();
		}
		progressBar.setProgress(0);
		pager.setAdapter(new PhotoPagerAdapter(this, imageLoader));
		// The preview bitmap is recycled only when a filter is active. With no filter it is the
		// bitmap handed over by the loader or the decoder.
		if (previewBitmap != null && AppState.filterIndex != -1) {
			previewBitmap.recycle();
		}
	}

	/**
	 * Hides the editing controls, centres the sticker layer over the preview and starts two
	 * independent timelines: the frame chain begun by preloadFrame(0), and a Timer that fills the
	 * progress bar.
	 */
	void startPreview() {

		toolbar.setVisibility(View.GONE);
		pager.removeAllViews();
		minimizeButton.setVisibility(View.GONE);
		previewButton.setBackgroundResource(R.drawable.preview_stop);
		framesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
		stickerLayer.setLayoutParams(new LayoutParams(frameWidth, frameHeight, Gravity.CENTER));
		// Loading frame 0 reaches displayFrame through setFrameBitmap, and displayFrame starts the
		// animation chain.
		preloadFrame(0);
		if (musicPlayer != null) {
			// The start offset is applied only when the player is at position 0. stopPreview
			// already seeks back to musicStartPosition when it pauses.
			if (musicPlayer.getCurrentPosition() == 0) {
				musicPlayer.seekTo(musicStartPosition);
			}
			musicPlayer.start();
		}
		final int duration = Math.round(totalDuration * 1000);
		int tickMillis = 100;
		// For 10 s of total time, duration is 10000 and there are 10000 / 100 = 100 ticks, so each
		// tick adds 100 ms of progress.
		progressStep = duration / (duration / tickMillis);
		progressBar.setMax(duration);
		playedProgress = 0;
		progressBar.setProgress(0);
		isPreviewing = true;
		previewTimer = new Timer();
		// Advance the progress bar every 100 ms until the whole duration is shown
		previewTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on the timer's own thread, so the view update is posted to the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						playedProgress = playedProgress + progressStep;
						progressBar.setProgress(playedProgress);
						// When the sum lands exactly on the duration, the bar is pinned to its max
						// and the timer is cancelled.
						if (playedProgress == duration) {
							progressBar.setProgress(progressBar.getMax());
							if (previewTimer != null) {
								previewTimer.cancel();
							}
						}
					}
				});
			}
		}, 100, 100);
	}

	/**
	 * Progress in milliseconds accumulated by the preview timer; startPreview resets it to 0.
	 */
	int playedProgress = 0;

	/**
	 * Called at startup and with values from the time picker; previousDuration is not read here.
	 * The label casts the total to long before multiplying, so 5.5 s shows as 5000 ms (00:05),
	 * while the bar max rounds to 5500.
	 */
	public void setDuration(float duration, float totalDuration, int previousDuration) {
		durationSeconds = duration;
		this.totalDuration = totalDuration;
		timeText.setText(formatTime((long) this.totalDuration * 1000));
		progressBar.setMax(Math.round(this.totalDuration * 1000));
	}

	/**
	 * Builds the time picker at full width, adds it to subMenu, and only then selects the current
	 * values.
	 */
	void showTimeMenu() {
		subMenuState = 1;
		editMenu.setVisibility(View.GONE);
		subMenu.setVisibility(View.VISIBLE);
		SlideTimePicker tp = new SlideTimePicker(this);
		View v = tp.createView();
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		subMenu.removeAllViews();
		subMenu.addView(v);
		tp.selectDuration(durationSeconds, totalDuration);
	}

	/**
	 * Rebuilds the pager with a new adapter; does nothing before setupPager has bound it.
	 */
	public void refreshPager() {
		if (pager != null) {
			pager.setAdapter(new PhotoPagerAdapter(this, imageLoader));
		}
	}

	/**
	 * Shows the music panel and fills it with the current track, if there is one.
	 */
	void showMusicMenu() {
		subMenuState = 1;
		editMenu.setVisibility(View.GONE);
		subMenu.setVisibility(View.VISIBLE);
		subMenu.removeAllViews();
		musicPanel = new MusicPanel(this);
		View v = musicPanel.createView();
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		if (musicPath != null) {
			musicPanel.setMusicInfo(musicPath, musicTitle, musicStartPosition, musicDuration);
		}

		// On the first opening only, the default track is loaded again through setMusic when its
		// file exists, which replaces the current player.
		if (defaultMusicPending) {
			defaultMusicPending = false;
			String musicPath = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/music/love1.mp3";
			if (new File(musicPath).exists()) {
				setMusic(musicPath, "Love1");
			}
		}
		subMenu.addView(v);
	}

	/**
	 * Opens the audio picker with request code 97, passing musicIndex as the mindex extra.
	 */
	public void openAudioSelector(int musicIndex) {
		Intent data = new Intent(this, AudioSelectActivity.class);
		data.putExtra("mindex", musicIndex);

		startActivityForResult(data, 97);
	}

	/**
	 * Replaces any existing player with a new one prepared synchronously on path; errors from
	 * setDataSource or prepare are only printed. It also sets the music flag that encodeVideo
	 * reads when choosing whether to add audio.
	 */
	public void setMusic(final String path, final String title) {
		musicPath = path;
		musicTitle = title;
		if (musicPlayer != null) {
			musicPlayer.release();
		}
		musicPlayer = new MediaPlayer();

		try {
			musicPlayer.setDataSource(path);
			musicPlayer.prepare();

		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		// The prepared listener records the track length, resets the start offset to 0 and
		// refreshes an open music panel.
		musicPlayer.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				musicDuration = musicPlayer.getDuration();
				musicStartPosition = 0;
				if (musicPanel != null) {
					musicPanel.setMusicInfo(path, title, musicStartPosition, musicDuration);
				}
			}
		});

		// When the track ends, it jumps back to the chosen start offset rather than to 0.
		musicPlayer.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				musicPlayer.seekTo(musicStartPosition);
			}
		});

		PreferenceManager.setMusicEnabled(true);
	}

	/**
	 * Stores a new start offset in milliseconds. Later seeks use it, as does the -ss argument at
	 * export.
	 */
	public void setMusicStart(int musicStart) {
		musicStartPosition = musicStart;
	}

	/**
	 * Drops the track and releases the player, then clears the music flag so encodeVideo builds
	 * the video-only argument list.
	 */
	public void resetMusic() {
		musicPath = null;
		musicTitle = null;
		musicStartPosition = 0;
		if (musicPlayer != null) {
			musicPlayer.release();
		}
		musicPlayer = null;
		PreferenceManager.setMusicEnabled(false);
	}

	/**
	 * Clears the sub menu's panel and shows the edit menu again; the caller resets subMenuState.
	 */
	void hideSubMenu() {
		subMenu.removeAllViews();
		editMenu.setVisibility(View.VISIBLE);
		subMenu.setVisibility(View.GONE);
	}

	/**
	 * Public toggle that takes a View, so a layout onClick can call it. It runs the same steps as
	 * previewListener.
	 */
	public void togglePreview(View v) {
		if (isPreviewing) {
			stopPreview();
			subMenu.setVisibility(View.GONE);
			editMenu.setVisibility(View.VISIBLE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
		} else {
			startPreview();
			subMenu.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
		}
	}

	/**
	 * Static list of stickers placed on the sticker layer. Each entry's index matches the tag set
	 * on its view, and FrameComposer draws the stickers in list order.
	 */
	public static ArrayList<StickerEntry> selectedStickers = new ArrayList<StickerEntry>();

	void setupPager() {
		pager = (ViewPager) findViewById(R.id.pager);
		// Width and height both come from the square width, so frames are square.
		frameWidth = PreferenceManager.getSquareWidth();
		frameHeight = PreferenceManager.getSquareWidth();
		pager.setLayoutParams(new LayoutParams(frameWidth, frameHeight, Gravity.CENTER_HORIZONTAL));
		pager.setAdapter(new PhotoPagerAdapter(this, imageLoader));
		// Tapping the pager toggles preview the same way the preview button does.
		pager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPreviewing) {
					stopPreview();
					subMenu.setVisibility(View.GONE);
					editMenu.setVisibility(View.VISIBLE);
					minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
				} else {
					startPreview();
					subMenu.setVisibility(View.GONE);
					editMenu.setVisibility(View.GONE);
					minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
				}
			}
		});
		// A tap without movement is passed on as a click
		pager.setOnTouchListener(new OnTouchListener() {
			// Cleared on ACTION_DOWN and set on any ACTION_MOVE, so only a tap with no movement
			// counts as a click.
			private boolean moved;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					moved = false;
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					moved = true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP && !moved) {
					v.performClick();
				}
				// Returning false leaves the event to the pager, so swiping still works.
				return false;
			}
		});
		// The preview frame is made visible only to apply its square, centred layout, then hidden
		// until preview starts.
		previewFrame.setVisibility(View.VISIBLE);
		previewFrame.setLayoutParams(new LayoutParams(frameWidth, frameHeight, Gravity.CENTER));
		previewFrame.setVisibility(View.GONE);
		stickerLayer.setLayoutParams(new LayoutParams(frameWidth, frameHeight, Gravity.CENTER_HORIZONTAL));
	}

	/**
	 * Back unwinds one level at a time. A running preview stops first, then an open sub menu
	 * closes. Only from the plain edit screen does it drop the theme, delete the temp frames
	 * folder and return to image selection.
	 */
	@Override
	public void onBackPressed() {
		if (isPreviewing) {
			stopPreview();
			subMenu.setVisibility(View.GONE);
			subMenu.removeAllViews();
			editMenu.setVisibility(View.VISIBLE);
			if (PreferenceManager.getImageMode().equals("landscape")) {
				minimizeButton.setVisibility(View.GONE);
			}
			minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
		} else if (subMenuState == 1) {
			hideSubMenu();
			if (PreferenceManager.getImageMode().equals("landscape")) {
				minimizeButton.setVisibility(View.GONE);
			}
			minimizeButton.setImageResource(R.drawable.ic_preview_menuminimize);
			subMenuState = 0;
			if (musicPanel != null) {
				musicPanel = null;
			}
		} else {
			AppState.backgroundUri = null;
			deleteTempFolder();
			Intent selectIntent = new Intent(VideoMakerActivity.this, SelectImageActivity.class);
			selectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(selectIntent);
		}
	}


	/**
	 * Sets up the shared ImageLoader only while the field is null. Images are decoded as RGB_565,
	 * which uses half the memory of ARGB_8888. They are cached in memory and on disk under MD5
	 * file names, and fade in over 400 ms.
	 */
	private void initImageLoader() {
		if (imageLoader == null) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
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
	}

	/**
	 * Opens the photo editor for one page with request code 99. The result returns the pager to
	 * that position.
	 */
	public void openPhotoEditor(int position) {
		Intent editIntent = new Intent(appContext, PhotoEditorActivity.class);
		editIntent.putExtra("position", position);
		editIntent.putExtra("viewsave", 1);

		startActivityForResult(editIntent, 99);
	}

	/**
	 * Read in onCreate from the launching intent's instaidx extra; 0 by default.
	 */
	public static int instaIndex = 0;

	/**
	 * Dispatches on request code. 99 (photo editor) rebuilds the pager and returns to the edited
	 * page. 98 only rebuilds the pager. 97 applies a picked track on RESULT_OK. 96 adds a sticker
	 * on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 99) {
			if (pager != null) {
				pager.setAdapter(new PhotoPagerAdapter(this, imageLoader));
				pager.setCurrentItem(data.getIntExtra("position", 0));
			}
		} else if (requestCode == 98) {
			if (pager != null) {
				pager.setAdapter(new PhotoPagerAdapter(this, imageLoader));
			}
		} else if (requestCode == 97) {
			if (resultCode == RESULT_OK) {
				String audioPath = data.getStringExtra("audiopath");
				String audioName = data.getStringExtra("audioname");

				setMusic(audioPath, audioName);
			}
		} else if (requestCode == 96 && resultCode == RESULT_OK) {
			String filePath = data.getStringExtra("sticker");

			try {
				InputStream ims = getAssets().open(filePath.replace("assets://", ""));
				Bitmap bit = BitmapFactory.decodeStream(ims);
				ims.close();

				LayoutInflater inflater = LayoutInflater.from(VideoMakerActivity.this);
				// Inflating with stickerLayer as root attaches the new view and returns
				// stickerLayer itself, so the new sticker is its last child.
				FrameLayout stickerParent = (FrameLayout) inflater.inflate(R.layout.raw_image_sticker, stickerLayer);

				SingleFingerView aTouchView = (SingleFingerView)
						stickerParent.getChildAt(stickerParent.getChildCount() - 1);
				// Tag and list position agree. With two stickers already present, the new one is
				// tagged "2" and added at index 2.
				aTouchView.setTag("" + selectedStickers.size());
				aTouchView.setViewTag("" + selectedStickers.size());

				selectedStickers.add(new StickerEntry(aTouchView, selectedStickers.size()));

				aTouchView.setDrawable(new BitmapDrawable(bit));

				// Only the newest sticker keeps visible controls; every earlier one is hidden.
				for (int i = 0; i < selectedStickers.size(); i++) {
					selectedStickers.get(i).view.hideControls();
				}
				aTouchView.showControls();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Index of the source photo being composed during export, counting from 0.
	 */
	int encodeIndex = 0;

	/**
	 * Shows the bitmap preloaded for index and starts its animation. A null bitmap means the
	 * frames ran out or failed to decode, so preview stops and whichever menu was open before is
	 * shown again.
	 */
	void displayFrame(int index) {
		if (previewBitmap == null) {
			previewFrame.setVisibility(View.GONE);
			stopPreview();
			if (subMenuState == 1) {
				subMenu.setVisibility(View.VISIBLE);
			} else {
				editMenu.setVisibility(View.VISIBLE);
			}

		} else {
			previewFrame.setVisibility(View.VISIBLE);
			previewImage.setImageBitmap(previewBitmap);
			animateFrame(previewImage, index, true);
		}
	}

	/**
	 * Loads frame index into previewBitmap. The Runnable is run directly, so the work happens on
	 * the calling thread. Past the last photo it sets previewBitmap to null, which ends the chain
	 * at the next displayFrame.
	 */
	void preloadFrame(final int index) {
		new Runnable() {

			@Override
			public void run() {
				final int frameIdx = index;
				if (frameIdx >= AppState.renderPhotos.size()) {
					previewBitmap = null;
				} else {
					String fileName = "file://" + framesDir + "/" + frameIdx + ".jpg";
					// Cancel and failure both pass null to setFrameBitmap, which then decodes the
					// file itself.
					imageLoader.loadImage(fileName, new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
							setFrameBitmap(null, frameIdx);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							setFrameBitmap(null, frameIdx);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							setFrameBitmap(loadedImage, frameIdx);
						}

						@Override
						public void onLoadingStarted(String arg0, View arg1) {

						}

					});
				}
			}
		}.run();
	}

	/**
	 * Finishes a preview load: it falls back to a subsampled decode, applies the active filter,
	 * and for frame 0 also prepares the theme overlay and shows the first frame. Later frames are
	 * only stored; the previous frame's animation end displays them.
	 */
	void setFrameBitmap(Bitmap bmp, int frameIdx) {
		String fileName = "file://" + framesDir + "/" + frameIdx + ".jpg";

		Bitmap bitmap = bmp;
		if (bitmap == null) {
			// Two-pass decode: the first pass reads only the bounds, and the second decodes at the
			// power-of-two sample size chosen for the frame size.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileName.replace("file://", ""), options);
			options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(fileName.replace("file://", ""), options);
		}
		previewBitmap = bitmap;
		if (AppState.filterIndex != -1) {
			previewBitmap = new FrameBitmapProcessor(VideoMakerActivity.this, bitmap).applyFilter(AppState.filterIndex, false);
		}

		// Only frame 0 triggers display from here; for every later index, the end callback in
		// animateFrame calls displayFrame.
		if (frameIdx == 0) {
			if (AppState.backgroundUri != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(AppState.backgroundUri.replace("file://", ""), options);
				options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
				options.inJustDecodeBounds = false;
				Bitmap themeScaledBitmap = BitmapFactory.decodeFile(AppState.backgroundUri.replace("file://", ""), options);
				if (AppState.filterIndex != -1) {
					themeScaledBitmap = new FrameBitmapProcessor(VideoMakerActivity.this, themeScaledBitmap).applyFilter(AppState.filterIndex, false);
					// The theme is stretched to exactly frameWidth × frameHeight, regardless of
					// its aspect ratio.
					themeImage.setImageBitmap(Bitmap.createScaledBitmap(themeScaledBitmap, frameWidth, frameHeight, false));
				} else {
					themeScaledBitmap = Bitmap.createScaledBitmap(themeScaledBitmap, frameWidth, frameHeight, false);
					themeImage.setImageBitmap(themeScaledBitmap);
				}

			} else {
				themeImage.setImageBitmap(null);
			}
			displayFrame(frameIdx);
		}
	}

	/**
	 * Returns the largest power of two that keeps both halved sides above the request. For a 2000
	 * × 1500 image and a 500 × 500 frame, the halves are 1000 and 750. Both 1000 / 1 and 750 / 1
	 * exceed 500, so the size becomes 2. Then 1000 / 2 = 500 is not above 500, so the loop stops
	 * at 2. Images within the request give 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image

		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		// Calculate the largest inSampleSize value that is a power of 2 and
		// keeps both
		// height and width larger than the requested height and width.
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Shows the frame at full opacity for the per-photo duration, then fades it out in 1 ms. The
	 * start callback preloads the next frame and the end callback displays it, so the chain steps
	 * through the photos while currentFrameIndex is not -1. isPreview is not read.
	 */
	private void animateFrame(ImageView imageView, final int index, boolean isPreview) {
		int frameDuration = (int) (durationSeconds * 1000);
		currentFrameIndex = index;

		// Show the frame at once and hide it after the frame duration
		Animation fadeInAnimation = new AlphaAnimation(0f, 1f);
		fadeInAnimation.setInterpolator(new DecelerateInterpolator());
		fadeInAnimation.setDuration(0);

		Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
		fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
		fadeOutAnimation.setStartOffset(frameDuration);
		fadeOutAnimation.setDuration(1);

		// Passing false lets each child animation keep its own interpolator.
		AnimationSet animation = new AnimationSet(false);
		animation.addAnimation(fadeInAnimation);
		animation.addAnimation(fadeOutAnimation);
		animation.setRepeatCount(1);
		imageView.setAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {


			@Override
			public void onAnimationStart(Animation animation) {
				int nextIndex = index + 1;
				if (currentFrameIndex != -1) {
					preloadFrame(nextIndex);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				int nextIndex = index + 1;
				if (currentFrameIndex != -1) {
					displayFrame(nextIndex);
				}
			}
		});

	}

	/**
	 * Asks for a caption before export. Save rejects an empty name and any name whose .mp4 already
	 * exists in the app folder. Otherwise it sets storyFolder and calls startEncoding, which
	 * depends on that field.
	 */
	private void showCaptionDialog() {
		final Dialog dlgStory = new Dialog(this);
		dlgStory.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlgStory.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
		dlgStory.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		dlgStory.setContentView(R.layout.dialog_story_caption);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = dlgStory.getWindow();
		lp.copyFrom(window.getAttributes());
		// Wide screens get a fixed 320 dp dialog; narrower ones fill the width with an 8 dp
		// margin.
		if (AppState.getScreenWidth() >= 720) {
			lp.width = AppState.dpToPx(320);
		} else {
			lp.width = LayoutParams.MATCH_PARENT;
			lp.horizontalMargin = AppState.dpToPx(8);
		}
		lp.height = LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
		final EditText edStoryName = (EditText) dlgStory.findViewById(R.id.edStoryName);
		long currentTimeMillis = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTimeMillis);
		// Prefilled with the current date and time and fully selected, so typing replaces it.
		edStoryName.setText("Love Video " + new SimpleDateFormat("MMM dd yyyy HH mm ss").format(calendar.getTime()));
		edStoryName.selectAll();
		edStoryName.requestFocus();
		dlgStory.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		ImageView thumbView = (ImageView) dlgStory.findViewById(R.id.ivStoryThumb);
		String imgPath = AppState.renderPhotos.get(0).isFile ? "file://" + AppState.renderPhotos.get(0).path : AppState.renderPhotos.get(0).path;
		imageLoader.displayImage(imgPath, thumbView);
		CustomTextView btnSave = (CustomTextView) dlgStory.findViewById(R.id.tvSave);
		CustomTextView btnCancel = (CustomTextView) dlgStory.findViewById(R.id.tvCancel);
		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlgStory.dismiss();
			}
		});
		btnSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean canCreate = false;
				String strStoryName = String.valueOf(edStoryName.getText());
				String storyName = "";
				if (strStoryName.equals("")) {
					Toast.makeText(appContext, "Please Enter Story Name.", Toast.LENGTH_SHORT).show();
					edStoryName.setFocusable(true);
					edStoryName.setSelected(true);
				} else {
					storyFolder = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name);
					if (new File(storyFolder, strStoryName + ".mp4").exists()) {
						Toast.makeText(appContext, "Story Name Already Exist.", Toast.LENGTH_SHORT).show();
						edStoryName.setFocusable(true);
						edStoryName.setSelected(true);
					} else {
						canCreate = true;
						storyName = strStoryName;
					}
				}
				if (canCreate) {
					dlgStory.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					dlgStory.dismiss();
					startEncoding(storyName);
				}
			}
		});
		dlgStory.show();
	}

	/**
	 * Builds the output path and starts composing frames. storyFolder must already be set by the
	 * caption dialog. The music player is released here, while musicPath stays set for the
	 * encoder's audio input.
	 */
	private void startEncoding(String strStoryName) {
		progressDialog = new ProgressDialog(appContext);
		progressDialog.setMessage("Creating Love Video ");
		progressDialog.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
		progressDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		progressDialog.setCancelable(false);
		progressDialog.show();

		if (musicPlayer != null) {
			musicPlayer.release();
			musicPlayer = null;
		}

		outputPath = storyFolder;
		File path = new File(outputPath);
		if (!path.exists()) {
			path.mkdirs();
		}
		outputPath = path.getAbsolutePath() + "/" + strStoryName + ".mp4";
		new FrameComposer().renderFrame();
		// The dialog closes once renderFrame returns; VideoEncodeTask shows its own dialog later.
		progressDialog.dismiss();
	}

	/**
	 * Deletes only the .jpg and .png files directly inside folderPath; subfolders and other files
	 * stay.
	 */
	private void deleteImageFiles(String folderPath) {
		File folder = new File(folderPath);
		if (folder.exists()) {
			File[] files = folder.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.getName().endsWith(".jpg") || file.getName().endsWith(".png")) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Creates one default PhotoState per render photo: no matrix or paths, brightness and contrast
	 * 0, saturation 256.
	 */
	void initSelections() {
		AppState.photoStates = new ArrayList<PhotoState>();
		for (int i = 0; i < AppState.renderPhotos.size(); i++) {
			PhotoState ph = new PhotoState();

			ph.matrix = null;
			ph.paths = null;
			ph.brightness = 0;
			ph.contrast = 0;
			ph.saturation = 256;


			AppState.photoStates.add(ph);
		}
	}

	/**
	 * Composes export frames one photo at a time. loadFrame fetches source index encodeIndex,
	 * onFrameReady draws the photo, stickers and theme into composedFrame, and advanceFrame writes
	 * the result and moves on. After the last index it starts CopyFirstFrameTask. The constructor
	 * resets the counters, so a new composer starts from photo 0 and frame_00001.
	 */
	public class FrameComposer {
		Bitmap composedFrame = null;
		Bitmap themeBitmap = null;

		public FrameComposer() {
			frameCount = AppState.renderPhotos.size();
			frameIndex = 1;
			encodeIndex = 0;
			framesDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp";
			// The theme overlay is decoded and scaled once here, then reused for every frame.
			if (AppState.backgroundUri != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(AppState.backgroundUri.replace("file://", ""), options);
				options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
				options.inJustDecodeBounds = false;
				Bitmap themeScaledBitmap = BitmapFactory.decodeFile(AppState.backgroundUri.replace("file://", ""), options);
				if (AppState.filterIndex != -1) {
					themeBitmap = Bitmap.createScaledBitmap(new FrameBitmapProcessor(appContext, themeScaledBitmap).applyFilter(AppState.filterIndex, false),
							frameWidth, frameHeight, false);
				} else {
					themeBitmap = Bitmap.createScaledBitmap(themeScaledBitmap, frameWidth, frameHeight, false);
				}
			}
		}

		void renderFrame() {
			loadFrame(encodeIndex);
		}

		/**
		 * A null composedFrame means the photo could not be loaded, so nothing is written and the
		 * next index is loaded. frameIndex grows only when a frame file is named, so skipped
		 * photos leave no gap: with three photos and the second missing, photos 0 and 2 become
		 * frame_00001 and frame_00002.
		 */
		private void advanceFrame() {
			if (composedFrame == null) { //frame not found.
				encodeIndex++;
				if (encodeIndex < frameCount) {
					renderFrame();
				} else {
					new CopyFirstFrameTask().execute();
				}

			} else {
				File extDr = new File(storyFolder);
				if (!extDr.exists()) {
					extDr.mkdirs();
				}
				// Locale.US keeps the zero-padded digits in ASCII, whatever the device locale.
				File frameFile = new File(extDr, "frame_" + String.format(Locale.US, "%05d", frameIndex) + ".jpg");
				frameIndex++;
				FileOutputStream fileOutputStream = null;
				try {
					fileOutputStream = new FileOutputStream(frameFile);
					try {
						// Written as JPEG at quality 70. Any write error prints the trace, closes
						// the stream and moves on to the next photo.
						composedFrame.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
						fileOutputStream.flush();
						fileOutputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
						try {
							fileOutputStream.close();
						} catch (Exception e2) {
						}
						encodeIndex++;
						if (encodeIndex < frameCount) {
							renderFrame();
						} else {
							new CopyFirstFrameTask().execute();
						}
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					encodeIndex++;
					if (encodeIndex < frameCount) {
						renderFrame();
					} else {
						new CopyFirstFrameTask().execute();
					}
					return;

				}
				encodeIndex++;
				if (encodeIndex < frameCount) {
					renderFrame();
				} else {
					new CopyFirstFrameTask().execute();
				}
			}
		}

		/**
		 * The loader callback, not this method, continues the chain. Each outcome reaches
		 * onFrameReady, with null for cancel or failure.
		 */
		public void loadFrame(final int index) {
			imageLoader.loadImage("file://" + framesDir + "/" + index + ".jpg", new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					onFrameReady(null, index);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					onFrameReady(null, index);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					onFrameReady(loadedImage, index);
				}

				@Override
				public void onLoadingStarted(String arg0, View arg1) {

				}

			});

		}

		/**
		 * Draw order sets the layering. The photo goes at the top-left corner. Each sticker is
		 * then scaled and rotated to its on-screen size and placed at its image position. The
		 * theme is drawn last, on top of everything.
		 */
		public void onFrameReady(Bitmap bmp, int frameIdx) {
			String fileName = "file://" + framesDir + "/" + frameIdx + ".jpg";

			Bitmap bitmap = bmp;
			if (bitmap == null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileName.replace("file://", ""), options);
				options.inSampleSize = calculateInSampleSize(options, frameWidth, frameHeight);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(fileName.replace("file://", ""), options);
			}
			if (AppState.filterIndex != -1) {
				bitmap = new FrameBitmapProcessor(VideoMakerActivity.this, bitmap).applyFilter(AppState.filterIndex, false);
			}

			composedFrame = null;
			if (bitmap != null) {
				// The canvas is frameWidth × frameHeight in ARGB_8888. The photo is drawn
				// unscaled, so any part beyond the frame is cut off.
				composedFrame = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(composedFrame);
				canvas.drawBitmap(bitmap, 0, 0, null);

				if (selectedStickers.size() != 0) {
					for (int i = 0; i < selectedStickers.size(); i++) {
						SingleFingerView aTouchView = selectedStickers.get(i).view;

						int bmX = (int) aTouchView.getImageX();
						int bmY = (int) aTouchView.getImageY();
						int desiredWidth = (int) aTouchView.getImageWidth();
						int desiredHeight = (int) aTouchView.getImageHeight();
						// The rotation is truncated to whole degrees before use.
						int desiredAngle = (int) aTouchView.getRotation();
						BitmapDrawable drawable = (BitmapDrawable) aTouchView.getBitmapDrawable();
						if (drawable.getBitmap() != null) {
							Bitmap scaledBitmap = rotateAndScale(drawable.getBitmap(), desiredAngle, desiredWidth, desiredHeight);
							canvas.drawBitmap(scaledBitmap, bmX, bmY, null);
						}
					}

				}
				if (themeBitmap != null) {
					canvas.drawBitmap(themeBitmap, 0, 0, null);
				}
			}
			advanceFrame();
		}

		/**
		 * Runs in the background after the last frame. It writes frame_00000.jpg as a re-encoded
		 * copy of frame_00001.jpg. Then, on the UI thread, it clears the photo states and caches
		 * and starts VideoEncodeTask.
		 */
		class CopyFirstFrameTask
				extends AsyncTask<Void, Void, Boolean> {

			CopyFirstFrameTask() {
			}

			protected Boolean copyFirstFrame(Void... params) {
				try {
					FileOutputStream fileOutputStream = null;
					File extDr = new File(storyFolder);
					File frameFile = null;
					// frameFile stays null if storyFolder is missing; opening the stream then
					// throws, and the copy is skipped with a printed trace.
					if (extDr.exists()) {
						frameFile = new File(extDr, "frame_" + String.format(Locale.US, "%05d", 0) + ".jpg");
					}
					try {
						fileOutputStream = new FileOutputStream(frameFile);
						try {
							//copy
							BitmapFactory.decodeFile(storyFolder + "/frame_00001.jpg").compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);
							fileOutputStream.flush();
							fileOutputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
							fileOutputStream.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					return false;
				}
				return true;
			}

			/**
			 * The next step runs whatever the copy result: photo states are cleared, the preview
			 * bitmap is recycled, both loader caches are emptied, and encoding starts.
			 */
			protected void onCopyDone(Boolean response) {
				super.onPostExecute(response);
				AppState.photoStates.clear();
				if (previewBitmap != null) {
					previewBitmap.recycle();
				}
				if (imageLoader != null) {
					imageLoader.clearMemoryCache();
					imageLoader.clearDiskCache();
				}
				new VideoEncodeTask().execute();
			}

			@Override
			protected Boolean doInBackground(Void... voids) {
				return copyFirstFrame(voids);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onCopyDone(result);
			}
		}
	}

	/**
	 * Shows a blocking progress dialog and builds the encoder argument list in the background.
	 * When that finishes, it cleans up and schedules finishRunnable.
	 */
	class VideoEncodeTask extends AsyncTask<Void, Integer, Boolean> {
		String[] ffmpegArgs = null;

		VideoEncodeTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(appContext);
			progressDialog.setMessage("Creating Love Video ");
			progressDialog.getWindow().setBackgroundDrawableResource(android.R.drawable.dialog_holo_light_frame);
			progressDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			return encodeVideo(voids);
		}

		@Override
		protected void onPostExecute(Boolean response) {
			finishEncoding(response);
		}

		/**
		 * Chooses one of three argument lists. The input rate 1/durationSeconds shows each image
		 * for durationSeconds; for example, 1/2.0 gives one image every 2 s. The -r 2 that follows
		 * sets the output rate. With music, -ss skips to the start offset in whole seconds, so
		 * 12500 ms becomes 12. The method returns true on every path.
		 */
		protected Boolean encodeVideo(Void... params) {

			BirthVideoMaker vmaker = new BirthVideoMaker();
			if (PreferenceManager.isMusicEnabled()) {

				// Both lengths are in milliseconds; a total of 10.4 s rounds to 10000. A 180000 ms
				// track starting at 12500 leaves 167500, which is not shorter, so the -shortest
				// branch is taken.
				int videoDuration = Math.round(totalDuration) * 1000;
				musicDuration = musicDuration - musicStartPosition;
				if (musicDuration < videoDuration) {
					// Music shorter than the video: no -shortest flag
					ffmpegArgs = new String[]{"ve",
							"-y",
							"-r", "1/" + durationSeconds,
							"-start_number", "1", "-i", storyFolder + "/frame_%5d.jpg",
							"-ss", String.valueOf((musicStartPosition / 1000)),
							"-i", musicPath,
							"-map", "0:0",
							"-map", "1:0",
							"-vcodec", "libx264",
							"-acodec", "aac",
							"-r", "2",
							"-pix_fmt", "yuv420p",
							"-strict", "experimental",
							"-preset", "ultrafast",
							outputPath};

					vmaker.makeBirthVid(ffmpegArgs);
				} else {
					// When the music is at least as long as the video, -shortest ends the output
					// with the shorter stream, so the extra music is dropped.
					ffmpegArgs = new String[]{"ve",
							"-y",
							"-r", "1/" + durationSeconds,
							"-start_number", "1", "-i", storyFolder + "/frame_%5d.jpg",
							"-ss", String.valueOf((musicStartPosition / 1000)),
							"-i", musicPath,
							"-map", "0:0",
							"-map", "1:0",
							"-vcodec", "libx264",
							"-acodec", "aac",
							"-r", "2",
							"-pix_fmt", "yuv420p",
							"-strict", "experimental",
							"-shortest",
							"-preset", "ultrafast",
							outputPath};

					vmaker.makeBirthVid(ffmpegArgs);
				}
			} else {
				// Without music, only the image input is given, encoded with libx264 in yuv420p.
				ffmpegArgs = new String[]{"ve",
						"-y",
						"-r", "1/" + durationSeconds,
						"-start_number", "1", "-i", storyFolder + "/frame_%5d.jpg", "-vcodec", "libx264",
						"-r", "2",
						"-pix_fmt", "yuv420p",
						"-preset", "ultrafast",
						outputPath};

				vmaker.makeBirthVid(ffmpegArgs);
			}
			return true;
		}

		/**
		 * Cleanup after encoding: removes the frame images from storyFolder, deletes the temp
		 * frames folder, resets the stored counter and asks the media scanner to index the new
		 * file. finishRunnable then runs after a 2 s delay.
		 */
		protected void finishEncoding(Boolean response) {
			super.onPostExecute(response);
			deleteImageFiles(storyFolder);
			deleteTempFolder();
			PreferenceManager.setCounter(0);
			MediaScannerConnection.scanFile(appContext, new String[]{outputPath}, new String[]{"mp4"}, null);

			uiHandler.postDelayed(finishRunnable, 2000);
		}
	}

	/**
	 * Deletes the folder that frames are read from, together with everything inside it.
	 */
	private void deleteTempFolder() {
		String path = Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/" + "QyzxcTmp";
		deleteRecursive(new File(path));
	}

	/**
	 * Deletes children depth-first before the folder itself. It stops at the first entry that
	 * cannot be deleted, returns false and leaves the remaining entries in place.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		File file = null;
		if (fileOrDirectory.isDirectory()) {
			for (String child : fileOrDirectory.list()) {
				file = new File(fileOrDirectory, child);
				if (!deleteRecursive(file)) {
					return false;
				}
			}
		}
		return fileOrDirectory.delete();
	}

	@Override
	protected void onDestroy() {
		// Empties the loader's memory and disk caches when the screen is destroyed.
		if (imageLoader != null) {
			imageLoader.clearMemoryCache();
			imageLoader.clearMemoryCache();
			imageLoader.clearDiskCache();
		}
		super.onDestroy();
	}

	/**
	 * Scales the sticker to the wanted size, then rotates it by angle degrees. createBitmap with a
	 * rotation matrix returns the bounding box of the rotated image, so for angles that are not
	 * multiples of 90 the result is larger than desiredWidth × desiredHeight.
	 */
	public Bitmap rotateAndScale(Bitmap bitmap, int angle, int desiredWidth, int desiredHeight) {
		Matrix rotationMatrix = new Matrix();

		rotationMatrix.postRotate(angle);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth
				, desiredHeight, true);
		return Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
				scaledBitmap.getHeight(), rotationMatrix, true);
	}
}
