/*
 * Loads two native libraries when the class is first used and declares native calls that
 * initialise a decoder and decode arrays of short samples.
 */
package com.actions.voicebletest.jni;

public class DecodeJni {
	
	public static final int ASC_I = 1;
	public static final int ASC_II = 2;
	public static final int ASC_III = 3;
	public static final int ASC_IV = 4;
	public static final int ASC_V = 5;
	
	static {
		System.loadLibrary("asc_dec");
		System.loadLibrary("DecodeJni");
	}
	
	public native short decodeInit(short mode);

	public native short[] Decode(short inData[], short sampleRate, short type);
}
