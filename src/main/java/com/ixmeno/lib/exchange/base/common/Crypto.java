/*
 * Turns text or bytes into a lowercase hexadecimal MD5 digest string. The String overloads encode
 * the text as UTF-8 and pass the bytes on to the byte overloads. The two variants differ only in
 * how they pad each byte, and every failure is logged and yields null.
 */
package com.ixmeno.lib.exchange.base.common;

import android.util.Log;

import java.security.MessageDigest;

public class Crypto {

	public static String getHashOld(String sText) {
		try {
			return getHashOld(sText.getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
		return null;
	}

	/**
	 * Each byte is appended without a leading zero, so a digest byte 0x0a adds "a" while 0xff adds
	 * "ff". The result can therefore be shorter than 32 characters.
	 */
	public static String getHashOld(byte[] vBytes) {
		String sRes = null;

		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(vBytes);
			byte[] a = digest.digest();
			int len = a.length;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < len; i++) {
				sb.append(Integer.toHexString(a[i] & 0x000000ff));
			}
			sRes = sb.toString();
		} catch (Exception e) {
			Log.e("", "Exception: " + e.getMessage());
		}

		return sRes;
	}	
	
	public static String getHash(String sText) {
		try {
			return getHash(sText.getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e("", e.getMessage());
		}
		return null;
	}

	public static String getHash(byte[] vBytes) {
		String sRes = null;

	    MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("MD5");
		    digest.reset();
		    digest.update(vBytes);
		    byte[] a = digest.digest();
		    int len = a.length;
		    StringBuffer sb = new StringBuffer();
		    for (int i = 0; i < len; i++) {
                String sCh = Integer.toHexString(a[i] & 0x000000ff);
                // Single-digit bytes get a leading '0', so 0x0a becomes "0a" and the 16-byte
                // digest always gives 32 characters.
                if (sCh.length() == 1) sb.append('0');
                sb.append(sCh);
		    }
		    sRes = sb.toString();
		} catch (Exception e) {
			Log.e("", "Exception: " + e.getMessage());
		}

        return sRes;
	}
}
