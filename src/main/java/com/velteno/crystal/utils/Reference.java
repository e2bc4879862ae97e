/*
 * Holds one mutable value, so a callee can hand a result back through setData.
 */
package com.velteno.crystal.utils;

public class Reference<T> {
	T _data;

	public Reference() {
		_data = null;
	}
	
	public Reference(T data) {
		_data = data;
	}

	public T data() {
		return _data;
	}

	public void setData(T data) {
		_data = data;
	}
}
