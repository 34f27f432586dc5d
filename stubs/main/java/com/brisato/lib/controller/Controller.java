/*
 * Stand-in for the game-controller library, which is not here.
 */
package com.brisato.lib.controller;

import android.content.Context;

public class Controller {
	public static ControllerService getControllerService(Context context) {
		return new ControllerService();
	}
}
