/*
 * Keeps a static, JVM-wide registry of hashers keyed by getAlgorithmName. The static block
 * registers PBKDF2Algorithm when the class loads.
 */
package org.teltarex.restcommon.hash;

import java.util.HashMap;
import java.util.Map;

import org.teltarex.restcommon.hash.impl.PBKDF2Algorithm;

public class HashAlgorithmProvider {

  private HashAlgorithmProvider(){
		
	}
	public static Map<String,HashAlgorithm> hashAlgorithms = new HashMap<String, HashAlgorithm>();
	
	static{
		
		addAlgorithm(new PBKDF2Algorithm());
	}

	public static void addAlgorithm(HashAlgorithm algorithm){
		// A second hasher with the same name replaces the first.
		hashAlgorithms.put(algorithm.getAlgorithmName(), algorithm);
	}

	public static HashAlgorithm getHashedAlgorithmByName(String algoName){
		// Unknown names return null.
		return hashAlgorithms.get(algoName);
	}
}
