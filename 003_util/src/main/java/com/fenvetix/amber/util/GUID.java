/*
 * Builds 32-hex-digit identifiers from four 8-digit fields: the low 32 bits of the current
 * millisecond time, the local host address packed as an int (zeros if the lookup fails), the
 * instance's identity hash, and a random int. The address and the random sources are set up once
 * at class load. next() refreshes only the time and random fields. toString splits the lowercase
 * plain form into uppercase dash-separated groups.
 */
package com.fenvetix.amber.util;

import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Random;

/**
 * GUID 生成
 * 
 */
public class GUID {
	/** 随机 */
	private static Random myRand;
	private static SecureRandom mySecureRand;

    /** IP (8位)*/
    private static String ipString;
	static {
		try {
			// 得到IP地址
			InetAddress localHost = InetAddress.getLocalHost();
			byte[] addressBytes = localHost.getAddress();
			// Packs the first four address bytes big-endian; the masks stop a negative byte from
			// sign-extending into higher slots, e.g. byte -1 adds only 0xFF in its own position.
			ipString = hexFormat(toInt(addressBytes), 8);
		} catch (Exception e) {
			//未获得IP时以0代替
			ipString = hexFormat(0, 8);
		}
		
		// 用随机种子生成seed以及myRand
		mySecureRand = new SecureRandom();
	    long secureInitializer = mySecureRand.nextLong();
	    // The plain Random is seeded from SecureRandom, so its sequence differs on each class
	    // load.
	    myRand = new Random(secureInitializer);
	}
	
    /** 将IP地址的前4个字节转换为整型 */
    private static int toInt(byte[] bytes) {
		int result = (bytes[0] << 24) & 0xFF000000;
		result += (bytes[1] << 16) & 0x00FF0000;
		result += (bytes[2] << 8) & 0x0000FF00;
		result += bytes[3] & 0x000000FF;
		return result;
	}

	public static Random random(boolean secure){
    	return secure ? mySecureRand : myRand;
	}

	/**
	 * 明文,32=8(时间)+8(IP地址)+8(对象hash)+8(随机数)
	 */
	private String unformated;
	/**
	 * 明文中间,16=8(IP地址)+8(对象hash)
	 */
	private String midValueUnformated;
	private boolean secure;
	
	/**
	 * 新建一个GUID.
	 */
	public GUID() {
		this(false);
	}
	
	/**
	 * 新建一个GUID.
	 */
	public GUID(boolean secure) {
		this.secure = secure;
		// The IP and identity-hash digits stay fixed for the instance's life.
		StringBuffer buffer = new StringBuffer(ipString);
		//对象hash
		buffer.append(hexFormat(System.identityHashCode(this), 8));
		midValueUnformated = buffer.toString();
		next();
	}
	
	/**
	 * 对象复用, 更新ID序号.
	 */
	public GUID next(){
		// 得到当前毫秒数
		int time = (int) System.currentTimeMillis();
		int random = (secure ? mySecureRand.nextInt() : myRand.nextInt());
		unformated = new StringBuffer(hexFormat(time, 8))
				.append(midValueUnformated)
				.append(hexFormat(random, 8)).toString();
		return this;
	}
	
	/**
	 * 返回没有分段的GUID
	 */
	public String toPlainString(){
		return unformated;
	}

	@Override
	public String toString() {
		// Groups are 8-4-4-4-12: the time, the IP digits split in two, half the hash, then the
		// other half plus the random digits.
		String raw = toPlainString().toUpperCase();
		final StringBuffer sb = new StringBuffer();
		sb.append(raw.substring(0, 8));
		sb.append("-");
		sb.append(raw.substring(8, 12));
		sb.append("-");
		sb.append(raw.substring(12, 16));
		sb.append("-");
		sb.append(raw.substring(16, 20));
		sb.append("-");
		sb.append(raw.substring(20));
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash follow the plain string, which next() replaces, so both change when
		// the instance is advanced.
		if (obj instanceof GUID && ((GUID) obj).toPlainString().equals(toPlainString())) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return toPlainString().hashCode();
	}
	
	/**
	 * 获取 to 16进制
	 * 
	 * @param number 原数据
	 * @param width 长度
	 * @return String
	 */
	private static String hexFormat(int number, int width) {
		// Pads short hex with leading zeros, e.g. 255 at width 8 gives "000000ff"; an int never
		// exceeds 8 hex digits, so each field here is exactly 8 wide.
		String s = Integer.toHexString(number);

		if (s.length() < width) {
			StringBuffer buf = new StringBuffer();

			for (int k = 0; k < width - s.length(); k++) {
				buf.append("0");
			}

			buf.append(s);

			return buf.toString();
		}

		return s;
	}
}
