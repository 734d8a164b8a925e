package appteam;

import com.tutk.IOTC.Packet;

/**
 * The doorphone's own IO control structs, little-endian. Direct requests use their own types
 * (1812 unlock switch, 1814 set switch, 1816 unlock password, 1808 door list, 1810 door info,
 * 2048 firmware upgrade); fingerprint and file commands go through type 0x7F000008 with an int
 * sub-command at offset 0 and come back on 0x7F000009, the reply's sub-command being the
 * request's plus one.
 */
public class XM_AVIOCTRLDEFs {

	private static void putInt(byte[] dst, int offset, int value) {
		System.arraycopy(Packet.intToByteArray_Little(value), 0, dst, offset, 4);
	}

	// ---- device screen (unlock switch, doors, support stream) ----

	/** 1812: asks whether the unlock password is enabled (reply 1813: int enable). */
	public static class SMsgAVIoctrlGetUnlockSwitchReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** 1814: int enable, then the unlock password (32 bytes, zero-padded) when switching off. */
	public static class SMsgAVIoctrlSetUnlockSwitchReq {
		public static byte[] parseContent(int enable, String passwd) {
			byte[] result = new byte[36];
			putInt(result, 0, enable);
			if (passwd != null) {
				byte[] pwd = passwd.getBytes();
				System.arraycopy(pwd, 0, result, 4, Math.min(pwd.length, 32));
			}
			return result;
		}
	}

	/** 1808: asks for the door list (reply 1809: int count, then 8 bytes per door). */
	public static class SmsgAVIoctrlGetDoorListReq {
		public static byte[] parseContent() {
			return new byte[4];
		}
	}

	/** 1810: byte door, byte enable, int time, 2 spare (reply 1811: byte door, int result). */
	public static class SMsgAVIoctrlSetDoorInfoReq {
		public static byte[] paraseContent(byte door, byte enable, int time) {
			byte[] result = new byte[8];
			result[0] = door;
			result[1] = enable;
			putInt(result, 2, time);
			return result;
		}
	}

	/** 808: asks which streams the device supports; the int is the stream type asked for. */
	public static class SMsgAVIoctrlGetSupportStreamReq {
		public static byte[] parseContent(int type) {
			return Packet.intToByteArray_Little(type);
		}
	}

	// ---- fingerprints, event file, unlock password ----

	private static final int FP_NAME_SIZE = 28;     // zero-padded UTF-16 name ("utf-16", with its mark)
	private static final int FILE_NAME_SIZE = 64;
	private static final int FILE_DATA_SIZE = 1008;
	private static final int UNLOCK_PASSWD_SIZE = 32;

	/** A request through 0x7F000008: the sub-command at offset 0, the struct after it. */
	private static byte[] fpCmd(int cmd, int size) {
		byte[] result = new byte[size];
		putInt(result, 0, cmd);
		return result;
	}

	public static class SmsgAVIoctrlFingerPrintAddReq {
		public static byte[] parseConent(int id, String name) throws java.io.UnsupportedEncodingException {
			byte[] result = fpCmd(1581, 8 + FP_NAME_SIZE);
			putInt(result, 4, id);
			byte[] nameBytes = name.getBytes("utf-16");
			System.arraycopy(nameBytes, 0, result, 8, Math.min(nameBytes.length, FP_NAME_SIZE));
			return result;
		}
	}

	public static class SmsgAVIoctrlFingerPrintAddResp {
		private int result;

		public SmsgAVIoctrlFingerPrintAddResp(byte[] data) {
			result = Packet.byteArrayToInt_Little(data, 4);
		}

		public int getResult() {
			return result;
		}
	}

	public static class SmsgAVIoctrlFingerPrintDelReq {
		public static byte[] parseConent(int id) {
			byte[] result = fpCmd(1584, 8);
			putInt(result, 4, id);
			return result;
		}
	}

	public static class SmsgAVIoctrlFingerPrintDelResp {
		private int result;

		public SmsgAVIoctrlFingerPrintDelResp(byte[] data) {
			result = Packet.byteArrayToInt_Little(data, 4);
		}

		public int getResult() {
			return result;
		}
	}

	public static class SmsgAVIoctrlPrepareFpListReq {
		public static byte[] parseConent() {
			return fpCmd(1586, 4);
		}
	}

	public static class SmsgAVIoctrlPrepareFpListResp {
		private int total;

		public SmsgAVIoctrlPrepareFpListResp(byte[] data) {
			total = Packet.byteArrayToInt_Little(data, 4);
		}

		public int getTotal() {
			return total;
		}
	}

	/** Asks for one page of the list, by page index. */
	public static class SmsgAVIoctrlGetFpListReq {
		public static byte[] parseConent(int page) {
			byte[] result = fpCmd(1588, 8);
			putInt(result, 4, page);
			return result;
		}
	}

	/** A page: the count, then per fingerprint its int id and its name. */
	public static class SmsgAVIoctrlGetFpListResp {
		private int result;
		private fingerprintInfo[] info;

		public SmsgAVIoctrlGetFpListResp(byte[] data) {
			int entrySize = 4 + FP_NAME_SIZE;
			result = Math.max(0, Math.min(Packet.byteArrayToInt_Little(data, 4), (data.length - 8) / entrySize));
			info = new fingerprintInfo[result];
			for (int i = 0; i < result; i++) {
				info[i] = new fingerprintInfo(data, 8 + i * entrySize);
			}
		}

		public int getResult() {
			return result;
		}

		public fingerprintInfo[] getInfo() {
			return info;
		}
	}

	public static class fingerprintInfo {
		private int id;
		private byte[] name;

		public fingerprintInfo(byte[] data, int offset) {
			id = Packet.byteArrayToInt_Little(data, offset);
			name = new byte[FP_NAME_SIZE];
			System.arraycopy(data, offset + 4, name, 0, FP_NAME_SIZE);
		}

		public int getId() {
			return id;
		}

		public byte[] getName() {
			return name;
		}

		public void setName(byte[] name) {
			this.name = name;
		}
	}

	public static class SmsgAVIoctrlFingerAddResultReq {
		public static byte[] parseContent(int id) {
			byte[] result = fpCmd(1602, 8);
			putInt(result, 4, id);
			return result;
		}
	}

	/** 0 added, 1 still adding, -2 already added, else failed. */
	public static class SmsgAViotrlFingerAddResultResp {
		private int result;

		public SmsgAViotrlFingerAddResultResp(byte[] data) {
			result = Packet.byteArrayToInt_Little(data, 4);
		}

		public int getResult() {
			return result;
		}
	}

	public static class SmsgAVIoctrlPrepareFileReq {
		public static byte[] parseConent(byte[] fileName) {
			byte[] result = fpCmd(1604, 4 + FILE_NAME_SIZE);
			System.arraycopy(fileName, 0, result, 4, Math.min(fileName.length, FILE_NAME_SIZE - 1));
			return result;
		}
	}

	public static class SmsgAVIoctrlPrepareFileResp {
		private int result;
		private int file_size;

		public SmsgAVIoctrlPrepareFileResp(byte[] data) {
			result = Packet.byteArrayToInt_Little(data, 4);
			file_size = Packet.byteArrayToInt_Little(data, 8);
		}

		public int getResult() {
			return result;
		}

		public int getFile_size() {
			return file_size;
		}
	}

	/** Asks for read_size bytes of the prepared file from read_pos on. */
	public static class SmsgAVIoctrlGetFileReq {
		public static byte[] parseConent(int readPos, int readSize) {
			byte[] result = fpCmd(1606, 12);
			putInt(result, 4, readPos);
			putInt(result, 8, readSize);
			return result;
		}
	}

	/** A chunk: read_pos is the offset where it ends, read_size its length, then the bytes. */
	public static class SmsgAVIoctrlGetFileResp {
		private int read_pos;
		private int read_size;
		private byte[] file_data;

		public SmsgAVIoctrlGetFileResp(byte[] data) {
			read_pos = Packet.byteArrayToInt_Little(data, 4);
			read_size = Packet.byteArrayToInt_Little(data, 8);
			file_data = new byte[Math.max(0, Math.min(data.length - 12, FILE_DATA_SIZE))];
			System.arraycopy(data, 12, file_data, 0, file_data.length);
		}

		public int getRead_pos() {
			return read_pos;
		}

		public int getRead_size() {
			return read_size;
		}

		public byte[] getFile_data() {
			return file_data;
		}
	}

	/** Type 1816: the old and the new unlock password, each zero-padded. */
	public static class SMsgAVIoctrlSetUnlockPasswdReq {
		public static byte[] parseContent(String oldPasswd, String newPasswd) {
			byte[] result = new byte[UNLOCK_PASSWD_SIZE * 2];
			byte[] oldBytes = oldPasswd.getBytes();
			byte[] newBytes = newPasswd.getBytes();
			System.arraycopy(oldBytes, 0, result, 0, Math.min(oldBytes.length, UNLOCK_PASSWD_SIZE - 1));
			System.arraycopy(newBytes, 0, result, UNLOCK_PASSWD_SIZE, Math.min(newBytes.length, UNLOCK_PASSWD_SIZE - 1));
			return result;
		}
	}

}
