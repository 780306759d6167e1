/*
 * Builds a row of slide-duration choices (2, 4, 6 or 8 seconds, or a typed value) and passes the
 * chosen per-slide time to the hosting VideoMakerActivity. The caller constructs it with a Context
 * that must be that activity, then calls createView to inflate the row and attach a click listener
 * to each choice. Every choice takes the same path: set selectedSeconds, multiply it by the photo
 * count captured at construction to get totalDuration, highlight the matching view through
 * selectDuration, then report both numbers through applySlideTime. The custom choice first opens a
 * dialog that checks the typed number before taking that path.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.veltefen.maker.VideoMakerActivity;

import picture.videomakerthree.R;
import picture.videomakerthree.tovideo.view.CustomTextView;

public class SlideTimePicker
{
	Context context;
	LayoutInflater inflater;
	
	/**
	 * These views exist only after createView; resetColors and selectDuration dereference all
	 * five, so neither may run before it.
	 */
	CustomTextView twoSecView, fourSecView, sixSecView, eightSecView, customTimeView;
	
	int imageCount;
	/**
	 * State shared by every listener: selectedSeconds is the per-slide time and totalDuration is
	 * that time multiplied by imageCount, and applySlideTime reads both.
	 */
	float selectedSeconds, totalDuration;
	
	/**
	 * Field initializers like this one run before the constructor body, so every listener already
	 * exists when createView attaches it.
	 */
	View.OnClickListener customClickListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			
			showCustomTimeDialog();
		}
	};
	
	public SlideTimePicker (Context mcontext)
	{
		context = mcontext;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The photo count is read once here, so photos added to AppState.renderPhotos later do not
		// change totalDuration until a new picker is built.
		imageCount = AppState.renderPhotos.size();
	}
	
	@SuppressLint("InflateParams")
	public View createView()
	{
		View view = inflater.inflate(R.layout.view_preview_time1, null);
		
		twoSecView = (CustomTextView)view.findViewById(R.id.tv_sec_two);
		twoSecView.setOnClickListener(twoSecListener);
		
		fourSecView = (CustomTextView)view.findViewById(R.id.tv_sec_four);
		fourSecView.setOnClickListener(fourSecListener);
		
		sixSecView = (CustomTextView)view.findViewById(R.id.tv_sec_six);
		sixSecView.setOnClickListener(sixSecListener);
		
		eightSecView = (CustomTextView)view.findViewById(R.id.tv_sec_eight);
		eightSecView.setOnClickListener(eightSecListener);
		
		customTimeView = (CustomTextView)view.findViewById(R.id.tv_sec_custom);
		customTimeView.setOnClickListener(customClickListener);
		
		return view;
	}
	
	View.OnClickListener eightSecListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			selectedSeconds = 8;
			// With 5 photos, 8 seconds per slide gives a totalDuration of 40.
			totalDuration = selectedSeconds*imageCount;
			
			// The highlight is updated first and the values are then passed to the activity;
			// selectDuration writes the same totalDuration back to the field.
			selectDuration(selectedSeconds, totalDuration);
			applySlideTime();
		}
	};
	
	View.OnClickListener fourSecListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			selectedSeconds = 4;
			totalDuration = selectedSeconds*imageCount;
			
			selectDuration(selectedSeconds, totalDuration);
			applySlideTime();
		}
	};
	
	View.OnClickListener sixSecListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			
			selectedSeconds = 6;
			totalDuration = selectedSeconds*imageCount;
			
			selectDuration(selectedSeconds, totalDuration);
			applySlideTime();
		}
	};
	
	View.OnClickListener twoSecListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			
			selectedSeconds = 2;
			totalDuration = selectedSeconds*imageCount;
			
			selectDuration(selectedSeconds, totalDuration);
			applySlideTime();
		}
	};
	
	void resetColors()
	{
		twoSecView.setTextColor(Color.parseColor("#ff757575"));
		fourSecView.setTextColor(Color.parseColor("#ff757575"));
		sixSecView.setTextColor(Color.parseColor("#ff757575"));
		eightSecView.setTextColor(Color.parseColor("#ff757575"));
		customTimeView.setTextColor(Color.parseColor("#ff757575"));
		
		twoSecView.setBackgroundResource(R.drawable.preview_sec_borderblack);
		fourSecView.setBackgroundResource(R.drawable.preview_sec_borderblack);
		sixSecView.setBackgroundResource(R.drawable.preview_sec_borderblack);
		eightSecView.setBackgroundResource(R.drawable.preview_sec_borderblack);
		customTimeView.setBackgroundResource(R.drawable.preview_sec_borderblack);
		
		// Only the custom view's label is reset, to a placeholder; the preset views keep their
		// fixed text.
		customTimeView.setText("?");
	}
	
	/**
	 * Picks the view to highlight by exact float comparison against 2, 4, 6 and 8; any other
	 * value, such as 3.5, falls to the custom view, which then shows the number as text ("3.5", or
	 * "3.0" for 3). Each branch first clears every highlight, so one choice stays marked.
	 */
	public void selectDuration(float seconds, float duration)
	{
		if(seconds == 2)
		{
			resetColors();
			twoSecView.setTextColor(context.getResources().getColor(R.color.other_main_color));
			twoSecView.setBackgroundResource(R.drawable.preview_timesec_borderred);
			
		}
		else if(seconds == 4)
		{
			resetColors();
			fourSecView.setTextColor(context.getResources().getColor(R.color.other_main_color));
			fourSecView.setBackgroundResource(R.drawable.preview_timesec_borderred);
		}
		else if(seconds == 6)
		{
			
			resetColors();
			sixSecView.setTextColor(context.getResources().getColor(R.color.other_main_color));
			sixSecView.setBackgroundResource(R.drawable.preview_timesec_borderred);
		}
		else if(seconds == 8)
		{
			resetColors();
			eightSecView.setTextColor(context.getResources().getColor(R.color.other_main_color));
			eightSecView.setBackgroundResource(R.drawable.preview_timesec_borderred);
		}
		else
		{
			resetColors();
			customTimeView.setTextColor(context.getResources().getColor(R.color.other_main_color));
			customTimeView.setBackgroundResource(R.drawable.preview_timesec_borderred);
			customTimeView.setText(""+seconds);
		}
			
		// Only totalDuration is stored here; selectedSeconds is left as it was, so a caller
		// outside the listeners has to set it before calling applySlideTime.
		totalDuration = duration;
	}
	
	/**
	 * The cast requires the Context given to the constructor to be a VideoMakerActivity, or it
	 * throws ClassCastException; this class passes 0 as the third argument.
	 */
	public void applySlideTime()
	{
		((VideoMakerActivity)context).setDuration(selectedSeconds, totalDuration, 0);
	}

	private void showCustomTimeDialog()
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_light);
		dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
		dialog.setContentView(R.layout.dialog_ask_slidetime);

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		Window window = dialog.getWindow();
		params.copyFrom(window.getAttributes());
		// A reported screen width of 720 or more gets a fixed 320 dp dialog; narrower screens
		// stretch the dialog to the full window width.
		if(AppState.getScreenWidth() >= 720) params.width = AppState.dpToPx(320);
		else params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER_HORIZONTAL;
		window.setAttributes(params);

		final EditText text = (EditText) dialog.findViewById(R.id.edSlideTime);
		CustomTextView save = (CustomTextView) dialog.findViewById(R.id.tvSave);
		CustomTextView cancel = (CustomTextView) dialog.findViewById(R.id.tvCancel);
		
		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				dialog.dismiss();
			}
		});
		
		save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Dots are removed before the check, so both an empty field and a lone "." are
				// rejected with a toast before any parsing.
				if (text.getText().toString().replace(".", "").equals(""))
				{
					Toast.makeText(context, "Please Enter Slide Time.", Toast.LENGTH_SHORT).show();

					text.setFocusable(true);
					text.setSelected(true);
				}
				else
				{
					float secs = Float.parseFloat(text.getText().toString());
					Log.i("DD2", "" + secs);
					// Zero and negative values are refused, which keeps totalDuration positive;
					// the dialog stays open so the user can retype.
					if (secs <= 0)
					{
						Toast.makeText(context, "Minimum value Exceed.", Toast.LENGTH_SHORT).show();

						text.setFocusable(true);
						text.setSelected(true);
					}
					else
					{
						selectedSeconds =secs;
						// This follows the same path as the preset buttons; for example, 2.5
						// seconds over 4 photos gives 10.
						totalDuration = selectedSeconds*imageCount;
						
						selectDuration(selectedSeconds, totalDuration);
						applySlideTime();
						
						// The dialog is dismissed only after a valid value; both rejection
						// branches leave it showing.
						dialog.dismiss();
					}
				}
			}
		});

		dialog.show();
	}
}
