/*
 * After each setContentView by layout ID, looks up the view with ID maintoolbar and keeps it in
 * the toolbar field.
 */
package unnamed;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import picture.videomakerthree.R;

public class ToolbarActivity extends AppCompatActivity
{
	Toolbar toolbar;
	
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);

		toolbar = (Toolbar)findViewById(R.id.maintoolbar);
	}
}
