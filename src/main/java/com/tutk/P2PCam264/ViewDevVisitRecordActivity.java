/*
 * Shows one device's visit records, read newest first from the local SQLite table, as rows with a
 * snapshot and a time. The device UID comes from the "dev_uid" extra. initList fills the shared
 * list once in onCreate, and the adapter renders from that list. The title bar edit button toggles
 * a flag that shows or hides a delete button on each row. Pressing a row's delete button removes
 * the record from the database and from the list, then refreshes. All IOTC listener methods are
 * empty.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import appteam.DatabaseManager;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.Novatek.R;

import java.util.ArrayList;
import java.util.List;

public class ViewDevVisitRecordActivity extends Activity implements IRegisterIOTCListener{
	  public String UID = null;
	  public visitAdapter adapter;
	  
	  public ListView mListView;
	  public TextView tv_title;
	  public ImageButton ibtn_back,ibtn_edit;
	  public List<stVisitInfo> list = new ArrayList<stVisitInfo>();
	  private ImageView imTpnsreg;
	  /**
	   * That is 128 rows: the newest 128 records of the device are read.
	   */
	  public final int MAX_RECORDS = 64*2;
	  public boolean bIsEditStatus = false;
	  /**
	   * Returns false, so a long press is not consumed and falls through to default handling.
	   */
	  public View.OnLongClickListener myOnLongClickListener = new  View.OnLongClickListener(){
			  public boolean onLongClick(View v)
	  	      {
	  	          return false;
	  	      }
	  };
	  
	  @Override
	  protected void onCreate(final Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
	        ActionBar actionBar = getActionBar();
	        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	        actionBar.setCustomView(R.layout.titlebar);
			tv_title = (TextView) findViewById(R.id.bar_text);
			tv_title.setText(getString(R.string.txt_ylk_history));
			imTpnsreg = (ImageView)findViewById(R.id.imTpnsreg);
			imTpnsreg.setVisibility(View.GONE);
			
			ibtn_back = (ImageButton) findViewById(R.id.bar_left_btn);
			ibtn_edit = (ImageButton) findViewById(R.id.bar_right_btn);
			ibtn_back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ViewDevVisitRecordActivity.this.finish();
				}
			});
			
			Bundle extras = getIntent().getExtras();
			// Also used by initList, which must run after this so the query has a UID to bind.
			UID = extras.getString("dev_uid");
			ibtn_edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Flipping the flag only takes effect when the adapter rebinds rows, hence the
					// refresh.
					if (bIsEditStatus)
						bIsEditStatus = false;
					else
						bIsEditStatus = true;
					adapter.notifyDataSetChanged();
				}
			});
			
	        setContentView(R.layout.snotshop_list_activity);
	        mListView = (ListView)findViewById(R.id.snotshop_list);
	        initList();
	        // The edit button is made visible only when records exist; with none it keeps the
	        // title bar layout's visibility.
	        if (list.size() > 0)
	        	ibtn_edit.setVisibility(View.VISIBLE);
	        adapter =new visitAdapter(this);
	        mListView.setAdapter(adapter);
	        mListView.setOnLongClickListener(myOnLongClickListener);
	        adapter.notifyDataSetChanged();
	  }
	  
	  private void initList() {
	    	list.clear();
	        DatabaseManager dm = new DatabaseManager(this);
			SQLiteDatabase db = dm.getReadableDatabase();
			// The limit rides on the order-by string, giving "_id DESC LIMIT 128": the device's
			// 128 highest ids, newest first.
			Cursor cursor = db.query(DatabaseManager.TABLE_VISIT_RECORD, 
					new String[] { "_id", "dev_uid", "snapshot", "time"},
					"dev_uid = ? COLLATE NOCASE", new String[] { UID }, null, null, 
					"_id DESC LIMIT " + MAX_RECORDS);
			while (cursor.moveToNext()) {
				long db_id = cursor.getLong(0);
				String dev_uid = cursor.getString(1);
				byte[] bytsSnapshot = cursor.getBlob(2);
				String time = cursor.getString(3);
				Bitmap bitmap = null;
				// A null or empty blob leaves bitmap null, and the record is still listed with no
				// image.
				if(bytsSnapshot != null){
					if(bytsSnapshot.length > 0)
						bitmap = DatabaseManager.getBitmapFromByteArray(bytsSnapshot);
				}
				stVisitInfo svi = new stVisitInfo(db_id,bitmap,time);
				if (svi != null){
					// Rechecks the UID case-insensitively, matching the COLLATE NOCASE filter in
					// the query.
					if( UID.equalsIgnoreCase(dev_uid))
						list.add(svi);
				}
			}
			cursor.close();
			dm.close();
		}
	  
	  /**
	   * Keeps the row's database _id so a delete can remove exactly that record.
	   */
	  public class stVisitInfo{
		  private Bitmap bmp = null;
		  private String time = null;
		  private long id;
		  public stVisitInfo(long id,Bitmap bmp,String time){
			  this.bmp = bmp;
			  this.time = time;
			  this.id = id;
		  }
	  }
	  
	  public class visitAdapter extends BaseAdapter
	  {
		  private LayoutInflater mInflater;
		  public visitAdapter(Context context){
	  		this.mInflater = LayoutInflater.from(context);
		  }
	  		     
	      @Override
	      public int getCount() {
	  		  return list.size();
	  	  }

		  @Override
		  public Object getItem(int position) {
			  return list.get(position);
		  }

		  @Override
		  public long getItemId(int position) {
			  return position;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  ViewHolder holder = null;
			  stVisitInfo svi = (stVisitInfo)getItem(position);
			  if(null == convertView){
				  convertView = mInflater.inflate(R.layout.visit_record_item, null);
				  holder = new ViewHolder();
				  holder.img = (ImageView)convertView.findViewById(R.id.img_shot);
				  holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
				  holder.btn_del = (ImageButton)convertView.findViewById(R.id.btn_edit);
				  convertView.setTag(holder);
			  }
			  else{
				  holder = (ViewHolder)convertView.getTag();
			  }
			  if (svi != null){
				holder.img.setImageBitmap(svi.bmp);
				holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.tv_time.setText(svi.time);
				// A fresh listener captures this row's position on every bind, so after a deletion
				// the refresh gives shifted rows their new positions.
				holder.btn_del.setOnClickListener(new myonClickListener(position));
				// Delete buttons follow bIsEditStatus each time a row is bound.
				if(bIsEditStatus)
        			holder.btn_del.setVisibility(View.VISIBLE);
        		else
        			holder.btn_del.setVisibility(View.GONE);
			  }
			  adapter.notifyDataSetChanged();
			  return convertView;
		  }
		  
		  private final class ViewHolder{
			  public ImageView img;
			  public TextView tv_time;
			  public ImageButton btn_del;
	  	  }
	  }
	  
		/**
		 * Deletes the record at the position it captured, first from the database by its _id and
		 * then from the list.
		 */
		public class myonClickListener implements View.OnClickListener{
			stVisitInfo stinfo = null;
			int pos;
	      private myonClickListener(int position){
		      pos = position;
		   }
	      @Override
	      public void onClick(final View v) {
	    	  // Guards against a stale position. Example: with 3 records, deleting position 2
	    	  // leaves 2, so a listener still holding position 2 is skipped.
	    	  if (pos < list.size()) {
					stinfo = list.get(pos);
					DatabaseManager dm = new DatabaseManager(ViewDevVisitRecordActivity.this);
					dm.removeEalinkRecordBydbid(stinfo.id);
					list.remove(pos);
				}
	    	  adapter.notifyDataSetChanged();
	      }
		}

		public void receiveSessionInfo(Camera camera, int resultCode) {}
		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}
		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {}
		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}
		public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {}
	    
	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	// Finishes on back and still passes the key to the superclass.
	    	if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
	    	return super.onKeyDown(keyCode, event);
	    }
}
