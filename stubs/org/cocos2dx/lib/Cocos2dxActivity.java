package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here. It shows the view from
 * onCreateView as its content and runs runOnGLThread's runnables, in order, on a thread of its own
 * that plays the engine's GL thread.
 */
public class Cocos2dxActivity extends Activity {
	private Handler glHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HandlerThread glThread = new HandlerThread("GLThread");
		glThread.start();
		glHandler = new Handler(glThread.getLooper());
		setContentView(onCreateView());
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void runOnGLThread(Runnable runnable) {
		// Cocos2d-x queues this on its GL view's render thread; here a HandlerThread runs it.
		glHandler.post(runnable);
	}
}
