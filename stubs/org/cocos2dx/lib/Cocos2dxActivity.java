// Plain stand-in for the cocos2d-x engine's activity: the engine itself (renderer, Lua, native side)
// is not rebuilt here. It keeps only what the game's Java code calls: runOnGLThread.
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
	private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "GLThread");
		thread.setDaemon(true);
		return thread;
	});

	/** Runs each runnable, in order, on the engine's one GL thread. */
	public void runOnGLThread(Runnable runnable) {
		// An executor, not the GL renderer's queue.
		mGLThread.execute(runnable);
	}
}
