/*
 * Computes a fingerprint of a package's first signing certificate: a SHA-1 digest of the
 * certificate bytes, formatted as uppercase hex pairs separated by colons. A failed lookup, a
 * digest failure or an empty signature list gives null.
 */
package com.jaltalor.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignatureUtil {

	public static String getSignatureKey(Activity activity, String packageName) {

		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(
					packageName, PackageManager.GET_SIGNATURES);
			Signature[] sas = pi.signatures;

			if (sas.length > 0) {
				Signature s = sas[0];

				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(s.toByteArray());

				String key = bytesToColonHex(md.digest());
				Debug.i("SignUtil", "key = " + key);
				return key;
			}

		} catch (PackageManager.NameNotFoundException e) {
			Debug.w("SignUtil", "PackageManager.NameNotFoundException");
			Debug.w(e);

		} catch (NoSuchAlgorithmException e) {
			Debug.w("SignUtil", "NoSuchAlgorithmException");
			Debug.w(e);

		} catch (Exception e) {
			Debug.w("SignUtil", "Exception");
			Debug.w(e);
		}

		return null;
	}

	private static String bytesToColonHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int index = 0; index < bytes.length; index++) {
			byte b = bytes[index];
			// Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only the
			// last two characters are kept; a one-digit value such as 0x0a is padded to "0a". A
			// 20-byte SHA-1 digest becomes 59 characters.
			String hex = Integer.toHexString(b);
			int hexLength = hex.length();
			if (hexLength == 1)
				hex = '0' + hex;
			if (hexLength > 2)
				hex = hex.substring(hexLength - 2, hexLength);
			sb.append(hex.toUpperCase());
			if (index < (bytes.length - 1))
				sb.append(':');
		}
		return sb.toString();
	}
}
