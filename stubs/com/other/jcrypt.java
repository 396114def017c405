/*
 * Stand-in for the bundled jcrypt class (traditional Unix DES crypt), which is not in the
 * repository: it hands the work to commons-codec's UnixCrypt. An empty or one-letter salt is
 * padded with 'A', so crypt("", password) gives a hash that starts with "AA".
 */
package com.other;

import org.apache.commons.codec.digest.UnixCrypt;

public class jcrypt {

	public static String crypt(String salt, String original) {
		while (salt.length() < 2) {
			salt += "A";
		}
		return UnixCrypt.crypt(original, salt.substring(0, 2));
	}
}
