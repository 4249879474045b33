// Stand-in for the mf reader SDK's controller: its version text.
package com.mf.mpos.pub;

public class Controler {
	public static String SDKVer() {
		return "mf reader stand-in 1.0";
	}
}
