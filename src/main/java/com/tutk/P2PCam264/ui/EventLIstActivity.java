/*
 * Shows a device's event log, fetched as a text file over the camera's control channel. initData
 * finds the matching camera in the shared list, registers this activity as its listener and sends
 * a prepare request for LIST.TXT. receiveIOCtrlData keeps only replies for this camera and channel
 * and passes them to the Handler, which runs on the main thread. The Handler reads the file size
 * from the prepare reply, requests the file chunk by chunk into fileDatas until restFileSize
 * reaches zero, then decodes it and shows the lines newest first. onDestroy removes the listeners.
 */
package com.tutk.P2PCam264.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import appteam.XM_AVIOCTRLDEFs;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.IRegisterConnectListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.St_SInfo;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.XMMainActivity;
import com.tutk.P2PCam264.obj.MyCamera;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class EventLIstActivity extends Activity implements IRegisterIOTCListener, IRegisterConnectListener {

    private String devUUID;
    private String devUID;
    private int mSelectedChannel;

    private MyCamera mCamera = null;
    private ImageView imTpnsreg;
    private TextView textView;
    /**
     * Collects each chunk's text up to its first zero byte; the text shown on screen comes from
     * fileDatas instead.
     */
    private StringBuffer eventList=new StringBuffer();
    private StringBuilder imageList = new StringBuilder();
    /**
     * Whole-file buffer sized by the prepare reply; each chunk is written so that it ends at its
     * readPos.
     */
    private byte[] fileDatas;
    /**
     * Bytes still to fetch: it starts at the file size, drops by each chunk's readSize, and caps
     * each request at 1008.
     */
    private int restFileSize = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(actionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);

        TextView tv = (TextView) findViewById(R.id.bar_text);
        textView = (TextView) findViewById(R.id.tv_tmp);

        tv.setText("开锁记录");
        setContentView(R.layout.activity_event_list);

        // initData may call finish and return early when no camera matches; the back button
        // listener is still attached afterwards.
        initData();
        findViewById(R.id.bar_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        devUUID = getIntent().getStringExtra("dev_uuid");
        devUID = getIntent().getStringExtra("dev_uid");
        mSelectedChannel = getIntent().getIntExtra("camera_channel", 0);

        // Both UUID and UID must match, ignoring case, and the first such camera wins; a missing
        // extra leaves the string null and the comparison throws.
        for (MyCamera camera : XMMainActivity.CameraList) {
            if (devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID())) {
                mCamera = camera;
                mCamera.registerIOTCListener(this);
                mCamera.setIRegisterConnectListener(this);
                break;
            }
        }
        // Without a matching camera there is nothing to ask, so the screen closes before any
        // request is sent.
        if (mCamera == null) {
            finish();
            return;
        }
        // ask the device to prepare the event list file
        mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 2130706440
                , XM_AVIOCTRLDEFs.SmsgAVIoctrlPrepareFileReq.parseConent("LIST.TXT".getBytes()));

    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Listeners are removed only if initData found a camera, so a screen closed early needs no
        // cleanup.
        if (mCamera != null) {
            mCamera.unRegisterConnectListener();
            mCamera.unregisterIOTCListener(this);
        }
    }

    @Override
    public void receiveSID(int status) {

    }

    @Override
    public void receiveAvIndex(int status) {

    }

    @Override
    public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {

    }

    @Override
    public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int size, byte[] frmInfoBuf, boolean isKey, int codecId) {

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
        // Replies from another camera, or on a channel other than camera_channel, are ignored.
        if (mCamera != camera || mSelectedChannel != avChannel) {
            return;
        }
        // The reply bytes and channel travel in a Bundle so the Handler can parse them on the main
        // thread, where views may be touched.
        Bundle bundle = new Bundle();
        bundle.putInt("avChannel", avChannel);
        bundle.putByteArray("data", data);

        Message msg = handler.obtainMessage();
        msg.what = avIOCtrlMsgType;
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Created while the activity is constructed, so it is bound to the main looper; msg.what
     * carries the control message type.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("data");

            St_SInfo st_session = new St_SInfo();
            IOTCAPIs.IOTC_Session_Check(mCamera.getMSID(), st_session);
            switch (msg.what) {
                case 2130706441:
                    // The first four bytes, read little-endian, select which reply this is.
                    int cmd = Packet.byteArrayToInt_Little(data, 0);
                    switch (cmd) {
                        case 1605:
                            XM_AVIOCTRLDEFs.SmsgAVIoctrlPrepareFileResp smsgAVIoctrlPrepareFileResp = new XM_AVIOCTRLDEFs.SmsgAVIoctrlPrepareFileResp(data);
                            // A non-zero result or a negative size stops the transfer, and nothing
                            // more is requested. Example: size 2500 allocates 2500 bytes and asks
                            // for offset 0, length 1008.
                            if (smsgAVIoctrlPrepareFileResp.getResult() == 0 && smsgAVIoctrlPrepareFileResp.getFile_size() >= 0) {
                                restFileSize = smsgAVIoctrlPrepareFileResp.getFile_size();
                                fileDatas = new byte[restFileSize];
                                // request the file in chunks of at most 1008 bytes
                                mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 2130706440
                                        , XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFileReq.parseConent(0, restFileSize > 1008 ? 1008 : restFileSize));
                            }
                            break;
                        case 1607:
                            try {
                                XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFileResp smsgAVIoctrlGetFileResp = new XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFileResp(data);
                                byte[] file_data = smsgAVIoctrlGetFileResp.getFile_data();
                                int readSize = smsgAVIoctrlGetFileResp.getRead_size();
                                int readPos = smsgAVIoctrlGetFileResp.getRead_pos();
                                // The chunk is dropped, and no further request is sent, unless the
                                // buffer exists, readSize fits both the received data and the
                                // bytes still expected, and readPos, the end of this chunk, lies
                                // between readSize and the buffer length.
                                if (fileDatas == null || file_data == null || readSize < 0 || readSize > file_data.length
                                        || readSize > restFileSize || readPos < readSize || readPos > fileDatas.length) {
                                    break;
                                }
                                int nameLength = 0;
                                Log.i("eventImgList","length"+file_data.length);
                                // nameLength stays 0 when the chunk has no zero byte, so nothing
                                // is appended then.
                                for (int i = 0; i < file_data.length; i++) {
                                    if (file_data[i] == 0) {
                                        nameLength = i;
                                        break;
                                    }
                                }
                                byte[] nameByte=new byte[nameLength];
                                System.arraycopy(file_data,0,nameByte,0,nameLength);
                                eventList.append(new String(nameByte));
                                // Example with a 2500-byte file: the first reply has readPos 1008
                                // and readSize 1008, so bytes land at 0 to 1007 and 1492 remain;
                                // the next request starts at 1008, and the last asks for 484 bytes
                                // at 2016.
                                restFileSize -= smsgAVIoctrlGetFileResp.getRead_size();
                                byte[] chunk = new byte[smsgAVIoctrlGetFileResp.getRead_size()];
                                System.arraycopy(file_data, 0, chunk, 0, chunk.length);
                                System.arraycopy(chunk, 0, fileDatas, smsgAVIoctrlGetFileResp.getRead_pos() - chunk.length, chunk.length);
                                // Each new request starts at the previous reply's readPos, so the
                                // device's reply sets the next offset.
                                if (restFileSize > 0) {
                                    mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, 2130706440
                                            , XM_AVIOCTRLDEFs.SmsgAVIoctrlGetFileReq.parseConent(smsgAVIoctrlGetFileResp.getRead_pos(), restFileSize > 1008 ? 1008 : restFileSize));
                                } else {
                                    // The whole buffer is decoded as UTF-16 only once every byte
                                    // has arrived.
                                    String event = new String(fileDatas, "unicode");
                                    // A line break goes before each occurrence of the marker so
                                    // every record starts its own line; the text may then begin
                                    // with an empty line.
                                    event = event.replace("事件", "\n事件");
                                    // show the newest events first
                                    StringBuilder stringBuilder = new StringBuilder();
                                    String[] lines = event.split("\n");
                                    // Example: lines A, B, C are shown as C, B, A, each followed
                                    // by a line break.
                                    for (int i = lines.length - 1; i >= 0; i--) {
                                        stringBuilder.append(lines[i]);
                                        stringBuilder.append("\n");
                                    }
                                    ((TextView) findViewById(R.id.tv_tmp)).setText(stringBuilder.toString());
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                    // Logged for every reply of this message type, whatever its command.
                    Log.i("eventImgList", "start");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads a local file line by line as UTF-16, adding a line break after each line; on any error
     * it returns what was read so far, which may be empty.
     */
    private String readTxtFile(String filePath) {
        StringBuffer sb = new StringBuffer("");
        String str = null;
        try {
            FileInputStream fin = new FileInputStream(filePath);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fin, "unicode"));
            while ((str = reader.readLine()) != null) {
                sb.append(str).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Builds the intent whose extras initData reads, so these keys must stay in step with that
     * method.
     */
    public static Intent getStartIntent(Context context, String devUID, String devUUID, int camera_channel) {
        return new Intent(context, EventLIstActivity.class)
                .putExtra("dev_uid", devUID)
                .putExtra("dev_uuid", devUUID)
                .putExtra("camera_channel", camera_channel);
    }
}
