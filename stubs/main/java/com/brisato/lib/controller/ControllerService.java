/*
 * Stand-in for the game-controller library's service, which is not here. While it is enabled and
 * not paused it takes every event from a gamepad or a joystick, so that the engine never sees it.
 */
package com.brisato.lib.controller;

import android.view.InputDevice;
import android.view.InputEvent;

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

	/** Serves both the key and the motion events that the activity hands in. */
	public boolean handleExternalInput(InputEvent event) {
		return enabled && !paused
				&& (event.isFromSource(InputDevice.SOURCE_GAMEPAD) || event.isFromSource(InputDevice.SOURCE_JOYSTICK));
	}
}
