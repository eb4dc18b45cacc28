// Stand-in for the Baidu Mobile Statistics SDK's StatService (an analytics service that no
// registry serves). It keeps the two calls that MainWyActivity and MainGsActivity make and
// sends nothing anywhere.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
