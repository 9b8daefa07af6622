package teltato.printer.utility;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provided the encryption support via Triple DES
 */

public final class Encryptor {

	private final static byte[] KEY = { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r', '_', 'k', 'e', 'y', '_', '0', '0', '0', '0', '0', '0', '0', '0' };
	/** Algorithm/Mode/Padding
	 *  ECB : Electronic Code Book. A mode of encryption that divides a message into blocks and encrypts each 
	 *  	  block separately. NOTE: if 2 blocks of plaintext are equivalent, they are encrypted to the same ciphertext. */
	private final static String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	private final static String ALGORITHM = "DESede";

	/**
	 * Converts a string into a byte array.
	 * 
	 * @param string
	 *            the input string
	 * @return the converted byte array
	 * @throws RuntimeException
	 *             if an invalid digit has been found.
	 */
    private static byte [] hexToBytes(String string) {
        char[] charArray = string.toCharArray();
        byte[] byteArray = new byte[charArray.length / 2];
        int b;
        int index = 0;
        byte current = 0;

        for (char c : charArray) {
            if (Character.isWhitespace(c)) {
                continue;
            }

            b = Character.digit(c, 16);
            if (b == -1) {
                throw new RuntimeException("invalid digit");
            }

            if ((index & 1) != 0) {
                byteArray[index / 2] = (byte) (current << 4 | b);
                current = 0;
            } else {
                current = (byte) b;
            }

            index += 1;
        }

        // Keep only the complete bytes that were parsed
        final byte [] ret = new byte [index / 2];

        System.arraycopy(byteArray, 0, ret, 0, ret.length);

        return ret;
    }

    /**
     * Converts a byte array into a string.
     * 
     * @param src
     *            the byte array to be converted
     * @return the converted string
     */
    public static String bytesToHex(byte[] src) {
        final StringBuilder stringBuilder = new StringBuilder(src.length * 2);
        for (int i = 0; i < src.length; i++) {
            stringBuilder.append(String.format("%02X", src[i]));
        }
        return stringBuilder.toString();
    }

	/**
	 * Generates a key which is based on the predefined key and
	 * encrypts the given input.
	 * 
	 * @param input
	 *            the byte array that should be encrypted.
	 * @return the encrypted result
	 */
	public static byte[] encrypt(byte[] input) {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(TRANSFORMATION);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		}

		byte[] key;
		try {
			key = hexToBytes(bytesToHex(KEY));
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		SecretKeySpec secretKey = new SecretKeySpec(key, ALGORITHM);

		try {
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}

		byte[] output = null;
		try {
			output = cipher.doFinal(input);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		return output;
	}

	/**
	 * Generates a key which is based on the predefined key and
	 * decrypts the given input.
	 * 
	 * @param input
	 *            the byte array that should be decrypted.
	 * @return the decrypted result
	 */
	public static byte[] decrypt(byte[] input) {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance(TRANSFORMATION);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			return null;
		}

		byte[] key;
		try {
			key = hexToBytes(bytesToHex(KEY));
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
		SecretKeySpec secretKey = new SecretKeySpec(key, ALGORITHM);

		try {
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}

		byte[] output = null;
		try {
			output = cipher.doFinal(input);
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}

		return output;
	}
}
