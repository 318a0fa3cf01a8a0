/*
 * Hashes a string with a fixed suffix appended, using MD5, and returns the digest as lower-case
 * hex.
 */
package com.lansafen.derick.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5加密
 * 
 * 
 */
public class Md5Utils {
	/**
	 * 对一个字符串进行md5加密
	 * 
	 * @return 加密后的字符串
	 */
	public static String md5(String str) {
		try {

			String string = str + "YOUR_SALT";
			// 制定一个加密的算法 MD5
			MessageDigest instance = MessageDigest.getInstance("MD5");
			// 对字节数组加密
			byte[] digest = instance.digest(string.getBytes());

			StringBuffer stringBuffer = new StringBuffer();

			for (byte b : digest) {
				// 把字节以int的形式展示
				int i = b & 0xff;

				String hexString = Integer.toHexString(i);
				// Single-digit values are zero-padded, so 0x0a becomes "0a". That keeps the output
				// at 32 characters for 16 digest bytes.
				if (hexString.length() < 2) {
					// 补0
					hexString = "0" + hexString;
				}

				stringBuffer.append(hexString);
			}

			return stringBuffer.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// Returned only when the MD5 algorithm is unavailable.
		return "";
	}
}
