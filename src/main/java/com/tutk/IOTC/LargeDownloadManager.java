/*
 * Downloads files from a camera over an AV channel, using two worker threads. ThreadDownload opens
 * an AV client on a given channel and hands each received frame straight to the registered
 * listeners until the frame info marks the file end. ThreadMultiDownload drains RequestQuene: for
 * each entry it sends a download request, waits on mLockReady until receiveIOCtrlData records the
 * response and sets the data channel, then writes the frames to the entry's store path. Idle
 * workers park on mLock or mLockMulti, and startDownload or startMultiDownload wakes them.
 * stopDownload stops both workers and unregisters from the camera.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

import com.tutk.Logger.Glog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

public class LargeDownloadManager implements IRegisterIOTCListener{
	private static String TAG = "LargeDownloadManager";
	private ThreadDownload mThreadDownload;
	private ThreadMultiDownload mThreadMultiDownload;
	private CopyOnWriteArrayList<LargeDownloadListener> listeners = new CopyOnWriteArrayList<LargeDownloadListener>();
	public RequestQuene mRequestQuene = new RequestQuene();
	
	/**
	 * ThreadDownload parks on this lock after each file until startDownload notifies it.
	 */
	private Object mLock = new Object();
	/**
	 * Pairs with mResponded to hand the download response from the IOTC callback to the multi
	 * worker.
	 */
	private Object mLockReady = new Object();
	/**
	 * The multi worker parks on this lock while the request queue is empty.
	 */
	private Object mLockMulti = new Object();
	/**
	 * Set once the multi worker has a valid avIndex and channel, so later requests skip
	 * avClientStart2.
	 */
	private boolean mChannelStarted = false;
	/**
	 * Written by the IOTC callback thread and read by the multi worker, hence volatile.
	 */
	private volatile boolean mResponded = false;
	private ArrayList<String> mDownloadList = new ArrayList<String>();
	private Camera mCamera;
	/**
	 * Channel sent in every download request, as distinct from the data channel that each response
	 * returns.
	 */
	private int mCameraChannel = -1;
	
	/**
	 * Registers at once, so download responses reach receiveIOCtrlData even before a worker
	 * starts.
	 */
	public LargeDownloadManager(Camera camera, int channel){
		mCamera = camera;
		mCameraChannel = channel;
		mCamera.registerIOTCListener(this);		
	}
	
	/**
	 * Only the first call creates the thread, so later calls ignore channel and devPwd. They only
	 * wake a thread that is waiting after a finished file, and it then reads again on its existing
	 * avIndex.
	 */
	public void startDownload(int channel, LargeDownloadListener listener, String devPwd){
		if (listeners.contains(listener)==false)
			listeners.add(listener);		
		if (mThreadDownload == null) 
		{
			mThreadDownload = new ThreadDownload(channel,devPwd);
			mThreadDownload.start();
		} 
		else 
		{
			synchronized (mLock) 
			{
				mLock.notifyAll();
			}
		}
	}
	
	/**
	 * Requests must be enqueued before this call, because a woken worker checks the queue only
	 * once it is awake.
	 */
	public void startMultiDownload(LargeDownloadListener listener, String devPwd){
		if (listeners.contains(listener)==false)
			listeners.add(listener);		
		if (mThreadMultiDownload == null) 
		{
			mThreadMultiDownload = new ThreadMultiDownload(devPwd);
			mThreadMultiDownload.start();
		} 
		else 
		{
			synchronized (mLockMulti) 
			{
				mLockMulti.notifyAll();
			}
		}
	}
	
	/**
	 * stopThread clears the run flag and stops the AV client so a blocked receive returns, and
	 * interrupt breaks any wait on the locks. The fields are nulled so that a later start builds
	 * fresh threads.
	 */
	public void stopDownload() {
		if (mThreadDownload != null) {
			mThreadDownload.stopThread();
			mThreadDownload.interrupt();
		    mThreadDownload = null;
		}
		
		if (mThreadMultiDownload != null) {
			mThreadMultiDownload.stopThread();
			mThreadMultiDownload.interrupt();
			mThreadMultiDownload = null;
		}
		
		mCamera.unregisterIOTCListener(this);
	}
	
	public void unregisterLargeDownload(LargeDownloadListener listener){
		if (listeners.contains(listener))
			listeners.remove(listener);
	}
	
	public void addItem(String path){
		mDownloadList.add(path);
	}
	
	private class ThreadDownload extends Thread {
		private int ch = -1;
		private int avIndex = -1;

		/**
		 * One-element output arrays filled by avClientStart2.
		 */
		private int[] bResend = new int[1];
		private int[] nServType = new int[1];

		private volatile boolean mIsRunning = false;
		private boolean end = false;
		private String pwd;
		/**
		 * Passed to DownloadError as a readiness signal, not as a failure code.
		 */
		public final static int DOWNLOADREADY = 0;
		/**
		 * Compared with byte 2 of the frame info to detect the last frame.
		 */
		public final static byte FILE_END = 1;
		private int totalfilesize = 0;

		public ThreadDownload(int channel) {
			ch = channel;
		}

		public ThreadDownload(int channel, String mDevPwd) {
			ch = channel;
			pwd = mDevPwd;
		}

		public void stopThread() {
			mIsRunning = false;

			if (avIndex >= 0) {
				AVAPIs.avClientStop(avIndex);
			}
		}

		public void run() {
			mIsRunning = true;
			end = false;
			if (ch >= 0) 
			{
				avIndex = AVAPIs.avClientStart2(mCamera.getMSID(), "admin",
						pwd, 30, nServType, ch, bResend);
				
				// Every listener gets this signal right after the client start, whether or not
				// avIndex is valid.
				for(LargeDownloadListener mListener : listeners){
				   	mListener.DownloadError(DOWNLOADREADY);
				}
				
				while (mIsRunning && !end) {					
					if (avIndex >= 0) {
						// Frames of up to 256 KB. The buffer is reused for every frame of this
						// file.
						byte[] buf = new byte[1024 * 256];
						int[] outBufSize = new int[1];
						int[] outFrmSize = new int[1];
						int[] outFrmInfoBufSize = new int[1];
						byte[] pFrmInfoBuf = new byte[16];
						int[] pFrmNo = new int[1];

						boolean mIsEnd = false;
						
						while (mIsEnd != true && mIsRunning) {
							int nReadSize = AVAPIs.avRecvFrameData2(avIndex,
									buf, buf.length, outBufSize, outFrmSize,
									pFrmInfoBuf, pFrmInfoBuf.length,
									outFrmInfoBufSize, pFrmNo);
							Glog.I (TAG,"nReadSize = "+nReadSize);
							if (nReadSize > 0) 
							{
								// The end frame is still delivered below, with end set to true.
								if (pFrmInfoBuf[2] == FILE_END) { // download end
									end = true;
									mIsEnd = true;
								}			

								// file length is reported in KB
								int fileSizeKB = Packet.byteArrayToInt_Little(pFrmInfoBuf, 8);
								// For example, a reported 300 gives 307200 bytes.
								totalfilesize = fileSizeKB * 1024;
								if(listeners.size() > 0){
									for(LargeDownloadListener mListener : listeners){
									   	// Listeners receive the shared buffer, so they must copy
									   	// the data before returning, because the next receive
									   	// overwrites it.
									   	mListener.getDownload(buf, nReadSize, false, end, totalfilesize);
									}
								}
							} 
							else 
							{	
								// No data yet: retry after 32 ms, and skip the 200 ms pause below.
								if (nReadSize == AVAPIs.AV_ER_DATA_NOREADY){
									try {
										Thread.sleep(32);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}	
									continue;
								} 
								else {
									// Zero and every other error code end this file with an error,
									// and the outer loop then waits on mLock.
									if (listeners.size() > 0){
										for(LargeDownloadListener mListener : listeners){
										   	mListener.DownloadError();
										}
									}
									mIsEnd = true;
								}	
							}	
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					else
					{
						// A failed client start is reported with its negative avIndex as the code.
						for(LargeDownloadListener mListener : listeners){
						   	mListener.DownloadError(avIndex);
						}
					}
					
					// Skipped when stopping, so a stopped thread exits instead of waiting.
					synchronized (mLock) {
						try {
							if (mIsRunning) mLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}															
				}
			}
		}
	}
	
	private class ThreadMultiDownload extends Thread {
		private int ch = -1;
		private int avIndex = -1;

		private int[] bResend = new int[1];
		private int[] nServType = new int[1];

		private volatile boolean mIsRunning = false;
		private RequestQuene.DownloadInfo mDownloadInfo;
		
		/**
		 * Stays true until an end frame arrives. While it is true, stopThread deletes the file at
		 * store_path.
		 */
		private boolean mIsCorrupt = true;
		private String store_path;
		private String pwd;
		
		public ThreadMultiDownload(String mDevPwd) {
			pwd = mDevPwd;
		}
		
		public void stopThread() {
			mIsRunning = false;
			
			if (avIndex >= 0) {
				AVAPIs.avClientStop(avIndex);
			}
			
			// delete a partially written file
			if (mIsCorrupt)
			{
				if (store_path != null)
				{
					File file = new File(store_path);
					if (file.exists()){
						file.delete();
					}
				}
			}
		}
				
		/**
		 * Called from receiveIOCtrlData with the response's channel, or -1 when the device refused
		 * the file.
		 */
		public void setChannel(int channel){
			ch = channel;
		}

		public void run() {
			mIsRunning = true;			
			
			while (mIsRunning) {
				if (!mRequestQuene.isEmpty()){
					mDownloadInfo = mRequestQuene.Dequeue();
					// Cleared before sending, so an earlier response cannot release this request's
					// wait.
					mResponded = false;
					
					// The request carries mCameraChannel and the path to fetch.
					mCamera.sendIOCtrl(0, 2130706436,
										AVIOCTRLDEFs.SMsgAVIoctrlDownloadReq.parseContent(mCameraChannel, mDownloadInfo.req_path, (byte)0));
					
					// wait for the download response carrying the data channel, or no channel (-1)
					// when the device refuses the file
					synchronized (mLockReady) {
						try {
							while (!mResponded) mLockReady.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					// The AV client is started only for the first download, with the device password
					// from startMultiDownload. Later requests reuse the same avIndex.
					if (mIsRunning && !mChannelStarted && ch >= 0){
						avIndex = AVAPIs.avClientStart2(mCamera.getMSID(), "admin",
								pwd, 30, nServType, ch, bResend);
					}
					
					// A refused file (ch of -1) or a failed client start skips straight to the
					// next request.
					if (mIsRunning && avIndex >= 0 && ch >= 0) 
					{
						mChannelStarted = true;
						// Tells the device that the client is ready to receive on the data
						// channel.
						mCamera.sendIOCtrl(0, 2130706434, 
								AVIOCTRLDEFs.SMsgAVIoctrlSetClientRecvReadyReq.parseContent(ch));
						
						byte[] buf = new byte[1024*256];
						int[] outBufSize = new int[1];
						int[] outFrmSize = new int[1];
						int[] outFrmInfoBufSize = new int[1];
						byte[] pFrmInfoBuf = new byte[16];
						int[] pFrmNo = new int[1];
						
						boolean mIsStart = false;
						boolean mIsEnd = false;
						boolean mIsFailed = false;
						// Reset for each file, so stopThread deletes only the file in progress.
						mIsCorrupt = true;
						
						store_path = mDownloadInfo.store_path;
						
						File file = new File(store_path);							
						FileOutputStream fos = null;
						try {
							// If opening fails, fos stays null. Every write then throws, sets
							// mIsFailed, and the file is reported as an error at its end frame.
							fos = new FileOutputStream(file.getPath());
						} catch (FileNotFoundException e2) {
							e2.printStackTrace();
						}
						
						while(!mIsEnd && mIsRunning)
						{
							int nReadSize = AVAPIs.avRecvFrameData2(avIndex, buf, buf.length, outBufSize, outFrmSize, pFrmInfoBuf, pFrmInfoBuf.length, outFrmInfoBufSize, pFrmNo);
							
							Glog.I (TAG,"nReadSize = "+nReadSize);
							
							if (nReadSize > 0)
							{
								// Bytes 12 and 13 of the frame info flag the first and last frames
								// of a file.
								int START = pFrmInfoBuf[12];
								int END= pFrmInfoBuf[13];
								
								Glog.I (TAG,"END = "+END+"START = "+START+" "+pFrmNo[0]);

								// Frames that arrive before a start frame are dropped. The
								// continue also skips the 200 ms pause.
								if (mIsStart == false && START != 0x01)
								{
									continue;
								}
								if (START == 0x01)
								{
									mIsStart = true;
								}
									
								try
								{
									if (START == 0x01)
									{
										// first frame begins with a 72-byte path header
										String path = new String(buf, 0, 72);
										Glog.I (TAG,"path = "+path);
										
										// For example, a 1000-byte first frame writes 928 bytes,
										// starting at offset 72.
										fos.write(buf, 72, nReadSize - 72);
									}
									else
									{
										fos.write(buf, 0, nReadSize);
									}
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
									mIsFailed = true;
								}
								
								if (END == 0x01)
								{
									mIsEnd = true;
									// Cleared even when writes failed, so stopThread leaves such a
									// file in place.
									mIsCorrupt = false;
									
									if(listeners.size() > 0){
										for(LargeDownloadListener mListener : listeners){
											// a file that could not be written is reported as an error
											if (mIsFailed) mListener.DownloadError();
											else mListener.getFinish(mDownloadInfo.req_path);
										}
									}
								}
							}
							
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
																
						
						// Closed once the file ends or the worker stops, which flushes the written
						// data.
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}		
				}
				else{
					// Woken by startMultiDownload. The loop then checks the queue again.
					synchronized (mLockMulti) {
						try {
							mLockMulti.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				
			}
		}
	}
	
	/**
	 * FIFO of download requests. Every method is synchronized because callers enqueue on their own
	 * thread while the worker dequeues.
	 */
	public class RequestQuene {

		LinkedList<DownloadInfo> ReqList = new LinkedList<DownloadInfo>();

		public RequestQuene() {

		}

		public synchronized boolean isEmpty() {

			return ReqList.isEmpty();
		}

		public synchronized void Enqueue(String reqPath, String storePath) {

			ReqList.addLast(new DownloadInfo(reqPath, storePath));		
		}

		/**
		 * Returns null when empty. The worker calls isEmpty first.
		 */
		public synchronized DownloadInfo Dequeue() {

			if(ReqList.isEmpty() != true) {
				return ReqList.removeFirst();				
			}
			else {
				return null;
			}
		}

		public synchronized void removeAll() {

			if (!ReqList.isEmpty())
			{
				ReqList.clear();
			}
		}

		public class DownloadInfo {
			public String req_path;
			public String store_path;

			public DownloadInfo(String reqPath, String storePath) {
				req_path = reqPath;
				store_path = storePath;
			}
		}
	}
	
	/**
	 * Frame and session callbacks are empty: only IOCtrl responses matter here.
	 */
	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
		
	}

	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate,
			int frameRate, int onlineNm, int frameCount,
			int incompleteFrameCount) {
		
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode) {
	
	}

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		
	}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel,
			int avIOCtrlMsgType, byte[] data) {
		// Ignores events from other cameras that share the listener mechanism.
		if (mCamera == camera){
			switch(avIOCtrlMsgType){
				case 2130706437:
					// The data channel is a little-endian int at offset 4 of the response.
					int ch = Packet.byteArrayToInt_Little(data, 4);
					Glog.I (TAG,"DOWNLOAD_FILE_RESP "+ch +" perpose "+data[8]);
					// Only a zero status in byte 8 gives the waiting worker a channel. Any other status
					// releases it with none, so it skips the file.
					if (data[8] == 0){
						if (mThreadMultiDownload != null){
							mThreadMultiDownload.setChannel(ch);
						}
					}
					else if (mThreadMultiDownload != null){
						mThreadMultiDownload.setChannel(-1);
					}
					// The flag is set inside the lock, so a worker that checks mResponded before
					// waiting cannot miss the notify.
					synchronized (mLockReady) {
						mResponded = true;
						mLockReady.notifyAll();
					}
					break;
			}
		}
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel,
			byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf,
			boolean isIframe, int codecId) {
		
	}
}
