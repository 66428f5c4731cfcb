/*
 * Lists the PBKDF2 variants, each with a byte length used both as the salt size and as the derived
 * key size, and a label written in braces at the front of each hash.
 */
package org.teltarex.restcommon.hash;

public enum HashAlgorithmVariants{
	
	PBKDF2WithHmacSHA1 (20,"PBKDF2-HMAC-SHA1"),
	PBKDF2WithHmacSHA256 (32,"PBKDF2-HMAC-SHA256"),
	PBKDF2WithHmacSHA384 (48,"PBKDF2-HMAC-SHA384"),
	PBKDF2WithHmacSHA512 (64,"PBKDF2-HMAC-SHA512");
	private String name;
	private int saltLength;
	private String appenderName;
	
	HashAlgorithmVariants(String name, int length, String appenderName){
		this.name = name;
		this.saltLength = length;
		this.appenderName = appenderName;
	}
	
	/**
	 * All four constants use this constructor, so name is the constant's identifier, for example
	 * PBKDF2WithHmacSHA256, which later goes to SecretKeyFactory.getInstance.
	 */
	HashAlgorithmVariants(int length, String appenderName){
		this.name = this.name();
		this.saltLength = length;
		this.appenderName = appenderName;
	}
	

	public String getAppenderName() {
		return appenderName;
	}
	/**
	 * The setters change the shared enum constant, so a change affects every user of that variant
	 * in the JVM.
	 */
	public void setAppenderName(String appenderName) {
		this.appenderName = appenderName;
	}
	public String getName() {
		return name;
	}
	public void setName(String algoName) {
		this.name = algoName;
	}
	public int getSaltLength() {
		return saltLength;
	}
	public void setSaltLength(int saltLength) {
		this.saltLength = saltLength;
	}
}
