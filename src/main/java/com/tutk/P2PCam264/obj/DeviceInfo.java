package com.tutk.P2PCam264.obj;

/**
 * A saved device as the screens show it: a row of the device table plus its live state.
 */
public class DeviceInfo {

	public long DBID;
	public String UUID;
	public String NickName;
	public String UID;
	public String View_Account;
	public String View_Password;
	public String Status;
	public boolean Online = false;
	public int EventNotification;
	public int ChannelIndex;
	public int TimeSync;

	/** unlock-password switch (1 on, 0 off), as the device reports it */
	public int nEnable = 0;
	/** the two door switches and their times, as the device reports them */
	public byte bEnable1 = 0;
	public byte bEnable2 = 0;
	public int nTime1 = 0;
	public int nTime2 = 0;

	public DeviceInfo(long dbid, String uuid, String nickname, String uid, String view_acc, String view_pwd,
			String status, int event_notification, int channel, int time_sync) {
		DBID = dbid;
		UUID = uuid;
		NickName = nickname;
		UID = uid;
		View_Account = view_acc;
		View_Password = view_pwd;
		Status = status;
		EventNotification = event_notification;
		ChannelIndex = channel;
		TimeSync = time_sync;
	}
}
