package com.rennemex.kdbib.mobile.iso8583;

/**
 * Passed to both the decoder and the encoder so that MACs are computed on the POS device.
 */
public interface InteractWithPos {
	/**
	 * Generates a MAC for the given data with the POS device.
	 * 
	 * @param data data to generate the MAC for
	 * @return the generated MAC
	 */
	public String generateMacWithPos(String data);
}
