/*
 * Decrypts one AES block from a printer reply. DecodeTgiiiCommand checks the reply length, copies
 * the reply into a 22-byte buffer and hands it to AESDecrypt. AESDecrypt decrypts the 16 bytes
 * that follow a 3-byte header, using AES in CBC mode with a fixed key and IV. The plain bytes are
 * then copied into an array sized to the number of 16-byte blocks in the reply.
 */
package teltato.printer.utility;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import teltato.printer.TeltaTo;

/**
 * AES decoding of data received from the printer.
 */


public class AES {
	private static final String TAG = AES.class.getSimpleName(); 
	private static final boolean D = TeltaTo.D;

	// AES Key
	private static final byte[] AESKey = {
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
	};
	
	/**
	 * Decrypt AES16
	 */
	private static byte[] AESDecrypt(byte[] encrypted)
	{
		byte[] original = null;
		
		// AES16 IV
	    byte[] AESIV = {
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
			(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00
		};
		
		try {
			javax.crypto.spec.IvParameterSpec IV = new IvParameterSpec(AESIV);
			SecretKeySpec skeySpec = new SecretKeySpec(AESKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, IV);
			// Bytes 3 through 18 of the buffer form a single 16-byte AES block, so each call
			// decrypts exactly one block whatever the input length.
			byte[] encrypted1 = Utility.copyOfRange( encrypted, 3, 19);		// Skip first 3 bytes and keep 16 bytes to decrypt
			if( D){
				Log.i( TAG, "AESDecrypt, Cipher.getAlgorithm=" + cipher.getAlgorithm());
				Log.i( TAG, "AESDecrypt, Cipher.DECRYPT_MODE=" + Cipher.DECRYPT_MODE);
				Log.i( TAG, "AESDecrypt,hex( encrypted)=" + Utility.toHexString( encrypted));
				Log.i( TAG, "AESDecrypt,hex( encrypted1)=" + Utility.toHexString( encrypted1));
			}
			
			original = cipher.doFinal(encrypted1);
			
			if( D){
				Log.i( TAG, "AESDecrypt, hex(original)=" + Utility.toHexString( original));
				Log.i( TAG, "AESDecrypt, original=" + original);
			}
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			// Any failure in setting up the cipher or in decrypting is printed and reported to the
			// caller as null instead of being thrown.
			return null;
		}
		return original;
	}

	/**
	 * Decodes the received command data.
	 */
	public static byte[] DecodeTgiiiCommand(byte[] cmb) {
		if( D)Log.i( TAG, "DecodeTgiiiCommand, cmb=" + Utility.toHexString( cmb));
		
		// Get aes block length and malloc ba
		if(((cmb.length - 6) % 16) != 0) {
			Log.e( TAG, "++ Receive Data Length Error!, Length=" + cmb.length);
			return null;
		}
		
		// For a 22-byte reply, AesBlock = (22-6)/16 = 1, so ba holds 16 bytes.
		byte AesBlock = (byte)((cmb.length - 6 ) / 16);
		byte[] ba = new byte[AesBlock * 16];
		
		// Copy CMB to byte array
		byte[] bb = new byte[22];
		System.arraycopy( cmb, 0, bb, 0, cmb.length);
		if( D)Log.i( TAG , "DecodeTgiiiCommand, bb=" + Utility.toHexString( bb));
			
		// The full 22-byte buffer is passed, and AESDecrypt selects the block from it by fixed
		// offsets.
		byte[] plainBytes = AESDecrypt(bb);
		if( D)Log.i( TAG , "DecodeTgiiiCommand, plainBytes=" + Utility.toHexString( plainBytes));

		System.arraycopy( plainBytes, 0, ba, 0, plainBytes.length);
		if( D)Log.i( TAG , "DecodeTgiiiCommand, bas=" + Utility.toHexString( ba));

		return ba;
	}
}
