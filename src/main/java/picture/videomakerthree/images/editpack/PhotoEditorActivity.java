/*
 * Edits a list of photos one at a time on a square canvas, storing each photo's transform, drawn
 * paths, colour adjustments and text stickers in the shared AppState.photoStates list. The
 * activity works on a private copy, photoState, that loadState fills and saveState writes back
 * when the user moves to another photo or finishes. Touch gestures change the image matrix
 * directly, while the draw, adjustment and text panels share one container and report back through
 * callbacks that close them via onBackPressed. When the "viewsave" extra is non-zero, the canvas
 * is first rendered to a JPEG and the chosen navigation runs after that save.
 */
package picture.videomakerthree.images.editpack;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.utils.PreferenceManager;
import picture.videomakerthree.tovideo.view.CustomTextView;
import picture.videomakerthree.tovideo.view.SizedFrameLayout;

import unnamed.AdjustmentPanel;
import unnamed.AppState;
import android.support.v7.app.AppCompatActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import unnamed.DrawPanel;
import unnamed.DrawPath;
import unnamed.DrawView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import unnamed.PhotoState;
import unnamed.TextData;
import unnamed.TextEditorListener;
import unnamed.TextPanel;
import unnamed.TextSticker;

/**
 * Serves as the view touch listener for the preview image and as the TextEditorListener for text
 * stickers; only one edit panel is open at a time, because opening one hides the edit menu.
 */
@SuppressLint("NewApi")
public class PhotoEditorActivity extends AppCompatActivity implements OnTouchListener, TextEditorListener {
	RelativeLayout titleBar;
	CustomTextView titleText;

	/**
	 * Frame the size of the canvas that holds only TextSticker children, so saveState and
	 * onTextsChanged can cast every child to TextSticker.
	 */
	FrameLayout stickerLayer;
	LinearLayout bottomView, editMenu, inflateView;
	ImageButton backButton, doneButton, previousPhotoButton, nextPhotoButton;
	ImageButton textButton, drawButton, adjustButton;
	ImageView imagePreview;
	SizedFrameLayout canvasFrame;
	CustomTextView counterText;
	/**
	 * Both come from the same preference value, so the canvas, the grid, the draw view and the
	 * sticker layer are always square.
	 */
	int width, height;
	DrawView drawView;
	/**
	 * A non-null panel field means that panel is open; onBackPressed checks these fields in turn
	 * to decide what Back closes.
	 */
	AdjustmentPanel adjustmentPanel = null;
	DrawPanel drawPanel = null;
	private ImageLoader imageLoader;
	/**
	 * Main-thread handler that delays the file save after the canvas is rendered.
	 */
	Handler handler = new Handler();

	/**
	 * currentIndex indexes both AppState.renderPhotos and AppState.photoStates, so the two lists
	 * must stay the same length.
	 */
	int currentIndex, photoCount;
	// non-zero: the edited photo is rendered to a file before leaving it
	int viewSaveMode = 0;
	// what follows the file save: 0 = done, 1 = previous photo, 2 = next photo
	int saveAction = 0;

	/**
	 * Working copy of the current photo's state, with its own matrix copy and list copies, so
	 * edits reach AppState only through saveState.
	 */
	PhotoState photoState;

	/**
	 * Views are built before any state is loaded, because showBitmap and updateDrawView use
	 * imagePreview, width, height and drawView. loadState must also run before loadImage, since
	 * showBitmap reads photoState.matrix when the image arrives.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_editor);

		if (this.getIntent().getExtras() != null) {
			currentIndex = this.getIntent().getIntExtra("position", 0);
			viewSaveMode = this.getIntent().getIntExtra("viewsave", 0);
		}
		initImageLoader();
		initViews();

		photoCount = AppState.renderPhotos.size();

		if (AppState.photoStates.size() <= 0) {
			initStates();
		}
		if (AppState.photoStates.size() > 0) {
			loadState(currentIndex);
			loadImage();
			updateDrawView();
			updateColorFilter();
			restoreStickers();
		}
		updateCounter();
	}

	/**
	 * Rebuilds default states if the shared list was cleared or lost while the activity was in the
	 * background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppState.photoStates == null || AppState.photoStates.size() <= 0) {
			initStates();
		}
	}

	/**
	 * The matrix is copied and the path and text lists are new lists holding the same elements, so
	 * later changes to photoState leave AppState untouched. A null stored list leaves that field
	 * at PhotoState's default.
	 */
	void loadState(int index) {
		photoState = new PhotoState();

		photoState.matrix = AppState.photoStates.get(index).matrix == null ? null : new Matrix(AppState.photoStates.get(index).matrix);

		photoState.brightness = AppState.photoStates.get(index).brightness;
		photoState.contrast = AppState.photoStates.get(index).contrast;
		photoState.saturation = AppState.photoStates.get(index).saturation;

		if (AppState.photoStates.get(index).paths != null) {
			photoState.paths = new ArrayList<DrawPath>();
			photoState.paths.addAll(AppState.photoStates.get(index).paths);
		}

		if (AppState.photoStates.get(index).texts != null) {
			photoState.texts = new ArrayList<TextData>();
			photoState.texts.addAll(AppState.photoStates.get(index).texts);
		}
	}

	/**
	 * Wires every button to its listener and sizes the canvas. setupDrawView runs before
	 * addStickerLayer, so the sticker layer is added later and stacks above the draw view inside
	 * canvasFrame.
	 */
	void initViews() {
		titleBar = (RelativeLayout) findViewById(R.id.ll_title_bar);
		titleText = (CustomTextView) findViewById(R.id.toolbar_title);
		setTitle();
		backButton = (ImageButton) findViewById(R.id.ivBtnBack);
		backButton.setOnClickListener(backClickListener);

		doneButton = (ImageButton) findViewById(R.id.ivBtnNext);
		doneButton.setOnClickListener(doneClickListener);
		doneButton.setImageResource(R.drawable.ic_done);
		
		canvasFrame = (SizedFrameLayout) findViewById(R.id.fl_view);
		IGridLines gridLines = (IGridLines) findViewById(R.id.gridlines);

		imagePreview = (ImageView) findViewById(R.id.iv_matrix);
		imagePreview.setOnTouchListener(this);

		previousPhotoButton = (ImageButton) findViewById(R.id.ivbtn_previous_photo);
		previousPhotoButton.setOnClickListener(previousPhotoClickListener);
		nextPhotoButton = (ImageButton) findViewById(R.id.ivbtn_next_photo);
		nextPhotoButton.setOnClickListener(nextPhotoClickListener);
		counterText = (CustomTextView) findViewById(R.id.tv_no_photos);

		width = PreferenceManager.getSquareWidth();
		height = PreferenceManager.getSquareWidth();

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

		canvasFrame.setLayoutParams(params);
		gridLines.setLayoutParams(params);
		// A freshly built LayoutParams has zero margins, so for a 1080 px canvas this yields
		// bounds of -32, -32, 1112, 1112, which is 32 px past every edge.
		gridLines.setGridBounds(new RectF(params.leftMargin - 32, params.topMargin - 32, params.width + 32, params.height + 32));

		setupDrawView(params.width, params.height);
		addStickerLayer(params.width, params.height);

		bottomView = (LinearLayout) findViewById(R.id.ll_bottom_view);
		editMenu = (LinearLayout) findViewById(R.id.ll_edit_menu);
		inflateView = (LinearLayout) findViewById(R.id.ll_inflate_view);

		textButton = (ImageButton) findViewById(R.id.ivbtn_text);
		textButton.setOnClickListener(textClickListener);
		drawButton = (ImageButton) findViewById(R.id.ivbtn_draw);
		drawButton.setOnClickListener(drawClickListener);
		adjustButton = (ImageButton) findViewById(R.id.ivbtn_adjustment);
		adjustButton.setOnClickListener(adjustClickListener);
	}

	public void setTitle() {
		titleText.setText("Edit Photo");
	}

	void loadImage() {
		loadImage(AppState.renderPhotos.get(currentIndex).isFile ? "file://" + AppState.renderPhotos.get(currentIndex).path : AppState.renderPhotos.get(currentIndex).path);
	}

	/**
	 * Loading is asynchronous, and every outcome except start ends in showBitmap; a failed or
	 * cancelled load passes null so that showBitmap decodes the image itself.
	 */
	void loadImage(String url) {

		imageLoader.loadImage(url, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				showBitmap(null, url);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				showBitmap(loadedImage, url);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				showBitmap(null, url);
			}
		});
	}

	/**
	 * With a null bitmap the image is decoded locally in two passes: one reads only the
	 * dimensions, and the next decodes with a power-of-two subsample chosen for the canvas size.
	 */
	void showBitmap(Bitmap bitmap, String url) {
		if (bitmap == null) {
			if (AppState.renderPhotos.get(currentIndex).isFile) {
				String fileUriStr = AppState.renderPhotos.get(currentIndex).path;
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(fileUriStr, bounds);
				opts.inSampleSize = calculateInSampleSize(bounds, width, height);
				opts.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(fileUriStr, opts);
			} else {
				String fileUriStr = AppState.renderPhotos.get(currentIndex).path;
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				// The content stream is opened a second time for the real decode, because the
				// bounds pass has already consumed the first stream.
				try (InputStream in = getContentResolver().openInputStream(Uri.parse(fileUriStr))) {
					BitmapFactory.decodeStream(in, null, bounds);
				} catch (IOException e) {
					e.printStackTrace();
				}
				opts.inSampleSize = calculateInSampleSize(bounds, width, height);
				opts.inJustDecodeBounds = false;
				try (InputStream in = getContentResolver().openInputStream(Uri.parse(fileUriStr))) {
					bitmap = BitmapFactory.decodeStream(in, null, opts);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		imagePreview.setImageBitmap(bitmap);
		// A photo without a stored matrix gets a cover fit: the larger of the two scales makes the
		// image fill the whole square, and the overflow is centred.
		if (photoState.matrix == null) {
			int w = imagePreview.getDrawable().getIntrinsicWidth();
			int h = imagePreview.getDrawable().getIntrinsicHeight();
			float widthScale = (float) width / (float) w;
			float heightScale = (float) height / (float) h;
			float scale = (widthScale >= heightScale) ? widthScale : heightScale;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// Example with a 1080 px canvas and a 2000x1000 image: the scales are 0.54 and 1.08,
			// so 1.08 is used, giving 2160x1080; the translation is 540 - 1080 = -540 on x and 540
			// - 540 = 0 on y.
			matrix.postTranslate((int) (width / 2 - ((w * scale) / 2f)), (int) (height / 2 - ((h * scale) / 2f)));
			photoState.matrix = new Matrix(matrix);
			imageMatrix = new Matrix(photoState.matrix);
			imagePreview.setImageMatrix(imageMatrix);
		} else {
			// imageMatrix is a separate copy, so touch edits do not alias photoState.matrix;
			// onTouch copies each change back.
			imageMatrix = new Matrix(photoState.matrix);
			imagePreview.setImageMatrix(imageMatrix);
		}
	}

	/**
	 * Shown one-based, for example "3 of 5" when currentIndex is 2 and there are five photos.
	 */
	void updateCounter() {
		counterText.setText((currentIndex + 1) + " of " + photoCount);
	}

	/**
	 * Draws canvasFrame and all of its children into an ARGB_8888 bitmap the size of the canvas,
	 * then writes the file 100 ms later on the main thread.
	 */
	void saveBitmap() {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		canvasFrame.draw(c);
		handler.postDelayed(new SaveBitmapRunnable(b), 100);
	}

	/**
	 * Writes the bitmap as a JPEG at quality 70 named after the photo index, for example "0.jpg",
	 * in a folder under the app folder on external storage. Whether the write succeeds, fails
	 * while compressing, or fails while opening the file, the follow-up chosen by saveAction is
	 * still attempted.
	 */
	void saveBitmapToFile(int index, Bitmap bitmap) {
		FileOutputStream out = null;
		File f;
		try {
			f = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getResources().getString(R.string.app_folder_name) + "/QyzxcTmp", index + ".jpg");
			out = new FileOutputStream(f);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				try {
					out.close();
				} catch (Exception e2) {
				}
				if (saveAction == 1) {
					previousPhoto();
				} else {
					if (saveAction == 0) {
						saveState(currentIndex);
						onBackPressed();
					} else {
						nextPhoto();
					}
				}
				return;
			}
		} catch (Exception e1) {
			try {
				e1.printStackTrace();
				if (saveAction == 1) {
					previousPhoto();
				} else {
					if (saveAction == 2) {
						nextPhoto();
					} else {
						saveState(currentIndex);
						onBackPressed();
					}
				}
			} catch (Exception e) {
			}
			return;
		}

		// On success, 1 goes to the previous photo, 2 to the next photo, and any other value saves
		// the state and leaves through onBackPressed.
		if (saveAction == 1) {
			previousPhoto();
		} else {
			if (saveAction == 2) {
				nextPhoto();
			} else {
				saveState(currentIndex);
				onBackPressed();
			}
		}
	}

	/**
	 * The index is decremented before the check so the old photo can still be saved at
	 * currentIndex + 1. The new photo's state, image, counter, paths, colour filter and stickers
	 * are then reloaded in the same order that onCreate uses.
	 */
	void previousPhoto() {
		currentIndex--;
		if (currentIndex >= 0) {
			saveState(currentIndex + 1);
			loadState(currentIndex);
			loadImage(AppState.renderPhotos.get(currentIndex).isFile ? "file://" + AppState.renderPhotos.get(currentIndex).path : AppState.renderPhotos.get(currentIndex).path);
			updateCounter();
			updateDrawView();
			updateColorFilter();
			restoreStickers();
		} else {
			// Already at the first photo, so the index is put back and nothing is saved or
			// reloaded.
			currentIndex = 0;
		}
	}

	/**
	 * Mirrors previousPhoto: at the last photo the index is clamped to photoCount - 1 and nothing
	 * else changes.
	 */
	void nextPhoto() {
		currentIndex++;
		if (currentIndex < photoCount) {
			saveState(currentIndex - 1);
			loadState(currentIndex);
			loadImage(AppState.renderPhotos.get(currentIndex).isFile ? "file://" + AppState.renderPhotos.get(currentIndex).path : AppState.renderPhotos.get(currentIndex).path);
			updateCounter();
			updateDrawView();
			updateColorFilter();
			restoreStickers();
		} else {
			currentIndex = photoCount - 1;
		}
	}

	/**
	 * Clears the draw view before handing it the current photo's paths, so paths from the previous
	 * photo are not kept.
	 */
	private void updateDrawView() {
		if (drawView != null) {
			drawView.reset();
			drawView.setPathArr(photoState.paths);
		}
	}

	/**
	 * postConcat applies each matrix after the ones before it, so brightness is applied first,
	 * then contrast, then saturation. With the defaults of 0, 0 and 256 the result is the
	 * identity.
	 */
	private void updateColorFilter() {
		ColorMatrix cm = new ColorMatrix();
		cm.postConcat(brightnessMatrix(photoState.brightness));
		// Integer division: a stored contrast of 40 becomes 2, which triples the channels, while
		// any value from 0 to 19 becomes 0 and leaves contrast unchanged.
		cm.postConcat(contrastMatrix(photoState.contrast / 20));
		cm.postConcat(saturationMatrix(photoState.saturation));

		imagePreview.setColorFilter(new ColorMatrixColorFilter(cm));
	}

	/**
	 * Rebuilds one sticker for each saved TextData and deselects it, so no sticker appears
	 * selected after a photo change.
	 */
	private void restoreStickers() {
		if (stickerLayer != null) {
			stickerLayer.removeAllViews();
			if (photoState.texts != null) {
				int textCount = photoState.texts.size();
				for (int i = 0; i < textCount; i++) {
					selectedSticker = null;
					TextSticker sticker = new TextSticker(this, "Some Text Here...");
					sticker.setIcons(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete, R.drawable.border_textview, AppState.dpToPx(24));
					sticker.setText(photoState.texts.get(i).text);
					sticker.setTextColor(photoState.texts.get(i).color);
					String fontPath = photoState.texts.get(i).fontPath;
					// An empty font path keeps the sticker's default font; if the asset fails to
					// load, the exception is ignored and the default font stays.
					if (!fontPath.equals("")) {
						try {
							Typeface typeface = Typeface.createFromAsset(getAssets(), fontPath);
							sticker.setTextFont(typeface, fontPath);
						} catch (Exception e) {
						}
					}
					sticker.setTextParams(photoState.texts.get(i).params, photoState.texts.get(i).rotation);
					stickerLayer.addView(sticker);
					selectedSticker = null;
					sticker.deselect();
				}
			}
		}
	}

	/**
	 * Writes the working copy back to slot i. Paths are replaced only when non-null, while texts
	 * are always rebuilt from the stickers on screen rather than from photoState.texts.
	 */
	private void saveState(int i) {
		AppState.photoStates.get(i).matrix = new Matrix(photoState.matrix);

		if (photoState.paths != null) {
			AppState.photoStates.get(i).paths = new ArrayList<DrawPath>();
			AppState.photoStates.get(i).paths.addAll(photoState.paths);
		}

		AppState.photoStates.get(i).brightness = photoState.brightness;
		AppState.photoStates.get(i).contrast = photoState.contrast;
		AppState.photoStates.get(i).saturation = photoState.saturation;

		if (stickerLayer != null) {
			int textCount = stickerLayer.getChildCount();
			AppState.photoStates.get(i).texts = new ArrayList<TextData>();
			for (int j = 0; j < textCount; j++) {
				TextSticker sticker = (TextSticker) stickerLayer.getChildAt(j);
				TextData text = new TextData();
				text.params = sticker.getTextParams();
				text.rotation = sticker.getTextRotation();
				text.color = sticker.getTextColor();
				text.text = sticker.getTextString();
				text.fontPath = sticker.getTextFontPath();
				AppState.photoStates.get(i).texts.add(text);
			}
		}
	}

	/**
	 * Changes only the preview; photoState is untouched, so the next updateColorFilter replaces
	 * this filter.
	 */
	public void setColorFilter(ColorMatrix colorMatrix) {
		imagePreview.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
	}

	/**
	 * Stores a copy of the new paths, then onBackPressed closes the open panel and redraws; if no
	 * panel is open, that same call finishes the activity.
	 */
	public void onDrawPathsChanged(ArrayList<DrawPath> paths) {
		if (paths != null) {
			photoState.paths = new ArrayList<DrawPath>();
			photoState.paths.addAll(paths);
		}
		onBackPressed();
	}

	/**
	 * The new values take effect through onBackPressed, whose adjustment branch calls
	 * updateColorFilter.
	 */
	public void onAdjustmentChanged(int brightness, int contrast, int saturation) {
		photoState.brightness = brightness;
		photoState.contrast = contrast;
		photoState.saturation = saturation;
		onBackPressed();
	}

	/**
	 * Takes a snapshot of every sticker on screen into photoState.texts, then closes the open
	 * panel through onBackPressed.
	 */
	public void onTextsChanged() {
		if (stickerLayer != null) {
			int textCount = stickerLayer.getChildCount();
			photoState.texts = new ArrayList<TextData>();
			for (int j = 0; j < textCount; j++) {
				TextSticker sticker = (TextSticker) stickerLayer.getChildAt(j);
				TextData text = new TextData();
				text.params = sticker.getTextParams();
				text.rotation = sticker.getTextRotation();
				text.color = sticker.getTextColor();
				text.text = sticker.getTextString();
				text.fontPath = sticker.getTextFontPath();
				photoState.texts.add(text);
			}
		}
		onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request code 12 matches openTextEditor. If the edited text comes back empty,
		// onBackPressed with the text panel open removes that sticker.
		if (resultCode == RESULT_OK && requestCode == 12) {
			if (selectedSticker != null) {
				selectedSticker.setText(TEditTextActivity.editedText, TEditTextActivity.secondaryText);
				if (selectedSticker.getTextString().equals("")) {
					onBackPressed();
				}
			}
		}
	}

	/**
	 * The draw view stays in state 1 only while this panel is shown; hideDrawPanel puts it back to
	 * 0.
	 */
	void showDrawPanel() {
		setDrawViewState(1);
		drawPanel = new DrawPanel(this, drawView, currentIndex);
		inflateView.addView(drawPanel.getView());
		inflateView.setVisibility(View.VISIBLE);
	}

	void hideDrawPanel() {
		setDrawViewState(0);
		inflateView.removeAllViews();
		drawPanel = null;
	}

	/**
	 * The panel starts from the current photo's values so that it opens at what is on screen.
	 */
	void showAdjustmentPanel() {
		adjustmentPanel = new AdjustmentPanel(this);
		adjustmentPanel.setValues(photoState.brightness, photoState.contrast, photoState.saturation);
		inflateView.addView(adjustmentPanel.getView());
		inflateView.setVisibility(View.VISIBLE);
	}

	void hideAdjustmentPanel() {
		inflateView.removeAllViews();
		adjustmentPanel = null;
	}

	/**
	 * All three panels inflate into inflateView, and each hide method clears the whole container.
	 */
	TextPanel textPanel = null;

	void showTextPanel() {
		textPanel = new TextPanel(this);
		inflateView.addView(textPanel.getView());
		inflateView.setVisibility(View.VISIBLE);
	}

	void hideTextPanel() {
		inflateView.removeAllViews();
		textPanel = null;
	}

	/**
	 * The title bar and edit menu are hidden while a panel is open; onBackPressed shows them
	 * again.
	 */
	OnClickListener adjustClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			showAdjustmentPanel();
		}
	};

	OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	OnClickListener drawClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			showDrawPanel();
		}
	};

	/**
	 * Back closes the open panel with the priority draw, then adjustment, then text; with no panel
	 * open it finishes and returns the current index under "position".
	 */
	@Override
	public void onBackPressed() {
		if (drawPanel != null) {
			titleBar.setVisibility(View.VISIBLE);
			hideDrawPanel();
			editMenu.setVisibility(View.VISIBLE);
			updateDrawView();
		} else if (adjustmentPanel != null) {
			titleBar.setVisibility(View.VISIBLE);
			hideAdjustmentPanel();
			editMenu.setVisibility(View.VISIBLE);
			updateColorFilter();
		} else if (textPanel != null) {
			titleBar.setVisibility(View.VISIBLE);
			// A selected sticker left with empty text is removed on close; any other selected
			// sticker is only deselected.
			if (selectedSticker != null) {
				if (selectedSticker.getTextString().equals("")) {
					stickerLayer.removeView(selectedSticker);
					selectedSticker = null;
				} else {
					selectedSticker.deselect();
					selectedSticker = null;
				}
			}
			hideTextPanel();
			editMenu.setVisibility(View.VISIBLE);
		} else {
			Intent result = new Intent();
			result.putExtra("position", currentIndex);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * With viewSaveMode zero the state is saved at once; otherwise saveAction 0 makes the delayed
	 * file save end by saving the state and leaving.
	 */
	OnClickListener doneClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (viewSaveMode == 0) {
				saveState(currentIndex);
				onBackPressed();
			} else {
				saveAction = 0;
				saveBitmap();
			}
		}
	};

	/**
	 * In save mode, saveAction 2 makes the file save run nextPhoto afterwards, and the
	 * previous-photo listener uses 1 the same way.
	 */
	OnClickListener nextPhotoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (viewSaveMode == 0) {
				nextPhoto();
			} else {
				saveAction = 2;
				saveBitmap();
			}
		}
	};

	OnClickListener previousPhotoClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (viewSaveMode == 0) {
				previousPhoto();
			} else {
				saveAction = 1;
				saveBitmap();
			}
		}
	};

	/**
	 * Adds a new default sticker each time; it becomes selected only when tapped or reported
	 * through onStickerSelected.
	 */
	OnClickListener textClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			titleBar.setVisibility(View.GONE);
			editMenu.setVisibility(View.GONE);
			showTextPanel();
			addDefaultText();
		}
	};

	/**
	 * The draw view takes the canvas size and starts in state 0 until the draw panel opens.
	 */
	private void setupDrawView(int width, int height) {
		drawView = new DrawView(this, 0, width, height);
		drawView.setDrawingCacheEnabled(true);
		canvasFrame.addView(drawView);
		setDrawViewState(0);
	}

	private void setDrawViewState(int state) {
		if (drawView != null) {
			drawView.setViewState(state);
		}
	}

	/**
	 * Finds the largest power of two that keeps both halved dimensions above the request. Example:
	 * 4000x3000 with a 1080 request gives halves of 2000 and 1500; 2000/1 and 1500/1 are both
	 * above 1080, so the sample becomes 2; then 1000/2 is not above 1080, so 2 is returned.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Both halves must stay above the request, so neither decoded side drops below the
			// requested size.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * 0 means no gesture, 1 a one-finger drag, and 2 a two-finger scale and rotate.
	 */
	private int touchMode = 0;
	private Matrix imageMatrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	/**
	 * Non-null only after a second pointer goes down; it gates rotation during moves.
	 */
	private float[] touchPoints = null;

	ArrayList<Matrix> matrixHistory = new ArrayList<Matrix>();
	private PointF lastPoint = new PointF();
	private PointF midPoint = new PointF();
	private float startAngle = 0;
	private float currentAngle = 0;
	/**
	 * Mode 2 is entered only when this exceeds 10 px, so the scale division never divides by a
	 * near-zero span.
	 */
	private float startDistance = 1f;
	TextSticker selectedSticker = null;

	/**
	 * Every gesture restarts from savedMatrix, which is captured at the gesture's start, so moves
	 * do not build on each other. Each event ends by showing imageMatrix and copying it into
	 * photoState.matrix.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(imageMatrix);
			lastPoint.set(event.getX(), event.getY());
			touchMode = 1;
			touchPoints = null;
			break;
		// Lifting either finger ends the gesture, so the finger still down does not drag until it
		// is lifted and pressed again.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			touchMode = 0;
			touchPoints = null;
			break;
		// Fingers closer than 10 px do not enter scale mode, but the start angle is still recorded
		// for rotation.
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = distance(event);
			if (startDistance > 10) {
				savedMatrix.set(imageMatrix);
				midpoint(midPoint, event);
				touchMode = 2;
			}
			touchPoints = new float[4];
			touchPoints[0] = event.getX(0);
			touchPoints[1] = event.getX(1);
			touchPoints[2] = event.getY(0);
			touchPoints[3] = event.getY(1);
			startAngle = angle(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// Scale is the ratio of the current to the starting finger span, applied about the
			// midpoint captured at pointer down: a span of 200 px growing to 300 px gives 1.5.
			if (touchMode == 2) {
				float scale = (distance(event) / startDistance);
				if (distance(event) > 10f) {
					imageMatrix.set(savedMatrix);
					imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				}
				if (touchPoints != null && event.getPointerCount() == 2) {
					currentAngle = angle(event);
					float angle = currentAngle - startAngle;
					float[] values = new float[9];
					imageMatrix.getValues(values);
					float tx = values[Matrix.MTRANS_X];
					float ty = values[Matrix.MTRANS_Y];
					float sx = values[Matrix.MSCALE_X];
					// Rotates by the angle change since pointer down, around the view centre
					// mapped through the current translation and x scale; the break stops the drag
					// branch from also running.
					imageMatrix.postRotate(angle, tx + (sx * (view.getWidth() / 2)), ty + (sx * (view.getHeight() / 2)));
					break;
				}
			}
			// One finger, put down alone, drags the image from the saved matrix
			if (touchMode == 1) {
				imageMatrix.set(savedMatrix);
				imageMatrix.postTranslate(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
			}
			break;
		default:
			break;
		}
		view.setImageMatrix(imageMatrix);
		photoState.matrix = new Matrix(imageMatrix);

		return true;
	}

	/**
	 * These helpers read pointers 0 and 1, so they need at least two pointers in the event.
	 */
	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void midpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * atan2 returns the angle in the range -180 to 180 degrees; if both pointers share a y, the
	 * result is 0 when pointer 0 lies right of pointer 1.
	 */
	private float angle(MotionEvent event) {
		float delta_x = (event.getX(0) - event.getX(1));
		float delta_y = (event.getY(0) - event.getY(1));
		float radians = (float) Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Adds the same offset to red, green and blue and leaves alpha alone; brightness 30 turns a
	 * red of 100 into 130.
	 */
	public ColorMatrix brightnessMatrix(int brightness) {
		float[] mat = new float[] { 1, 0, 0, 0, brightness, 0, 1, 0, 0, brightness, 0, 0, 1, 0, brightness, 0, 0, 0, 1, 0 };

		return new ColorMatrix(mat);
	}

	public ColorMatrix contrastMatrix(int contrast) {
		// Scales each channel by contrast + 1 around mid-grey: contrast 1 gives a scale of 2 and
		// an offset of -127.5, so 127.5 stays fixed while 200 becomes 272.5.
		float offsetValue = (-0.5f * ((float) contrast + 1f) + 0.5f) * 255;

		float[] mat = new float[] { (contrast + 1), 0, 0, 0, offsetValue, 0, (contrast + 1), 0, 0, offsetValue, 0, 0, (contrast + 1), 0, offsetValue, 0, 0, 0, 1, 0 };

		return new ColorMatrix(mat);
	}

	public ColorMatrix saturationMatrix(int saturation) {
		ColorMatrix cm = new ColorMatrix();
		// 256 maps to 1.0, which leaves the colours unchanged, 0 gives greyscale, and 128 gives
		// half saturation.
		float value = (float) saturation / 256;

		cm.setSaturation(value);

		return cm;
	}

	/**
	 * Configures the shared image loader with MD5 cache file names, memory and disk caching,
	 * RGB_565 bitmaps and a 400 ms fade-in.
	 */
	private void initImageLoader() {
		if (this.imageLoader == null) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					getApplicationContext())
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.defaultDisplayImageOptions(
							new DisplayImageOptions.Builder().cacheInMemory(true)
									.cacheOnDisk(true)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.displayer(new FadeInBitmapDisplayer(400))
									.build()).build();
			this.imageLoader = ImageLoader.getInstance();
			this.imageLoader.init(config);
		}
	}

	/**
	 * Sized like the canvas so that sticker positions share the canvas's coordinates.
	 */
	private void addStickerLayer(int width, int height) {
		stickerLayer = new FrameLayout(this);
		stickerLayer.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		canvasFrame.addView(stickerLayer);
	}

	private void addDefaultText() {
		TextSticker sticker = new TextSticker(this, "Some Text Here...");
		sticker.setIcons(R.drawable.ic_photo_tview_zoom, R.drawable.ic_photo_tview_delete, R.drawable.border_textview, AppState.dpToPx(24));
		stickerLayer.addView(sticker);
	}

	public void onTextColorChanged(int color) {
		if (selectedSticker != null) {
			selectedSticker.setTextColor(color);
		}
	}

	/**
	 * Bold adds a repeating bitmap texture and a stroke to the selected sticker's text, and
	 * turning bold off removes the texture; the texture is decoded again on every call.
	 */
	public void onTextStyleChanged(boolean isBold, boolean isItalic) {
		if (selectedSticker != null) {
			selectedSticker.setStyle(isBold, isItalic);

			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.texture3);

			if (isBold) {
				selectedSticker.setTextShader(new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			} else {
				selectedSticker.clearTextShader();
			}
			selectedSticker.setStroked(isBold);
		}
	}

	public void onTextFontChanged(Typeface tf, String path) {
		if (selectedSticker != null) {
			selectedSticker.setTextFont(tf, path);
		}
	}

	/**
	 * Taps are ignored while the draw or adjustment panel is open. The tapped view sits two levels
	 * inside its TextSticker, so two getParent calls reach the sticker.
	 */
	@Override
	public void onTapListener(View stickerText) {
		if (drawPanel == null && adjustmentPanel == null) {
			TextSticker tappedSticker = (TextSticker) (stickerText.getParent().getParent());
			if (tappedSticker != selectedSticker) {
				selectedSticker = tappedSticker;
				selectedSticker.setBorder(R.drawable.border_textview);

				// run is called directly, not posted, so every other sticker is deselected before
				// this method returns.
				new Runnable() {
					@Override
					public void run() {
						int childCount = stickerLayer.getChildCount();
						for (int i = 0; i < childCount; i++) {
							TextSticker sticker = (TextSticker) stickerLayer.getChildAt(i);
							if (sticker != selectedSticker) {
								sticker.deselect();
							}
						}
					}
				}.run();
			}
			if (textPanel == null) {
				editMenu.setVisibility(View.GONE);
				showTextPanel();
			}
		}
	}

	/**
	 * Removing the selected sticker also closes the text panel if it was open.
	 */
	@Override
	public void onStickerRemoved() {
		if (selectedSticker != null) {
			stickerLayer.removeView(selectedSticker);
			selectedSticker = null;
			if (textPanel != null) {
				editMenu.setVisibility(View.VISIBLE);
				hideTextPanel();
			}
		}
	}

	/**
	 * Sends the current text, or an empty string when nothing is selected, and waits for result 12
	 * in onActivityResult.
	 */
	@Override
	public void openTextEditor() {
		Intent i = new Intent(PhotoEditorActivity.this, TEditTextActivity.class);
		i.putExtra("stringtext", selectedSticker != null ? selectedSticker.getTextString() : "");
		startActivityForResult(i, 12);
	}

	/**
	 * Growth is allowed while the text size is below 24: a size of 23.5 returns true, and 24
	 * returns false.
	 */
	@Override
	public boolean canGrowText(boolean isFreeOFf) {
		return !(selectedSticker.getTextSize() >= 24.0F);
	}

	@Override
	public void onTextEditDone() {

	}

	@Override
	public void onStickerLayoutChanged(FrameLayout.LayoutParams layoutParams) {
		if (selectedSticker != null) {
			selectedSticker.setLayoutParmasExistView(layoutParams);
		}
	}

	@Override
	public void onStickerSelected(TextSticker textSticker) {
		selectedSticker = textSticker;
	}

	/**
	 * Holds the rendered bitmap until the delayed post runs; the file name uses currentIndex at
	 * run time, which navigation has not changed yet, because navigation runs only after the save.
	 */
	class SaveBitmapRunnable implements Runnable {
		Bitmap bitmap = null;

		SaveBitmapRunnable(Bitmap bm) {
			bitmap = bm;
		}

		@Override
		public void run() {
			handler.removeCallbacks(this);
			saveBitmapToFile(currentIndex, bitmap);
		}
	}

	/**
	 * Builds one neutral state per render photo: no matrix, so showBitmap computes a cover fit, no
	 * paths, brightness and contrast 0, and saturation 256, which keeps the colours.
	 */
	void initStates() {
		AppState.photoStates = new ArrayList<PhotoState>();
		int count = AppState.renderPhotos.size();
		for (int i = 0; i < count; i++) {
			PhotoState state = new PhotoState();
			state.matrix = null;
			state.paths = null;
			state.brightness = 0;
			state.contrast = 0;
			state.saturation = 256;
			AppState.photoStates.add(state);
		}
	}
}
