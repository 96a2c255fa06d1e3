/*
 * Holds one string given at construction and returns it unchanged.
 */
package com.lorrero.presence.a;

public class LabelHolder {
	String text;
	public LabelHolder(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
