// Stand-in for the game engine's log (part of its Android host, served by no registry): writes to android.util.Log.
package com.ziplinegames.moai;

import android.util.Log;

public class MoaiLog {
	public static void i(String message) {
		Log.i("MoaiLog", message);
	}

	public static void e(String message) {
		Log.e("MoaiLog", message);
	}
}
