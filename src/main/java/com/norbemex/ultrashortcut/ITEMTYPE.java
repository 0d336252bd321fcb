package com.norbemex.ultrashortcut;

/**
 * Values stored in DisplayData.spec. Other code compares spec with 0 directly, so these numbers
 * must stay as they are.
 */
public class ITEMTYPE {
	public final static int APPS=0;
	public final static int CONTACTS=1;
}
