/*
 * Holds a piece of text with its x, y, width and height as final public fields, which can be read
 * directly or through the getters.
 */
package com.welvitro.index;

import java.awt.geom.Rectangle2D;

/**
 * A piece of text and the rectangle it covers on a page.
 */
public class TextRect {
	public final String text;
	public final float x;
	public final float y;
	public final float w;
	public final float h;

	public TextRect(String text, float x, float y, float w, float h) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public String getText() {
		return text;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getW() {
		return w;
	}

	public float getH() {
		return h;
	}

	/**
	 * Each call builds a new rectangle from the four floats.
	 */
	public Rectangle2D toRectangle2D() {
		return new Rectangle2D.Float(x, y, w, h);
	}
}
