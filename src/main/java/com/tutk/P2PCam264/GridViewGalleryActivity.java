package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tutk.Novatek.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The album of one device: the snapshots (IMG_ files) in the folder given as "images_path",
 * newest name first. Tapping one opens it in PhotoViewerActivity.
 */
public class GridViewGalleryActivity extends Activity {

	private static final int THUMB_SIZE = 160;

	private String mImagesPath;
	private List<String> mImageFiles = new ArrayList<String>();
	private GridView gridView;
	private TextView txtEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.bar_text);
		ImageButton back_btn = (ImageButton) findViewById(R.id.bar_left_btn);
		back_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setContentView(R.layout.activity_gallery);

		String uid = getIntent().getStringExtra("snap");
		tv.setText(uid != null ? uid : getText(R.string.txt_album));
		mImagesPath = getIntent().getStringExtra("images_path");

		gridView = (GridView) findViewById(R.id.gridView);
		txtEmpty = (TextView) findViewById(R.id.txt_album_empty);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(GridViewGalleryActivity.this, PhotoViewerActivity.class);
				intent.putExtra("filename", mImageFiles.get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadImages();
	}

	/** Reads the snapshot files again, as new ones may have been taken meanwhile. */
	private void loadImages() {
		mImageFiles.clear();
		File[] files = mImagesPath == null ? null : new File(mImagesPath).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("IMG_");
			}
		});
		if (files != null) {
			for (File f : files) {
				if (f.isFile())
					mImageFiles.add(f.getAbsolutePath());
			}
		}
		Collections.sort(mImageFiles, Collections.reverseOrder());
		mAdapter.notifyDataSetChanged();
		txtEmpty.setVisibility(mImageFiles.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private static Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE)
			sample *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private BaseAdapter mAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mImageFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mImageFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = (ImageView) convertView;
			if (iv == null) {
				iv = new ImageView(GridViewGalleryActivity.this);
				iv.setLayoutParams(new AbsListView.LayoutParams(THUMB_SIZE, THUMB_SIZE));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			iv.setImageBitmap(decodeThumbnail(mImageFiles.get(position)));
			return iv;
		}
	};
}
