/*
 * Produces salted PBKDF2 hashes in the form "{label}iterations$" followed by the Base64 of the
 * hash bytes and then the salt bytes. The constructor maps each enum constant identifier to its
 * variant, so hash needs that exact identifier as its second argument. A fresh random salt is
 * drawn on every call, so the same input gives a different string each time.
 */
package org.teltarex.restcommon.hash.impl;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.restcommon.hash.HashAlgorithm;
import org.teltarex.restcommon.hash.HashAlgorithmVariants;
import org.teltarex.restcommon.utils.MessageLocalizer;
import org.teltarex.restcommon.utils.RESTCommonConstants;

public class PBKDF2Algorithm implements HashAlgorithm {
	private final Map<String,HashAlgorithmVariants> supportedHashAlgorithmParameters = new HashMap<String, HashAlgorithmVariants>();
	
	public PBKDF2Algorithm(){
		for (HashAlgorithmVariants supportedAlgorithm : HashAlgorithmVariants.values()) {
			supportedHashAlgorithmParameters.put(supportedAlgorithm.name(), 
					supportedAlgorithm);
		}
	}
	
	private static final Log log = Log.getLog(PBKDF2Algorithm.class);
	@Override
	public String hash(String input, String hashAlgorithm){
		char[] passwordChars = input.toCharArray();
		HashAlgorithmVariants variant = supportedHashAlgorithmParameters.get(hashAlgorithm);
		// An unknown variant name fails with ConnectorException before any salt or key work
		// starts.
		if(null==variant || null==variant.getName()){
			log.error(MessageLocalizer.getMessage("ex.nosuchAlgorithm"));
			throw new ConnectorException(MessageLocalizer.getMessage("ex.nosuchAlgorithm", "Error Occurred while generating the hash"));
		}

		int saltLength = variant.getSaltLength();
		byte[] salt = null;
		byte[] hash = null;
		byte[] hashPlusSalt = null;

		SecretKeyFactory skf;
		try {
			salt= generateRandomSalt(saltLength);
			// The key length in bits is the salt length times 8, so the hash has as many bytes as
			// the salt. For PBKDF2WithHmacSHA256 that is a 32-byte salt, a 256-bit key, and 64
			// combined bytes.
			PBEKeySpec spec = new PBEKeySpec(passwordChars, salt, RESTCommonConstants.ITERATIONS, saltLength * 8);
			skf = SecretKeyFactory.getInstance(variant.getName());
			hash = skf.generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException e) {
			log.error(MessageLocalizer.getMessage("ex.nosuchAlgorithm", "Error occured while generating the hash", hashAlgorithm));
			throw new ConnectorException(MessageLocalizer.getMessage("ex.nosuchAlgorithm", "Error occured while generating the hash", hashAlgorithm),e);
		} catch (InvalidKeySpecException e) {
			log.error(MessageLocalizer.getMessage("ex.invalidKeySpecException", "Error occured while generating the hash"));
			throw new ConnectorException(MessageLocalizer.getMessage("ex.invalidKeySpecException", "Error occured while generating the hash"),e);
		}
		// The hash comes first and the salt after it, so a reader splits the decoded bytes at the
		// hash length.
		hashPlusSalt = new byte[hash.length+salt.length];
		System.arraycopy(hash, 0, hashPlusSalt, 0, hash.length);
		System.arraycopy(salt, 0, hashPlusSalt, hash.length, salt.length);
		// For the SHA-256 variant this gives "{PBKDF2-HMAC-SHA256}", the ITERATIONS value, "$",
		// and 88 Base64 characters for the 64 bytes.
		return "{"+variant.getAppenderName()+"}"+RESTCommonConstants.ITERATIONS+"$"+Base64.getEncoder().encodeToString(hashPlusSalt);
	}
	
	/**
	 * Creates a new SHA1PRNG SecureRandom on each call. Its NoSuchAlgorithmException is handled in
	 * hash along with the SecretKeyFactory one.
	 */
	private byte[] generateRandomSalt(int saltLength) throws NoSuchAlgorithmException {
        // Random salt 
    	 SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
         byte[] salt = new byte[saltLength];
         sr.nextBytes(salt);      
        return salt;
	}
	@Override
	public String getAlgorithmName(){
		// Returns "PBKDF2Algorithm", the key HashAlgorithmProvider stores this hasher under.
		return PBKDF2Algorithm.class.getSimpleName();
	}

}
