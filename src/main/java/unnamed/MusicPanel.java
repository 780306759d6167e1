/*
 * Builds the music panel: two buttons open the activity's audio selector with 0 or 1, a remove
 * button clears the music and resets the panel, and a seek bar chooses where the music starts.
 * createView must run before setMusicInfo, which fills the views that createView finds.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.veltefen.maker.VideoMakerActivity;

import picture.videomakerthree.R;

public class MusicPanel
{
	VideoMakerActivity activity;
	
	TextView titleView, startView;
	SeekBar startBar;
	
	public MusicPanel (VideoMakerActivity mActivity)
	{
		activity = mActivity;
	}
	
	@SuppressLint("InflateParams")
	public View createView()
	{
		View view = LayoutInflater.from(activity).inflate(R.layout.music_panel, null);
		
		titleView = (TextView)view.findViewById(R.id.tvMusicTitle);
		startView = (TextView)view.findViewById(R.id.tvMusicStart);
		startBar = (SeekBar)view.findViewById(R.id.sbMusicStart);
		startBar.setOnSeekBarChangeListener(startListener);
		
		view.findViewById(R.id.btnAppMusic).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	activity.openAudioSelector(0);	}
		});
		view.findViewById(R.id.btnDeviceMusic).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	activity.openAudioSelector(1);	}
		});
		view.findViewById(R.id.btnRemoveMusic).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.resetMusic();
				titleView.setText("No Music");
				// Moving the bar to 0 from any other value also fires startListener, which sets
				// the start to 0.
				startBar.setProgress(0);
			}
		});
		
		return view;
	}
	
	public void setMusicInfo(String path, String title, int start, int duration)
	{
		titleView.setText(title);
		// The maximum is set before the progress, so a start beyond the old maximum isn't clamped.
		startBar.setMax(duration);
		startBar.setProgress(start);
		startView.setText(VideoMakerActivity.formatTime(start));
	}
	
	SeekBar.OnSeekBarChangeListener startListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// fromUser isn't checked, so setProgress calls here and in setMusicInfo also reach
			// setMusicStart whenever the value changes.
			startView.setText(VideoMakerActivity.formatTime(progress));
			activity.setMusicStart(progress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{	}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{	}
	};
}
