/*
 * Shows a non-cancelable dialog with a message and an optional progress bar, using the custom
 * dialog theme and the prompt layout.
 */
package com.tutk.P2PCam264.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tutk.Novatek.R;

public class custom_Dialog_prompt extends AlertDialog{

	CharSequence title_text="";
	boolean bShowBar=false;
	long time;
	
	public custom_Dialog_prompt(Context context, CharSequence title,long time,boolean bShowBar) {
		super(context,R.style.ThemeDialogCustom);
		title_text=title;
		this.time = time;
		this.bShowBar = bShowBar;
		// Back and outside taps cannot dismiss it, so the caller must close it.
		setCancelable(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.neo_dialog_prompt);		
		
		TextView string_txt=(TextView)findViewById(R.id.string_txt);
		string_txt.setText(title_text);
		ProgressBar pBar = (ProgressBar)findViewById(R.id.progressBar1);
		// The bar is only ever made visible here; when bShowBar is false it keeps the visibility
		// the layout gives it.
		if(bShowBar){
			pBar.setVisibility(View.VISIBLE);
		}
		
	}
	
	
}
