/*
 * Stand-in for the game-controller library's error, which is not here.
 */
package com.brisato.lib.controller;

public class ControllerServiceException extends Exception {
	private static final long serialVersionUID = 1L;
}
