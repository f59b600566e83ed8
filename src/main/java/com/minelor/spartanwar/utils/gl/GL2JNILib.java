package com.minelor.spartanwar.utils.gl;

import android.view.ViewGroup;

import com.minelor.spartanwar.GameActivity;

/**
 * Creates the game's GL view, and carries the calls between the view and the engine.
 */
public class GL2JNILib {

	/**
	 * Puts a new GL view into the activity's mGLView and, filling it, into the game layout.
	 */
	public static void createView() {
		GameActivity activity = GameActivity.gameActivity;
		activity.mGLView = new GL2JNIView(activity);
		activity.getGameLayout().addView(activity.mGLView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets up the engine for a surface of the given size.
	 */
	public static native void init(int width, int height);

	/**
	 * Runs one frame of the game.
	 */
	public static native void step();

	/**
	 * Acceleration in g, axes inverted.
	 */
	public static native void accelerometerEvent(float x, float y, float z);
}
