package com.norbemex.ultrashortcut;

/**
 * Values stored in DisplayData.spec. Saved lists hold these numbers, so they must stay as they
 * are.
 */
public class ITEMTYPE {
	public final static int APPS=0;
	public final static int CONTACTS=1;
}
