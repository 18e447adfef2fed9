package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the cocos2d-x engine's GL view, which is not rebuilt here: a plain GLSurfaceView
 * with no renderer, since the engine's drawing is not played.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
	public Cocos2dxGLSurfaceView(Context context) {
		// No renderer is set, unlike the cocos2d-x view.
		super(context);
	}
}
