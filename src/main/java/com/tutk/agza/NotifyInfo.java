/*
 * Mutable holder for one push notification. BaseAgzaReceiver fills it from intent extras and
 * passes it to onReceiveNotify. The setters do no checks. When it is delivered, uid, alert and
 * eventType are non-null, while sound, file and mime may be null. eventTime is 0 when the extra
 * was missing.
 */
package com.tutk.agza;

public class NotifyInfo {

	private String uid;
	private String alert;
	private String eventType;
	private long   eventTime;
	private String file;
	private String mime;
	private String sound;
	


	public String getUID() 
	{
		return uid;
	}
	public String getAlert() 
	{
		return alert;
	}
	public String getEventType() 
	{
		return eventType;
	}	
	public long getEventTime() 
	{
		return eventTime;
	}	
	public String getSound() 
	{
		return sound;
	}	
	
	public String getFile() 
	{
		return file;
	}	

	public String getMIME() 
	{
		return mime;
	}	

	public void setUID(String uid) 
	{
		this.uid = uid;
	}
	public void setAlert(String alert) 
	{
		this.alert = alert;
	}
	public void setEventType(String eventType) 
	{
		this.eventType = eventType;
	}	
	public void setEventTime(long eventTime) 
	{
		this.eventTime = eventTime;
	}	
	
	
	public void setSound(String sound) 
	{
		this.sound = sound;
	}	
	public void setFile(String file)
	{
		this.file = file;
	}	
	public void setMIME(String mime) 
	{
		this.mime = mime;
	}	
}
