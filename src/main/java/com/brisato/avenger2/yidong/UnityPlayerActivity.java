/*
 * Adds nothing and runs UnityPlayerNativeActivity's behavior unchanged under another class name.
 */
package com.brisato.avenger2.yidong;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
