/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using a key derived
 * from a repository name and a fixed IV. Both directions build a new Cipher on each call and share
 * getCipherKey, so data encrypted under one repo name decrypts only under a name that reduces to
 * the same base name. A command-line entry point reads a whole file and prints its decrypted
 * content as UTF-8 text.
 */
package de.talbenix.qsys.api.utils.crypt;

import jakarta.xml.bind.DatatypeConverter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class QsysContentFileCryptHelper {
	private static final String ALGORITHM = "AES";
	private static final String CRYPT_MODE = "AES/CBC/PKCS5Padding";
	
	/**
	 * Base64 text of the IV, decoded on each call; because it never changes, equal plaintexts
	 * under the same key give equal ciphertexts.
	 */
	private static final String INITIAL_VALUE = "0yXPChBYlfN6e77c5FWfxQ==";
	
	
	/**
	 * Not instantiable; every member is static.
	 */
	private QsysContentFileCryptHelper() {
	}
	
	public static byte[] encryptData(String repoName, byte[] input) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(CRYPT_MODE);
		cipher.init(Cipher.ENCRYPT_MODE, getCipherKey(repoName), new IvParameterSpec(DatatypeConverter.parseBase64Binary(INITIAL_VALUE)));
		// Padding extends the output to the next multiple of 16 bytes, so an empty input still
		// yields one 16-byte block.
		return cipher.doFinal(input);
	}
	
	public static byte[] decryptData(String repoName, byte[] input) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {
		Cipher cipher = Cipher.getInstance(CRYPT_MODE);
		cipher.init(Cipher.DECRYPT_MODE, getCipherKey(repoName), new IvParameterSpec(DatatypeConverter.parseBase64Binary(INITIAL_VALUE)));
		// A wrong repo name or damaged input usually surfaces here as BadPaddingException.
		return cipher.doFinal(input);
	}
	
	
	public static void main(String[] args) throws Exception {
		// Fewer than two arguments exits with status 1; any further arguments are ignored.
		if (args.length < 2) {
			System.err.println("Parameters: <crypted file> <repo name>");
			System.exit(1);
		}
		
		try (FileInputStream fis = new FileInputStream(args[0])) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b;
			// Reads one byte at a time until read returns -1 at end of file.
			while ((b = fis.read()) >= 0) {
				baos.write(b);
			}
			
			byte[] decrypted = decryptData(args[1], baos.toByteArray());
			
			System.out.println(new String(decrypted, "UTF-8"));
		}
	}
	

	/**
	 * Derives the AES key from the MD5 digest of the repository name (without a
	 * trailing "-light" or "-lo&lt;n&gt;" classifier) followed by a fixed byte sequence.
	 */
	private static SecretKey getCipherKey(String secret) throws NoSuchAlgorithmException {
		// Only a single suffix at the very end is stripped, so "docs-light" and "docs-lo2" both
		// become "docs" and share a key.
		String secretOhneClassifier = secret.replaceAll("-(?:light|lo\\d+)$", "");
		
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.reset();
		digest.update(secretOhneClassifier.getBytes(StandardCharsets.UTF_8));
		
		byte[] key = new byte[7];
		Arrays.fill(key, (byte) 82);

		key[6] += 26;
		key[3] += 34;
		key[2] += 19;
		key[5] += 19;
		key[1] += 15;
		key[4] += 40;
		// The seven adjusted bytes are hashed after the name and then zeroed in the array.
		digest.update(key);
		Arrays.fill(key, (byte) 0);
		
		// MD5 gives 16 bytes, so the resulting key is an AES-128 key.
		key = digest.digest();
		
		return new SecretKeySpec(key, ALGORITHM);
	}
	
	
}
