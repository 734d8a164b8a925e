/*
 * Shows a single image file full screen as the activity's only view; its path arrives as the
 * "filename" intent extra. A long press opens an action sheet with one item, which asks the media
 * scanner to index that same file and then shows a toast. The Back key finishes the activity.
 */
package com.tutk.P2PCam264;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.tutk.Novatek.R;
import com.tutk.P2PCam264.dialog.ActionSheetDialog;
import com.tutk.P2PCam264.dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.tutk.P2PCam264.dialog.ActionSheetDialog.SheetItemColor;

import java.io.File;

public class PhotoViewerActivity extends Activity {
	
	private String mFileName;
	private String sNameString;
	
	@Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
        System.gc();
        
        final Intent intent = getIntent(); 
        // The extra must be present and hold a path, because both the decoded bitmap and the later
        // scan use this same value.
        mFileName = intent.getExtras().getString("filename");
        // The path must contain "IMG_", since otherwise indexOf returns -1 and substring(-1)
        // throws; for "/sdcard/x/IMG_01.jpg" this yields "IMG_01.jpg".
        sNameString = mFileName.substring(mFileName.indexOf("IMG_"));
        
        ImageView iv = new ImageView(getApplicationContext());
        // decodeFile returns null when the file can't be decoded, and the view then shows nothing.
        Bitmap bm = BitmapFactory.decodeFile(mFileName);

        iv.setImageBitmap(bm);
        setContentView(iv); 
        
        iv.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				new ActionSheetDialog(PhotoViewerActivity.this).builder()
				.setCancelable(false).setCanceledOnTouchOutside(false)
				.addSheetItem(((String) PhotoViewerActivity.this.getText(R.string.txt_saved_ablumn)), 
						SheetItemColor.Blue, new OnSheetItemClickListener() {	
					@Override
					public void onClick(int which) {
						scanPhoto(PhotoViewerActivity.this.getApplicationContext(), mFileName);
						Toast.makeText(PhotoViewerActivity.this.getApplicationContext(), 
								getText(R.string.tips_pic_saved_ablumn)
								, Toast.LENGTH_SHORT).show();
					}
				}).show();
				
				// Returning true consumes the long press, so no click is delivered after it.
				return true;
			}
		});
    } 
	
	public void scanPhoto(Context ctx, String AbsolutePathName) {  
        // The broadcast asks the system media scanner to add the file at this path to the media
        // store so gallery apps can list it; the file itself stays where it is.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
        File file = new File(AbsolutePathName);  
        Uri contentUri = Uri.fromFile(file);  
        mediaScanIntent.setData(contentUri);  
        ctx.sendBroadcast(mediaScanIntent);  
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PhotoViewerActivity.this.finish();
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	
}
