/*
 * Shows the text passed as the "stringtext" extra in an editor. Done copies the edited text into
 * both static fields and returns RESULT_OK with no result data, so the caller reads the result
 * from those fields.
 */
package picture.videomakerthree.images.editpack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import picture.videomakerthree.R;

public class TEditTextActivity extends AppCompatActivity {
	// the edited text, and the text of the sticker's outline layer
	public static String editedText = "";
	public static String secondaryText = "";

	EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tedit_text);

		editText = (EditText) findViewById(R.id.et_text);
		editText.setText(getIntent().getStringExtra("stringtext"));
		findViewById(R.id.btn_done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editedText = editText.getText().toString();
				// Both fields hold the same string right after Done.
				secondaryText = editedText;
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
