/*
 * getAVconnectStatus receives one of the connection type constants and a status code; speak and
 * audio status codes share the values 0 to 3.
 */
package com.tutk.IOTC;

public interface IAVConnectListener
{
	int AV_CONNECT_TYPE_VIDEO = 0;
	int AV_CONNECT_TYPE_SPEAK = 1;
	int AV_CONNECT_TYPE_AUDIO = 2;
	
	int SPEAK_READY_SUCESS = 0;
	int SPEAK_READY_ERROR = 1;
	int SPEAK_READY_TIMEOUT = 2;
	int SPEAK_READY_STOP = 3;

	int AUDIO_READY_SUCESS = 0;
	int AUDIO_READY_ERROR = 1;
	int AUDIO_READY_TIMEOUT = 2;
	int AUDIO_READY_STOP = 3;
	
	public void getAVconnectStatus(int type, int status);	
}
