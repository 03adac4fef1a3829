/*
 * Exposes synchronous script methods for hex-encoded data: an 8-bit two's-complement checksum, a
 * 16-bit CRC appended to data, and a receive check that validates a frame's CRC. Input is decoded
 * by hexStringToBytes and output re-encoded by bytesToHexString, with getCRC shared by both CRC
 * paths. GetData keeps the decoded frame in the static RecvBuff and RecvLength, which every
 * instance shares and each call overwrites.
 */
package com.quaviren.optModule;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class Hex extends UZModule {


	public static int RecvLength = 0;
	public static byte[] RecvBuff = new byte[5000];

	public Hex(UZWebView webView) {
		super(webView);
	}

	public ModuleResult jsmethod_checkSum_sync(UZModuleContext moduleContext) {
		String hexstring = moduleContext.optString("hex");
		byte[] arry = hexStringToBytes(hexstring);
		byte sum = 0x00;
		for (int j = 0; j < arry.length; j++) {
			sum += arry[j];
		}
		// Negates the byte sum modulo 256, and BigInteger reads the single byte as signed: "01"
		// sums to 1, gives byte 0xFF and returns "-1", while "FF" returns "1".
		byte[] result = new byte[]{(byte) (~sum + 1)};
		BigInteger checkSum = new BigInteger(result);
		return new ModuleResult(checkSum.toString(16));
	}

	public ModuleResult jsmethod_GetData_sync(UZModuleContext moduleContext) {
		JSONArray array;
		JSONObject ret = new JSONObject();
		try {
			String hexstring = moduleContext.optString("Recv");
			int length = hexstring.length() / 2;
			if (length > 0) {
				byte[] buf = hexStringToBytes(hexstring);
				memcpy(buf, 0, RecvBuff, 0, length);
				RecvLength = length;
				// The first byte counts the bytes that follow, CRC included, so buf[0] = 5 makes
				// the check cover bytes 0 to 5.
				int len = buf[0] + 1;
				if (checkCRC(RecvBuff, len)) {
					array = new JSONArray();
					for (int i = 0; i < RecvLength; i++) {
						// Bytes go into the JSON array as signed values, so 0xAB appears as -85.
						array.put(RecvBuff[i]);
					}
					ret.put("temp", array);
					ret.put("status", true);
				} else {
					ret.put("status", false);
				}
			} else {
				ret.put("status", false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ModuleResult(ret);

	}

	public ModuleResult jsmethod_GetCRC_sync(UZModuleContext moduleContext) {
		String hexstring = moduleContext.optString("hex");
		byte[] arry = hexStringToBytes(hexstring);

		int size = arry.length + 2;
		byte[] buf = new byte[size];
		System.arraycopy(arry, 0, buf, 0, arry.length);
		getCRC(buf, arry.length);
		String data = bytesToHexString(buf, 0, size);
		return new ModuleResult(data);
	}

	private static boolean checkCRC(byte[] buf, int cnt) {
		byte[] buff = new byte[256];
		try {
			memcpy(buf, 0, buff, 0, cnt);
			getCRC(buff, cnt);
			// Running the CRC over data plus its own appended CRC leaves a zero remainder, so two
			// zero bytes written after the frame mean it is intact.
			if ((buff[cnt + 1] == 0) && (buff[cnt] == 0)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * CRC-16 over the first usDataLen bytes with reflected polynomial 0x8408, start value 0xFFFF
	 * and no final XOR; the low byte then the high byte are written just after the data, so the
	 * array needs two spare slots.
	 */
	private static void getCRC(byte[] puchMsg, int usDataLen) {
		int crc_value = 0xffff;
		int i, j;
		try {
			for (i = 0; i < usDataLen; ++i) {
				crc_value ^= (puchMsg[i] & 0xFF);
				for (j = 0; j < 8; ++j) {
					if ((crc_value & 0x01) != 0)   //LSB(b0)=1
					{
						crc_value = (crc_value >> 1) ^ 0x8408;
					} else {
						crc_value = (crc_value >> 1);
					}
				}
			}
			puchMsg[i] = (byte) (crc_value & 0xff);
			puchMsg[i + 1] = (byte) ((crc_value >> 8) & 0xff);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops silently at the first index outside either array.
	 */
	private static void memcpy(byte[] src, int srcPos, byte[] dst, int dstPos, int nLen) {
		for (int i = 0; i < nLen; i++) {
			try {
				dst[dstPos + i] = src[srcPos + i];
			} catch (Exception e) {
				break;
			}
		}
	}

	/**
	 * 将字节数组转换成HEX String
	 */
	private static String bytesToHexString(byte[] b, int start, int cnt) {
		String ret = "";
		try {
			StringBuilder stringBuilder = new StringBuilder("");
			for (int i = 0; i < cnt; i++) {
				int v = b[i + start] & 0xFF;
				String hv = Integer.toHexString(v);
				if (hv.length() < 2) {
					stringBuilder.append(0);
				}
				stringBuilder.append(hv);
			}
			ret = stringBuilder.toString().toUpperCase().trim();
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * 将HEX String转换成字节数组
	 */
	private static byte[] hexStringToBytes(String hexString) {
		byte[] ret = null;
		try {
			if (hexString != null && !hexString.equals("")) {
				hexString = hexString.toUpperCase();
				int length = hexString.length() / 2;
				char[] hexChars = hexString.toCharArray();
				ret = new byte[length];
				for (int i = 0; i < length; i++) {
					int pos = i * 2;
					ret[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
				}
				return ret;
			}
		} catch (Exception e) {

		}
		return ret;
	}

	private static byte charToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

}
