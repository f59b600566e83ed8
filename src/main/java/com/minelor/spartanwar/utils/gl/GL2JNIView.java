package com.minelor.spartanwar.utils.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL ES 2.0 surface whose renderer drives the engine: it sets the engine up for the
 * surface's size and runs one game frame per drawn frame.
 */
public class GL2JNIView extends GLSurfaceView {

	public GL2JNIView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GL2JNILib.init(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				GL2JNILib.step();
			}
		});
	}
}
