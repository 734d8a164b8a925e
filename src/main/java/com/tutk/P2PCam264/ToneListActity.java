/*
 * Lets the user pick a push tone. TONES, TONE_NAMES and the list positions share one index, so
 * position 1 is R.raw.tone_chime, labelled by txt_tone_chime. Tapping a row only previews the tone
 * through MediaPlayerUtil. The choice itself is read from the list's checked position when OK is
 * pressed. Back, or OK with nothing checked, finishes with RESULT_CANCELED and no data.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.Novatek.R;
import com.tutk.util.MediaPlayerUtil;

/**
 * Lists the push tones kept in res/raw. Tapping one plays it once; the OK button returns the
 * chosen tone's name under "sound" with RESULT_OK.
 */
public class ToneListActity extends Activity {

	/** The tones in res/raw, in the order shown. */
	private static final int[] TONES = { R.raw.tone_dingdong, R.raw.tone_chime, R.raw.tone_beep };
	/**
	 * Must match TONES in length and order, since the label loop and the click handlers index both
	 * arrays by the same position.
	 */
	private static final int[] TONE_NAMES = { R.string.txt_tone_dingdong, R.string.txt_tone_chime, R.string.txt_tone_beep };

	private ListView lvTone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.txt_push_tone));
		ImageButton back_btn = (ImageButton) findViewById(R.id.bar_left_btn);
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		setContentView(R.layout.activity_tone_list);

		String[] names = new String[TONES.length];
		for (int i = 0; i < TONES.length; i++)
			names[i] = getString(TONE_NAMES[i]);
		lvTone = (ListView) findViewById(R.id.lvTone);
		lvTone.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		lvTone.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MediaPlayerUtil.play(ToneListActity.this, TONES[position], 1);
			}
		});

		Button btnOk = (Button) findViewById(R.id.btnToneOk);
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the list's checked state rather than the row that was last previewed.
				int position = lvTone.getCheckedItemPosition();
				if (position == ListView.INVALID_POSITION) {
					setResult(RESULT_CANCELED);
				} else {
					Intent intent = new Intent();
					// getResourceEntryName returns the bare resource name, so R.raw.tone_beep is
					// sent as "tone_beep".
					intent.putExtra("sound", getResources().getResourceEntryName(TONES[position]));
					setResult(RESULT_OK, intent);
				}
				// Runs on both branches, so OK closes the screen whether or not a tone was picked.
				finish();
			}
		});
	}
}
