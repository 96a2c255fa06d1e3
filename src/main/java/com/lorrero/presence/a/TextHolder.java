/*
 * Wraps a single message string, set once by the constructor and read back.
 */
package com.lorrero.presence.a;

public class TextHolder {
	String text;
	public String getText() {
		return text;
	}
	public TextHolder(String message) {
		text = message;
	}
}
