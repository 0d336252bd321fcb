/*
 * Holds the floating icon's saved pixel offsets, x and y.
 */
package com.norbemex.ultrashortcut;

import java.io.Serializable;

public class MovePos implements Serializable{
	public int x = 0;
	public int y = 0;
}
