package com.tutk.IOTC;

/*
 * Define Download Callback Interface
 * */
public interface LargeDownloadListener
{	
	/*
	 * Download data callback
	 * buffer: binary data
	 * length:binary data length
	 * started: Is true start downloads,otherwise,false
	 * ended: Is true end downloads,otherwise,false
	 * totalSize: the file's total size in bytes
	 * */
	public void getDownload(byte[] buffer, int length,boolean started,boolean ended,int totalSize);
	
	/*
	 * Download finished
	 * */
	public void getFinish(String absFileName);
	
	/**
	 * Implementers must provide both error overloads, the one without an error code and the one
	 * with it.
	 */
	public void DownloadError();
	
	public void DownloadError(int errorcode);
}
