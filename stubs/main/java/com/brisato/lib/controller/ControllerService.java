/*
 * Stand-in for the game-controller library's service, which is not here. While it is enabled and
 * not paused it takes every event from a gamepad or a joystick, so that the engine never sees it.
 */
package com.brisato.lib.controller;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class ControllerService {
	private boolean enabled;
	private boolean paused;

	public void register() throws ControllerServiceException {
		enabled = true;
	}

	public boolean isServiceEnable() {
		return enabled;
	}

	public void unregister() {
		enabled = false;
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	public boolean handleExternalInput(KeyEvent event) {
		return takes(event);
	}

	public boolean handleExternalInput(MotionEvent event) {
		return takes(event);
	}

	private boolean takes(InputEvent event) {
		return enabled && !paused
				&& (event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_JOYSTICK));
	}
}
