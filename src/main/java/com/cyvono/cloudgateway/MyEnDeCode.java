/*
 * Encrypts and decrypts strings with AES, using a key built from a caller-supplied seed, and
 * carries the ciphertext as Base64 text without line breaks. selfKey pads or cuts the seed to 16,
 * 24 or 32 characters. selfEncode and selfDecode both call it, so the same seed always yields the
 * same key.
 */
package com.cyvono.cloudgateway;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MyEnDeCode {

	// self defined key
	public static String selfKey(String origKey){
		// Pads the seed with digits taken from each position modulo 10. For example, a
		// 12-character seed gets "2345" appended for positions 12 to 15, giving 16 characters, and
		// an 18-character seed gets "890123". A seed of 32 or more characters is cut to its first
		// 32.
		int length = origKey.length();
		String resultEncoding = "";
		if(length < 16){
			resultEncoding = origKey;
			for(int idx=length; idx<16; idx++){
				resultEncoding = resultEncoding+idx%10;
			}
		}else if(length < 24) {
			resultEncoding = origKey;
			for(int idx=length; idx<24; idx++){
				resultEncoding = resultEncoding+idx%10;
			}
		}else if(length < 32) {
			resultEncoding = origKey;
			for(int idx=length; idx<32; idx++){
				resultEncoding = resultEncoding+idx%10;
			}
		}else {
			resultEncoding = origKey.substring(0, 32);
		}

		return resultEncoding;
	}

	// Encode
	public static String selfEncode(String seed, String cleartext) {
		SecretKeySpec keySpec = new SecretKeySpec(selfKey(seed).getBytes(), "AES");
		String selfEncryptResult=null;
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] encryptedBytes = cipher.doFinal(cleartext.getBytes());
			// On any failure the exception is printed and null is returned.
			selfEncryptResult = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return selfEncryptResult;
	}

	// Decode
	public static String selfDecode(String seed, String encrypted) {

		SecretKeySpec keySpec = new SecretKeySpec(selfKey(seed).getBytes(), "AES");

		String selfDecryptResult = null;
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			// Returns null if the text is not valid Base64 or does not decrypt with this key;
			// decrypted bytes become a String in the platform default charset.
			byte[] raw = Base64.decode(encrypted,Base64.NO_WRAP);
			byte[] originalBytes = cipher.doFinal(raw);
			selfDecryptResult = new String(originalBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return selfDecryptResult;
	}
	
	
}
