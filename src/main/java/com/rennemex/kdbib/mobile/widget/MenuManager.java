package com.rennemex.kdbib.mobile.widget;

/**
 * Makes dropdown menus one set: opening one closes the others.
 */
public class MenuManager {

	public static void group(DropdownMenu... menus) {
		for (DropdownMenu menu : menus) {
			// Every menu holds the same array, itself included. A later group call replaces a
			// menu's earlier set.
			menu.group = menus;
		}
	}
}
