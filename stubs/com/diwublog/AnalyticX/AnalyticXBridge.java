package com.diwublog.AnalyticX;

import android.content.Context;

/**
 * Stand-in for the AnalyticX analytics bridge, which is not rebuilt here: it only keeps the
 * context the game hands it.
 */
public class AnalyticXBridge {
	public static Context sessionContext;
}
