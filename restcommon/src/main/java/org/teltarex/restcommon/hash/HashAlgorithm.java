/*
 * Declares a named hasher that turns input into a string for a chosen variant.
 */
package org.teltarex.restcommon.hash;

public interface HashAlgorithm {

	public String hash(String input, String hashAlgorithm);

	public String getAlgorithmName();
}
