package com.dev.diy.android.devutils;

/**
 * Stand-in for the SDK's address decoder, which is not part of this source. It decodes nothing:
 * the strings that NetUtils hands it are blank and come back blank, so the SDK's requests get no
 * reply and its own empty-reply paths run.
 */
class Decoder {
	static byte[] decode(String s) {
		return s.getBytes();
	}
}
