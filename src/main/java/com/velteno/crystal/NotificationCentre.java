/*
 * Dispatches named events to registered receivers, holding each receiver only through a weak
 * reference so that registration does not keep it alive. Receivers are listed per event name in a
 * map. Those registered under ALL_EVENTS also get every raised event, after the event's own
 * receivers. Cleared references are pruned during raising or removal, and an event's entry is
 * dropped once its list becomes empty.
 */
package com.velteno.crystal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class NotificationCentre
{
	/**
	 * Created once in the static block and returned by sharedInstance, though the public
	 * constructor also allows separate centres.
	 */
	private static NotificationCentre _instance;
	public static final String ALL_EVENTS = "*";
	
	private LinkedHashMap<String, ArrayList<WeakReference<NotificationReceiver>>> _observers;
	
	static
	{
		_instance = new NotificationCentre();
	}
	
	public NotificationCentre()
	{
		_observers = new LinkedHashMap<String, ArrayList<WeakReference<NotificationReceiver>>>();
	}
	
	/**
	 * Compares by identity and assumes the event's list already exists, which addObserver ensures
	 * before calling it.
	 */
	private boolean eventAlreadyContainsObserver(String event, NotificationReceiver observer)
	{
		boolean result = false;
		
		for (WeakReference<NotificationReceiver> wr : _observers.get(event))
		{
			NotificationReceiver r = wr.get();
			if (r == observer)
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	private void raiseNotifications(String event, Object data)
	{
		ArrayList<WeakReference<NotificationReceiver>> observers = _observers.get(event);
		if (observers != null)
		{
			// Iterates over a copy so that a receiver may add or remove observers inside
			// onNotification, and so that cleared references can be removed from the real list
			// during the loop.
			@SuppressWarnings("unchecked")
			ArrayList<WeakReference<NotificationReceiver>> copy = (ArrayList<WeakReference<NotificationReceiver>>) observers.clone();
			for (WeakReference<NotificationReceiver> wr : copy)
			{
				NotificationReceiver receiver = wr.get();
				if (receiver != null)
				{
					receiver.onNotification(event, data);
				}
				else
				{
					observers.remove(wr);
				}
			}
			if (observers.isEmpty())
				_observers.remove(event);
		}
		
		observers = _observers.get(ALL_EVENTS);
		if (observers != null)
		{
			@SuppressWarnings("unchecked")
			ArrayList<WeakReference<NotificationReceiver>> copy = (ArrayList<WeakReference<NotificationReceiver>>) observers.clone();
			for (WeakReference<NotificationReceiver> wr : copy)
			{
				NotificationReceiver receiver = wr.get();
				if (receiver != null)
				{
					receiver.onNotification(event, data);
				}
				else
				{
					observers.remove(wr);
				}
			}
		}
	}
	
	public static NotificationCentre sharedInstance()
	{
		return _instance;
	}
	
	/**
	 * Returns true when the observer was added, and false when the same instance is already
	 * registered for that event.
	 */
	public boolean addObserver(String event, NotificationReceiver observer)
	{
		boolean result = false;
		
		if (!_observers.containsKey(event))
		{
			_observers.put(event, new ArrayList<WeakReference<NotificationReceiver>>());
		}
		
		WeakReference<NotificationReceiver> wr = new WeakReference<NotificationReceiver>(observer);
		if (!eventAlreadyContainsObserver(event, observer))
		{
			_observers.get(event).add(wr);
			result = true;
		}
		
		return result;
	}
	
	public void raiseNotification(String event, Object data)
	{			
		raiseNotifications(event, data);
	}
	
	public void removeObserver(NotificationReceiver observer)
	{
		// Takes a snapshot of the keys first, because each per-event removal may delete its map
		// entry, which would break iteration over the live key set.
		String[] keys = new String[_observers.keySet().size()];
		
		keys = _observers.keySet().toArray(keys);
		for (int i = 0; i < keys.length; i++)
			removeObserver(keys[i], observer);
	}
	
	public void removeObserver(String event, NotificationReceiver observer)
	{
		ArrayList<WeakReference<NotificationReceiver>> observers = _observers.get(event);
		if (observers != null)
		{
			for (int i = 0; i < observers.size(); i++)
			{
				NotificationReceiver receiver = observers.get(i).get();
				// Removes the first match, and the cleared references met on the way to it.
				if (receiver == null || receiver.equals(observer))
				{
					observers.remove(i--);
					if (receiver != null)
						break;
				}
			}
			
			if (observers.isEmpty())
				_observers.remove(event);
		}
	}
}
