/*
 * Runs a device settings screen with switches for Wi-Fi, OTA and push, a tone picker, an about
 * page and a hidden push-test tool. Wi-Fi and tone live in the first row of the Ealink_sound
 * table. checksound loads that row's id into db_id during onCreate, so later writes hit the same
 * row, while OTA and push live in shared preferences. The push test runs on a worker thread. Each
 * round it appends markers to files on external storage and starts another thread that sends an
 * HTTP GET to PUSH_TEST_URL, and answered requests come back through the PushMessage handler,
 * which counts them in mcnt. Leaving by the title-bar button or the Back key saves the push
 * switch, and returns it to the caller only when it changed.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import appteam.DatabaseManager;

import com.tutk.Logger.Glog;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.obj.MyCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSettingActivity extends Activity implements OnClickListener {
    /**
     * Device ids taken from the "dev_uid" and "dev_uuid" intent extras in onCreate; they are null
     * when the caller sends no such extra.
     */
    public String UID;
    public String UUID;
    private ImageButton push_btn;
    private TextView push_tv;
    private EditText editText;
    LinearLayout next_lyt, about_llyt,push_llyt;
    ImageButton sound_switch_btn, openwifi_switch_btn,ota_btn;
    /**
     * Set by checksound from the sound column: true for any non-empty value. Nothing in this class
     * toggles it.
     */
    private Boolean isOpenSound = false;
    private Boolean isOpenWiFi = false;
    private  boolean isOTAupgrade = false;
    /**
     * Request code for the tone picker started from next_lyt; onActivityResult acts only on this
     * code.
     */
    public final int REQUST_CODE_SET_TONE = 8;
    public String sound = "", wifi = "";
    /**
     * Created by checksound and kept after its database handle closes. onActivityResult and the
     * Wi-Fi toggle skip their writes while it is still null.
     */
    private DatabaseManager manager = null;
    private ProgressDialog progressDialog;
    /**
     * Number of push replies handled by PushMessage since the last test began. Each test resets
     * it, and the log lines written when a request is sent record its value at that moment.
     */
    private int mcnt = 0;
    /** The push server asked by the push test; cmd=event&... is appended. */
    public static String PUSH_TEST_URL = "https://push.iotcplatform.com:7380/apns/apns.php?";
    ImageButton back_btn;
    private ImageView imTpnsreg;
    public String path;
    /**
     * Id of the Ealink_sound row this screen edits, either read in checksound or returned by
     * addEalinkSound for a new row.
     */
    public long db_id;
    private Switch swPush;
	private SharedPreferences settings;
	/**
	 * Push switch value as loaded at creation. Both exit paths compare the switch against it to
	 * decide whether anything changed.
	 */
	private boolean orgSettings;
	private TextView tvPush;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        // These lookups run before setContentView, so they can only reach views already in the
        // window, such as the custom title view set on the action bar just above.
        TextView tv = (TextView) findViewById(R.id.bar_text);
        tv.setText(getText(R.string.txt_config));
        imTpnsreg = (ImageView) findViewById(R.id.imTpnsreg);
        imTpnsreg.setVisibility(View.GONE);
        back_btn = (ImageButton) findViewById(R.id.bar_left_btn);
        back_btn.setOnClickListener(MyOnClickListener);
        tvPush=(TextView)findViewById(R.id.push_tv);

        setContentView(R.layout.activity_config);

        UID = getIntent().getStringExtra("dev_uid");
        UUID = getIntent().getStringExtra("dev_uuid");
        push_llyt = (LinearLayout)findViewById(R.id.push_llyt);
        push_llyt.setVisibility(View.GONE);

        // The push-test row stays hidden until MainActivity.nShowMessageCount reaches 10.
        if(MainActivity.nShowMessageCount >=10){
            push_llyt.setVisibility(View.VISIBLE);
        }

        push_btn = (ImageButton)findViewById(R.id.push_btn);
        push_tv = (TextView)findViewById(R.id.push_tv);
        editText = (EditText)findViewById(R.id.editText);

        next_lyt = (LinearLayout) findViewById(R.id.next_lyt);
        sound_switch_btn = (ImageButton) findViewById(R.id.ibtn_next);
        next_lyt.setOnClickListener(MyOnClickListener);
        openwifi_switch_btn = (ImageButton) findViewById(R.id.openwifi_switch_btn);
        openwifi_switch_btn.setOnClickListener(MyOnClickListener);
        about_llyt = (LinearLayout) findViewById(R.id.about_llyt);
        about_llyt.setOnClickListener(MyOnClickListener);
        push_llyt.setOnClickListener(MyOnClickListener);
        ota_btn = (ImageButton) findViewById(R.id.ibtn_otaupdate);
        ota_btn.setOnClickListener(MyOnClickListener);
        
        
        // checksound must run before the Wi-Fi switch is drawn, because it sets isOpenWiFi and
        // db_id. Only the on state is set here.
        checksound();
        isOTAupgrade = checkOTAFlag(this);
        if (isOpenWiFi)
            openwifi_switch_btn.setBackgroundResource(R.drawable.switch_on);
        if(isOTAupgrade){
        	 ota_btn.setBackgroundResource(R.drawable.switch_on);
        }
        
        swPush=(Switch)findViewById(R.id.swPush);
        // Push state uses the "settings" key in "Push Setting", defaulting to false when never
        // written; setPushFlag and both exit paths write the same key.
        settings = getSharedPreferences("Push Setting", Context.MODE_PRIVATE);
		orgSettings = settings.getBoolean("settings", false);
		swPush.setChecked(orgSettings);
    }

    /**
     * Static so other classes can read the OTA flag without this screen. It reads the "OTA" key
     * that setOTAFlag writes, and a missing key gives false.
     */
    public static boolean checkOTAFlag(Context ctx) {
        SharedPreferences otaSharedPreferences = ctx.getSharedPreferences("ota_shpreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = otaSharedPreferences.edit();
        boolean f = otaSharedPreferences.getBoolean("OTA",false);
        Log.i("OTA", "OTA "+ f);
        return f;
    }

    public void setPushFlag(boolean flag) {
        SharedPreferences pushSharedPreferences = getSharedPreferences("Push Setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = pushSharedPreferences.edit();
        // commit writes synchronously, so the value is on disk when this method returns.
        preferencesEditor.putBoolean("settings", flag);
        preferencesEditor.commit();
    }

    public void setOTAFlag(boolean flag) {
        SharedPreferences otaSharedPreferences = getSharedPreferences("ota_shpreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = otaSharedPreferences.edit();
        preferencesEditor.putBoolean("OTA", flag);
        preferencesEditor.commit();
    }
    
    //從資料庫取得設定值
    private void checksound() {
        // The "_id LIMIT 1" ordering returns at most the lowest-id row, so the loop body runs once
        // or not at all.
        boolean flag = false;
        manager = new DatabaseManager(this);
        SQLiteDatabase db = manager.getReadableDatabase();
        Cursor cursor = db.query("Ealink_sound", new String[] { "_id", "path", "sound", "WIFI" }, null, null, null, null, "_id LIMIT 1");
        while (cursor.moveToNext()) {
            flag = true;
            db_id = cursor.getLong(0);
            path = cursor.getString(1);
            sound = cursor.getString(2);
            wifi = cursor.getString(3);
        }
        // An empty table gets a default row (Wi-Fi on), whose id is kept for later updates. The
        // other fields keep their values from before the query: wifi stays "", which is not "0",
        // so WiFi counts as on, as in that row.
        if (!flag) {
            db_id = manager.addEalinkSound();
        }
        Log.i("Settings debug", "db_id:" + db_id + " path:" + path + " sound" + sound + " wifi" + wifi);
        // An empty sound means no tone was chosen. Any other text, even "0", counts as on.
        isOpenSound = sound.equalsIgnoreCase("") ? false : true;
        // Wi-Fi is off only for exactly "0", the value the toggle stores through
        // updateEalinkWifi(db_id, 0); "1" or any other value reads as on.
        isOpenWiFi = wifi.equalsIgnoreCase("0") ? false : true;
        cursor.close();
        db.close();
    }
    //取得資料庫資料
    public boolean getWIFIswitch() {
        // Defaults to "0", so an empty table reads as off here, while checksound treats an empty
        // table as on after adding its default row.
        String swifi = "0";
        DatabaseManager manager = new DatabaseManager(this);
        SQLiteDatabase db = manager.getReadableDatabase();
        Cursor cursor = db.query("Ealink_sound", new String[] { "_id", "path", "sound", "WIFI" }, null, null, null, null, "_id LIMIT 1");
        while (cursor.moveToNext())
            swifi = cursor.getString(3);
        cursor.close();
        db.close();
        return swifi.equalsIgnoreCase("0") ? false : true;
    }
    //透過此Function 取得資料庫資料 0為關閉，其他則打開OTA功能
    public boolean getOTAswitch() {
    	// Reads column index 1 of the projection, which is "path". It is false when the table is
    	// empty or that value is "0", and true for anything else.
    	String sOTA="0";
    	DatabaseManager manager=new DatabaseManager(this);
    	SQLiteDatabase db = manager.getReadableDatabase();
    	  Cursor cursor = db.query("Ealink_sound", new String[] { "_id", "path", "sound", "WIFI" }, null, null, null, null, "_id LIMIT 1");
    	  while (cursor.moveToNext())
    		  sOTA = cursor.getString(1);
    	  cursor.close();
    	  db.close();
    	  return sOTA.equalsIgnoreCase("0") ? false : true;

    }
    
    
   
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {  
        // The tone picker's chosen sound arrives in the "sound" extra and is applied only on
        // RESULT_OK.
        if(requestCode == REQUST_CODE_SET_TONE && resultCode == RESULT_OK )
        {  
            String s = data.getStringExtra("sound");
            // Writes to the row loaded in checksound. The in-memory sound and isOpenSound fields
            // are not refreshed.
            if (manager != null)
                manager.updateEalinkSound(db_id, "", s);
        }
        super.onActivityResult(requestCode, resultCode, data);  
    }  

    /**
     * The single listener for every clickable view on this screen, branching on view id.
     */
    private OnClickListener MyOnClickListener = new OnClickListener() {
        Intent intent;
        // Holds the index of the latest round that had a camera to push to.
        int cnt=0;
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.push_llyt:
                    // Resetting mcnt restarts the reply numbering for this test.
                    mcnt = 0;
                    // A blank field gives 2 rounds. Otherwise the trimmed text is parsed as a plain
                    // integer; text that is no number starts no test.
                    int startNumber;
                    try {
                        startNumber = ("".equals(editText.getText().toString().trim()))? 2: Integer.parseInt(editText.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        break;
                    }
                    // The indeterminate dialog blocks the screen while the worker thread runs, and
                    // the worker thread closes it.
                    progressDialog = ProgressDialog.show(ConfigSettingActivity.this, "", "Testing...", true);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                             // Example: entering 3 gives rounds at about 0 s, 5 s and 10 s when a
                             // camera exists. The dialog closes when the round with i == 2 starts.
                             for(int i = 0; i < startNumber; i++){
                             long nowUnix = System.currentTimeMillis();
                             Date dNowUnix = new Date(nowUnix);
                             SimpleDateFormat formatNowTimetostr = new SimpleDateFormat("MM dd, yyyy hh:mm:ss.SSS");
                             String nowtime = formatNowTimetostr.format(dNowUnix);
                             long Unixnow = nowUnix/1000;
                             // The marker carries the round's start time in whole Unix seconds,
                             // the same value later sent as event_time.
                             String message = "===============\n" + "startpushtime"+ Unixnow +"\n";
                             // The marker is appended to three separate log files. Each write has
                             // its own catch, so one failing folder or file does not stop the
                             // others.
                             try {
                                 File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DoorPhone_GCM/");
                                 if (!rootFolder.exists()) {
                                     rootFolder.mkdir();
                                 }
                                 FileOutputStream output = new FileOutputStream(rootFolder.getAbsolutePath() + "/GCM" + ".txt", true);
                                 output.write(message.getBytes());
                                 output.write("\n".getBytes());
                                 output.close();
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }

                             try {
                                 File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DoorPhone_baidu/");
                                 if (!rootFolder.exists()) {
                                     rootFolder.mkdir();
                                 }
                                 FileOutputStream output = new FileOutputStream(rootFolder.getAbsolutePath() + "/baidu" + ".txt", true);
                                 output.write(message.getBytes());
                                 output.write("\n".getBytes());
                                 output.close();
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }

                             try {
                                 File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DoorPhone_AGZA/");
                                 if (!rootFolder.exists()) {
                                     rootFolder.mkdir();
                                 }
                                 FileOutputStream output = new FileOutputStream(rootFolder.getAbsolutePath() + "/AGZA" + ".txt", true);
                                 output.write(message.getBytes());
                                 output.write("\n".getBytes());
                                 output.close();
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                             List<String> UIDList = new ArrayList<String>();
                             // The UID list is rebuilt every round, so changes to
                             // XMMainActivity.CameraList during a test show up in later rounds.
                             for (MyCamera camera : XMMainActivity.CameraList) {
                                 UIDList.add(camera.getUID());
                             }
                             // Only the first camera in XMMainActivity.CameraList is pushed to.
                             // With no cameras, the round only logs, and the last one closes the
                             // dialog.
                             String PushUID = UIDList.isEmpty() ? null : UIDList.get(0);

                             if (PushUID == null) {
                                 Log.i("push", "UID is null");
                                 if (i == (startNumber - 1)) {
                                     progressDialog.dismiss();
                                 }
                             } else {
                                 // Example: uid ABC at second 1700 gives PUSH_TEST_URL followed by
                                 // "cmd=event&uid=ABC&debug=1&event_time=1700".
                                 final String PushURL = PUSH_TEST_URL + "cmd=event&uid="+ PushUID + "&debug=1&event_time=" + Unixnow;

                                 // The request runs on its own thread, so the 5 s spacing between
                                 // rounds does not wait on the network. Replies may arrive after
                                 // later rounds start.
                                 new Thread(new Runnable() {
                                     @Override
                                     public void run() {
                                         long nowUnix = System.currentTimeMillis();
                                         Date dNowUnix = new Date(nowUnix);
                                         SimpleDateFormat formatNowTimetostr = new SimpleDateFormat("MM dd, yyyy hh:mm:ss.SSS");
                                         String nowtime = formatNowTimetostr.format(dNowUnix);
                                         // mcnt here counts replies received so far. If round 0's
                                         // reply arrives within 5 s, round 1 logs 1.
                                         String message = "Push: " + nowtime + "," + mcnt + "\n";
                                         try {
                                             File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/TestTool_says_OHAYOO/" );
                                             if (!rootFolder.exists()) {
                                                 rootFolder.mkdir();
                                             }

                                             FileOutputStream output = new FileOutputStream(rootFolder.getAbsolutePath() + "/Log_TestTool" + ".txt", true);
                                             output.write(message.getBytes());
                                             output.write("\n".getBytes());

                                             output.close();

                                         } catch (Exception e) {
                                             e.printStackTrace();
                                         }

                                         mHttpGetToolPush(PushURL);
                                     }
                                 }).start();

                                 Log.d("PUSH", PushURL + " " + i);


                                 cnt = i;
                                 // The dialog closes when the last round starts, before its
                                 // request has answered.
                                 if (cnt == (startNumber - 1)) {
                                     progressDialog.dismiss();
                                 }
                                 // Only rounds with a camera pause 5 s. Rounds without one run
                                 // back to back.
                                 try {
                                     Thread.sleep(5000);
                                 } catch (InterruptedException e) {
                                     e.printStackTrace();
                                 }
                             }
                         }
                         // With no rounds at all, nothing above closes the dialog.
                         if (startNumber < 1) {
                             progressDialog.dismiss();
                         }
                        }
                    }).start();

                    break;
                // Flips the OTA switch and persists it at once through setOTAFlag. No server call
                // is made here.
                case R.id.ibtn_otaupdate:
                	if(isOTAupgrade){
                		isOTAupgrade=false;
                		ota_btn.setBackgroundResource(R.drawable.switch_off);
                	}else{
                		isOTAupgrade=true;
                		ota_btn.setBackgroundResource(R.drawable.switch_on);
                	}
                	setOTAFlag(isOTAupgrade);//紀錄是否開啟OTA功能
                	break;
                case R.id.bar_left_btn:
                    // Saves the push switch only when it differs from orgSettings, and then
                    // returns it to the caller in the "settings" extra with RESULT_OK. Otherwise
                    // the result is RESULT_CANCELED.
                    if(orgSettings != swPush.isChecked()){
    					settings.edit().putBoolean("settings", swPush.isChecked()).commit();
    					Intent intent = new Intent();
    					intent.putExtra("settings", swPush.isChecked());
                        setResult(RESULT_OK, intent);
                        finish();
                    }else{
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    break;
                    
                case R.id.next_lyt:
                    // Opens the tone list for a result; the chosen sound is stored in
                    // onActivityResult.
                    intent = new Intent(ConfigSettingActivity.this, ToneListActity.class);  
                    startActivityForResult(intent,REQUST_CODE_SET_TONE);  
                    break;
                case R.id.openwifi_switch_btn:
                    if (isOpenWiFi) {
                        isOpenWiFi = false;
                        openwifi_switch_btn.setBackgroundResource(R.drawable.switch_off);
                    } else {
                        isOpenWiFi = true;
                        openwifi_switch_btn.setBackgroundResource(R.drawable.switch_on);
                    }
                    // Wi-Fi is stored as 1 or 0 in row db_id, matching checksound, which reads "0"
                    // as off.
                    if (manager != null)
                        if (isOpenWiFi)
                            manager.updateEalinkWifi(db_id, 1);
                        else
                            manager.updateEalinkWifi(db_id, 0);
                    break;
                case R.id.about_llyt:
                    // Opens the about screen; no result is expected.
                    intent = new Intent(ConfigSettingActivity.this, AboutActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Left empty: every setOnClickListener call in this class passes MyOnClickListener, so these
     * views never reach this method.
     */
    @Override
    public void onClick(View v) {
        }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same save-and-return rule as the title-bar back button: RESULT_OK with the "settings"
        // extra only when the switch changed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(orgSettings != swPush.isChecked()){
				settings.edit().putBoolean("settings", swPush.isChecked()).commit();
				Intent intent = new Intent();
				intent.putExtra("settings", swPush.isChecked());
                setResult(RESULT_OK, intent);
                finish();
			}else{
                setResult(RESULT_CANCELED);
                finish();
			}
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Sends the GET and reads the whole body on the calling thread, so it must not run on the main
     * thread. Here it is called only from the push-test worker threads.
     */
    public void mHttpGetToolPush (String url){
        Log.i("push", "from "+url);

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
        try {
            // On success the body goes to PushMessage as message what=1. Protocol or I/O errors
            // are only printed and send no message, so failed requests never advance mcnt.
            HttpResponse response = httpClient.execute(httpGet);
            String retSrc = EntityUtils.toString(response.getEntity());
            Message message = PushMessage.obtainMessage(1, retSrc);
            PushMessage.sendMessage(message);
            System.out.println("push"+retSrc);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created during activity construction on the main thread, so handleMessage runs on the main
     * looper even though the messages come from worker threads.
     */
    Handler PushMessage = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            long nowUnix = System.currentTimeMillis();
            Date dNowUnix = new Date(nowUnix);
            SimpleDateFormat formatNowTimetostr = new SimpleDateFormat(
                    "MM dd, yyyy hh:mm:ss.SSS");
            String nowtime = formatNowTimetostr.format(dNowUnix);

            String resp = msg.obj.toString();
            String response = null;
            try {
                // Pulls "statusline" from the JSON reply. A body that is not JSON, or has no such
                // key, leaves response null, and the raw reply is still logged below.
                response = new JSONObject(resp).getString("statusline");
                System.out.println("push"+response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Glog.D("TestTool", "Push: " + nowtime + "resp " + resp + "," + mcnt
                    + "\n");
            // Incremented after logging, so the first reply of a test is logged with 0.
            mcnt++;

        }
    };
}
