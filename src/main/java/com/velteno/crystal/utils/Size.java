/*
 * Holds a mutable integer width and height. IOSUtils.scaleSize rewrites both fields in place, so
 * shared instances change.
 */
package com.velteno.crystal.utils;

public class Size 
{
	private int _w = 0;
	private int _h = 0;
	
	public Size(int nWidth, int nHeight)
	{
		this.setWidth(nWidth);
		this.setHeight(nHeight);
	}
	
	public int height() {
		return this._h;
	}

	public void setHeight(int nHeight) {
		this._h = nHeight;
	}
	
	public void setWidth(int width) {
		this._w = width;
	}

	public int width() {
		return this._w;
	}
}
