/*
 * Serializable grid item: an app by package name, or a contact by id and phone number.
 */
package com.norbemex.ultrashortcut;

import java.io.Serializable;

public class DisplayData implements Serializable{
	public String sTitle;	
	public int spec;
	public String packagename;	
	public long contact_id;
	public String phonenumber;
	public final static int dummy1=0;
	public final static int dummy2=1;
}
