/*
 * Shows the fingerprint entries stored on a camera and lets the user add or delete them through
 * the camera's IO-control messages. initData finds the camera in XMMainActivity.CameraList,
 * registers this activity as its listener and asks for the list size. receiveIOCtrlData forwards
 * each reply on the selected channel to handler, which reads the sub-command and drives the paged
 * list fetch, the add result and the delete result. Every request goes out as type 2130706440 on
 * the default AV channel, and handler acts only on type 2130706441. The paging counters, fingerId
 * and delPosition are shared between handler and the click listeners.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import appteam.XM_AVIOCTRLDEFs;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterConnectListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.adapter.FingerprintAdapter;
import com.tutk.P2PCam264.obj.MyCamera;
import com.tutk.P2PCam264.utils.PopupUtil;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class FingerListActivity extends Activity implements IRegisterIOTCListener, IRegisterConnectListener {

    private ListView fingerList;
    /**
     * total is the entry count reported by the device, times is the number of 30-entry pages
     * derived from it, and current is the index of the next page to request, starting at 0.
     */
    private int total;
    private int times;
    private int current;
    /**
     * Set to fingerId + 1 when the add dialog is confirmed, and read only by
     * addFingerResultRunnalble when it builds the result query.
     */
    private int addedFingerId;
    private TextView textView;
    private ImageButton ibtn_Back;
    private ImageView imTpnsreg;
    private MyCamera mCamera = null;
    private String devUUID;
    private String devUID;
    private int mSelectedChannel;
    /**
     * Adapter row of the most recently long-pressed entry; the delete-success branch removes this
     * row.
     */
    private int delPosition = 0;
    private FingerprintAdapter adapter;
    /**
     * Sends a query for the add result of addedFingerId. queryAddResult posts it, and the success
     * and already-added branches of the 1603 reply drop any run of it still queued.
     */
    private Runnable addFingerResultRunnalble = new Runnable() {
        @Override
        public void run() {
            mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 2130706440, XM_AVIOCTRLDEFs.SmsgAVIoctrlFingerAddResultReq.parseContent(addedFingerId));
        }
    };

    private StringBuffer sb = new StringBuffer();

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * replies forwarded by receiveIOCtrlData are handled there one at a time, in the order they
     * were sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            byte[] data = msg.getData().getByteArray("data");
            St_SInfo stSInfo = new St_SInfo();
            IOTCAPIs.IOTC_Session_Check(mCamera.getMSID(), stSInfo);

            switch(msg.what) {
                case 2130706441:
                    // the sub-command is carried in the first four bytes of the payload
                    int cmd = Packet.byteArrayToInt_Little(data, 0);
                    switch (cmd) {
                        case 1582:
                            XM_AVIOCTRLDEFs.SmsgAVIoctrlFingerPrintAddResp addResp =
                                    new XM_AVIOCTRLDEFs.SmsgAVIoctrlFingerPrintAddResp(data);
                            // Result 0 shows a success toast and any other value a failure toast;
                            // the list itself is not updated by this reply.
                            if (addResp.getResult() == 0) {
                                Toast.makeText(FingerListActivity.this, "成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FingerListActivity.this, "失败", Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 1585:
                            XM_AVIOCTRLDEFs.SmsgAVIoctrlFingerPrintDelResp delResp =
                                    new XM_AVIOCTRLDEFs.SmsgAVIoctrlFingerPrintDelResp(data);
                            if (delResp.getResult() == 0) {
                                Toast.makeText(FingerListActivity.this, "指纹删除成功", Toast.LENGTH_SHORT).show();
                                // A row is removed only on success, and it is the row at
                                // delPosition, so the reply always applies to the latest long
                                // press.
                                adapter.delFinerprint(delPosition);
                            } else {
                                Toast.makeText(FingerListActivity.this, "指纹删除失败", Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 1587:
                            XM_AVIOCTRLDEFs.SmsgAVIoctrlPrepareFpListResp prepareFpListResp = new XM_AVIOCTRLDEFs.SmsgAVIoctrlPrepareFpListResp(data);
                            total = prepareFpListResp.getTotal();
                            Log.i("fingerList", total + ":IOTYPE_XM_PREPAREFPLIST_RSP");
                            // the list is fetched in pages of 30 entries
                            if (total % 30 != 0) {
                                times = total / 30 + 1;
                            } else {
                                times = total / 30;
                            }

                            // Because current starts at 0, the first page request is sent here
                            // even when total is 0, since times 0 >= current 0.
                            if (times >= current) {
                                mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 2130706440, XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFpListReq.parseConent(current));
                            }
                            break;

                        case 1589:
                            Log.i("fingerList", Arrays.toString(data));

                            final XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFpListResp getFpListResp = new XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFpListResp(data);
                            try {
                                // getResult is used as the number of entries in this page; the
                                // names are decoded as UTF-8 here only for logging.
                                for (int i = 0; i < getFpListResp.getResult(); i++) {
                                    Log.e("liveViewActivity", getFpListResp.getInfo()[i].getId() + "----" + new String(getFpListResp.getInfo()[i].getName(), "UTF8"));
                                }

                                Log.i("fingerList", getFpListResp.getResult() + ":IOTYPE_XM_GETFPLIST_RSP");

                                // The adapter and ListView are touched on the UI thread. The first
                                // page creates the adapter and binds it, and later pages are
                                // appended with addPage, so rows follow the order in which pages
                                // arrive.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        FingerprintAdapter page = new FingerprintAdapter(FingerListActivity.this, getFpListResp);
                                        if (adapter == null) {
                                            adapter = page;
                                            fingerList.setAdapter(adapter);
                                        } else {
                                            adapter.addPage(page);
                                        }
                                    }
                                });

                            } catch (UnsupportedEncodingException e) {

                                e.printStackTrace();
                            }
                            // current counts received pages and fingerId adds up their entry
                            // counts. With total 65, pages 0, 1 and 2 are requested; after the
                            // third reply current is 3, which is not below times 3, so paging
                            // stops, and fingerId is 65 if the pages hold 30, 30 and 5 entries.
                            current ++;
                            fingerId += getFpListResp.getResult();
                            if (current < times) {
                                mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 2130706440, XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFpListReq.parseConent(current));
                            }
                            break;

                        case 1603:
                            XM_AVIOCTRLDEFs.SmsgAViotrlFingerAddResultResp addResultResp =
                                    new XM_AVIOCTRLDEFs.SmsgAViotrlFingerAddResultResp(data);
                            // Result 0 means the add finished and 1 means it is still in progress,
                            // which is only logged, with no new query scheduled here. Any other
                            // value except -2 shows a failure toast and leaves any queued runnable
                            // in place.
                            if (addResultResp.getResult() == 0) {
                                handler.removeCallbacks(addFingerResultRunnalble);
                                Toast.makeText(FingerListActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
                            } else if (addResultResp.getResult() == 1) {
                                Log.e("指纹添加", "添加中");
                            } else if (addResultResp.getResult() == -2){ //已经被添加;
                                handler.removeCallbacks(addFingerResultRunnalble);
                                Toast.makeText(FingerListActivity.this, "已经添加", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(FingerListActivity.this, "添加失败", Toast.LENGTH_SHORT).show();
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Sum of entry counts over all received pages; the next added finger's id is derived from it.
     */
    private int fingerId = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title bar is installed before setContentView, and bar_text and imTpnsreg are
        // looked up in it.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);
        TextView tv = (TextView) findViewById(R.id.bar_text);
        textView = (TextView) findViewById(R.id.tv_tmp);
        tv.setText("指纹列表");
        imTpnsreg = (ImageView) findViewById(R.id.imTpnsreg);

        ViewGroup.LayoutParams rightParam = imTpnsreg.getLayoutParams();
        // Sizes the add icon to 25dp in pixels for the current screen density.
        rightParam.width = dip2px(this, 25f);
        rightParam.height = dip2px(this, 25f);
        imTpnsreg.setLayoutParams(rightParam);
        imTpnsreg.setImageResource(R.drawable.red_add);
        imTpnsreg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View o) {
                final View popView = PopupUtil.showInCenter(FingerListActivity.this,
                        R.layout.pop_adduser, findViewById(R.id.parentView));
                final EditText userName = (EditText) popView.findViewById(R.id.userName);
                popView.findViewById(R.id.btnSure).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty name is rejected with a toast and the dialog stays open.
                        if (TextUtils.isEmpty(userName.getText().toString())) {
                            Toast.makeText(FingerListActivity.this, "请输入指纹名字", Toast.LENGTH_SHORT).show();
                        } else {
                            // With 35 entries loaded, addedFingerId becomes 36. The add request
                            // itself carries the fixed value 1 and the typed name; addedFingerId
                            // is only used later by the result query.
                            addedFingerId = fingerId + 1;
                            try {
                                mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 2130706440,
                                        XM_AVIOCTRLDEFs.SmsgAVIoctrlFingerPrintAddReq.parseConent(
                                                1, userName.getText().toString()));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            PopupUtil.dismissPop();
                        }
                    }
                });
            }
        });
        ibtn_Back = (ImageButton) findViewById(R.id.bar_left_btn);
        ibtn_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View o) {
                finish();
            }
        });

        setContentView(R.layout.activity_finger_list);
        fingerList = (ListView) findViewById(R.id.lv_finger_list);
        fingerList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // The entry is fetched when the press happens and captured by the OK listener, so
                // the delete request carries that entry's id.
                final XM_AVIOCTRLDEFs.fingerprintInfo info = adapter.getItem(position);

                View popView = PopupUtil.showInCenter(FingerListActivity.this,
                        R.layout.pop_deletefile, findViewById(R.id.parentView));
                TextView popTitle = (TextView) popView.findViewById(R.id.popTitle);
                try {
                    // The name is decoded as UTF-16 for the prompt; if decoding fails, the title
                    // keeps its layout text.
                    popTitle.setText("是否删除用户" + new String(info.getName(), "utf-16") + "指纹？");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                popView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupUtil.dismissPop();
                    }
                });
                // Set as soon as the dialog opens, even if the user then cancels; only a success
                // reply to a delete acts on it.
                delPosition = position;
                popView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupUtil.dismissPop();
                        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 2130706440,
                                XM_AVIOCTRLDEFs.SmsgAVIoctrlFingerPrintDelReq.parseConent(info.getId()));
                    }
                });
                return true;
            }
        });
        initData();
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    private int dip2px(Context context, float dpValue)
    {
        // Rounds to the nearest pixel: 25dp at density 1.5 is 37.5 + 0.5 = 38.0, giving 38 px; at
        // density 2.0 it gives 50 px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Has the public void (View) shape that Android needs for a layout onClick handler; it posts
     * the runnable to run once on handler's thread.
     */
    public void queryAddResult(View view) {
        handler.post(addFingerResultRunnalble);
    }

    private void initData() {
        // The keys match getStartIntent. devUUID must be present, because the loop below calls
        // equalsIgnoreCase on it.
        devUUID = getIntent().getStringExtra("dev_uuid");
        devUID = getIntent().getStringExtra("dev_uid");
        mSelectedChannel = getIntent().getIntExtra("camera_channel", 0);
        // Takes the first camera whose UUID and UID both match, ignoring case, and subscribes to
        // both its IO-control and connect callbacks.
        for (MyCamera camera : XMMainActivity.CameraList) {
            if ((devUUID.equalsIgnoreCase(camera.getUUID()))
                    && (devUID.equalsIgnoreCase(camera.getUID()))) {
                mCamera = camera;
                mCamera.registerIOTCListener(this);
                mCamera.setIRegisterConnectListener(this);
                break;
            }
        }
        // With no matching camera the activity closes before any request is sent.
        if (mCamera == null) {
            finish();
            return;
        }
        // Starts the chain: the reply to this request (1587) sets total and triggers the first
        // page request.
        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 2130706440,
                XM_AVIOCTRLDEFs.SmsgAVIoctrlPrepareFpListReq.parseConent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mCamera stays null when initData found no match, and then there is nothing to
        // unregister.
        if (mCamera != null) {
            mCamera.unRegisterConnectListener();
            mCamera.unregisterIOTCListener(this);
        }
    }

    /**
     * Builds the intent whose extras initData reads back by the same keys.
     */
    public static Intent getStartIntent(Context context, String devUID, String devUUID, int camera_channel) {
        return new Intent(context, FingerListActivity.class)
                .putExtra("dev_uid", devUID)
                .putExtra("dev_uuid", devUUID)
                .putExtra("camera_channel", camera_channel);
    }

    /**
     * The frame, session and index callbacks are left empty; this screen uses only IO-control
     * replies.
     */
    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int frmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {

    }

    @Override
    public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {

    }

    @Override
    public void receiveSessionInfo(Camera camera, int resultCode) {

    }

    @Override
    public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {

    }

    @Override
    public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
        // Ignores replies from other cameras or from any channel other than the one passed in
        // camera_channel.
        if (mCamera == camera && mSelectedChannel == avChannel) {
            Bundle bundle = new Bundle();
            bundle.putInt("avChannel", avChannel);
            bundle.putByteArray("data", data);
            Message msg = handler.obtainMessage();
            // The message type becomes msg.what for handler's switch, and the raw payload goes in
            // the bundle under "data"; handler never reads "avChannel".
            msg.what = avIOCtrlMsgType;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void receiveSID(int sessionID) {

    }

    @Override
    public void receiveAvIndex(int avIndex) {

    }
}
