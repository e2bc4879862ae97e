/*
 * Callback interface that NotificationCentre calls with each raised event name and its data.
 */
package com.velteno.crystal;

public interface NotificationReceiver
{
	public abstract void onNotification(String event, Object data);
}
