/*
 * Holds a set of navigation fields: pending, confirmed and preload urls and tabs, a pending UI
 * element, the current screen description and tab, a navigation bar description, a dialog-close
 * flag and a stack of screen entries. It also writes them in a custom serialized form. writeObject
 * and readObject must visit the fields in exactly the same order. UI descriptions are stored only
 * by url and are looked up again through the session's fetch manager when read, so that manager
 * must be reachable whenever a state is restored.
 */
package com.velteno.crystal;

import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.serverdata.UIElement;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationState implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String            _pendingConfirmedUrl = null;

	private UIElement         _pendingUIElement    = null;

	private String            _pendingTab = null;
	private String            _pendingUrl = null;

	private String            _preloadUrl = null;
	private String            _preloadTab = null;

	private boolean           _suppressPopOnDialogClose = false;

	private UIDescription     _currentUIDescription     = null;
	private String            _currentTab               = null;

	private List<ScreenState> _urlStack                 = new ArrayList<ScreenState>();
	private UIDescription     _navigationBar;

	/**
	 * One entry of the url stack, written by writeObject as a whole object using default Java
	 * serialization.
	 */
	public static class ScreenState implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String             url;

		public int                viewToDisplay;
	}

	public NavigationState()
	{

	}

	/**
	 * Passes each value through its setter; preload tab and url stack are not parameters, so they
	 * keep their defaults of null and an empty list.
	 */
	public NavigationState(String pendingConfirmedUrl, UIElement pendingUIElement, String pendingTab,
			String pendingUrl, boolean suppressPopOnDialogClose, UIDescription currentUIDescription,
			String currentTab, String preloadUrl, UIDescription navigationBar)
	{
		super();

		setPendingConfirmedUrl(pendingConfirmedUrl);
		setPendingUIElement(pendingUIElement);
		setPendingTab(pendingTab);
		setPendingUrl(pendingUrl);
		setSuppressPopOnDialogClose(suppressPopOnDialogClose);
		setCurrentUIDescription(currentUIDescription);
		setCurrentTab(currentTab);
		setPreloadUrl(preloadUrl);
		setNavigationBar(navigationBar);
	}

	/**
	 * Reads the fields in the order writeObject wrote them, with no defaultReadObject call, so
	 * this method sets every field; one flag read out of place shifts every read after it.
	 */
	private void readObject(final ObjectInputStream stream) throws IOException, ClassNotFoundException
	{
		if (stream.readBoolean())
		{
			_pendingConfirmedUrl = (String) stream.readObject();
		}
		else
		{
			_pendingConfirmedUrl = null;
		}

		if (stream.readBoolean())
		{
			JSONObject json;
			String jsonStr = (String) stream.readObject();
			try
			{
				// The element was written as its toString text, which must parse as JSON; a parse
				// failure becomes an IOException, so the whole deserialization fails.
				json = new JSONObject(jsonStr);
			}
			catch (JSONException e)
			{
				throw new IOException("Error creating ui element from json");
			}
			_pendingUIElement = new UIElement(json);
		}
		else
		{
			_pendingUIElement = null;
		}

		if (stream.readBoolean())
		{
			_pendingTab = (String) stream.readObject();
		}
		else
		{
			_pendingTab = null;
		}

		if (stream.readBoolean())
		{
			_pendingUrl = (String) stream.readObject();
		}
		else
		{
			_pendingUrl = null;
		}

		if (stream.readBoolean())
		{
			_preloadUrl = (String) stream.readObject();
		}
		else
		{
			_preloadUrl = null;
		}

		if (stream.readBoolean())
		{
			_preloadTab = (String) stream.readObject();
		}
		else
		{
			_preloadTab = null;
		}

		_suppressPopOnDialogClose = stream.readBoolean();

		if (stream.readBoolean())
		{
			// Only the url was stored, so the description is whatever the session's fetch manager
			// returns for that url at read time.
			_currentUIDescription = (UIDescription) PrivateSession.sharedInstance().fetchManager()
					.serverDataForUrl((String) stream.readObject());
		}

		// Current tab has no presence flag: writeObject stores it directly, so a null written
		// there reads back as null.
		_currentTab = (String) stream.readObject();

		if (stream.readBoolean())
		{
			_navigationBar = (UIDescription) PrivateSession.sharedInstance().fetchManager()
					.serverDataForUrl((String) stream.readObject());
		}
		else
		{
			_navigationBar = null;
		}

		int count = stream.readInt();
		// Builds a fresh list of count entries, each read back as a ScreenState object.
		_urlStack = new ArrayList<ScreenState>();
		for (int i = 0; i < count; i++)
		{
			ScreenState ss = (ScreenState) stream.readObject();
			_urlStack.add(ss);
		}
	}

	/**
	 * Each nullable field is written as a presence flag and, only when that flag is true, its
	 * value. For example, if pending tab "home" is the only field set, this writes false, false,
	 * true, "home", false, false, then false for the dialog flag, false for the current
	 * description, a null current tab, false for the navigation bar and the int 0.
	 */
	private void writeObject(final ObjectOutputStream stream) throws IOException
	{

		boolean hasPendingConfirmedUrl = (_pendingConfirmedUrl != null);
		if (hasPendingConfirmedUrl)
		{
			stream.writeBoolean(hasPendingConfirmedUrl);
			stream.writeObject(_pendingConfirmedUrl);
		}
		else
		{
			stream.writeBoolean(false);
		}

		boolean hasUIElement = (_pendingUIElement != null);
		if (hasUIElement)
		{
			stream.writeBoolean(true);
			// Written as text rather than as an object, and readObject parses it back as JSON.
			stream.writeObject(_pendingUIElement.toString());
		}
		else
		{
			stream.writeBoolean(false);
		}

		boolean hasPendingTab = (_pendingTab != null);
		if (hasPendingTab)
		{
			stream.writeBoolean(hasPendingTab);
			stream.writeObject(_pendingTab);
		}
		else
		{
			stream.writeBoolean(false);
		}

		boolean hasPendingUrl = (_pendingUrl != null);
		if (hasPendingUrl)
		{
			stream.writeBoolean(hasPendingUrl);
			stream.writeObject(_pendingUrl);
		}
		else
		{
			stream.writeBoolean(false);
		}

		if (_preloadUrl != null)
		{
			stream.writeBoolean(true);
			stream.writeObject(_preloadUrl);
		}
		else
		{
			stream.writeBoolean(false);
		}

		boolean hasPreloadTab = (_preloadTab != null);
		if (hasPreloadTab)
		{
			stream.writeBoolean(true);
			stream.writeObject(_preloadTab);
		}
		else
		{
			stream.writeBoolean(false);
		}

		stream.writeBoolean(_suppressPopOnDialogClose);

		if (_currentUIDescription != null)
		{
			stream.writeBoolean(true);
			// Only the url is written; readObject resolves it back to a description.
			stream.writeObject(_currentUIDescription.url());
		}
		else
		{
			stream.writeBoolean(false);
		}

		stream.writeObject(_currentTab);

		boolean hasNavigationBar = (_navigationBar != null);
		stream.writeBoolean(hasNavigationBar);
		if (hasNavigationBar)
		{
			stream.writeObject(_navigationBar.url());
		}

		int count = _urlStack.size();
		stream.writeInt(count);
		for (int i = 0; i < count; i++)
		{
			stream.writeObject(_urlStack.get(i));
		}
	}

	/**
	 * Builds the copy through the constructor, so the UIElement and UIDescription objects are
	 * shared with this state rather than duplicated; the copy has its own empty url stack and a
	 * null preload tab.
	 */
	public Object clone()
	{
		return new NavigationState(pendingConfirmedUrl(), pendingUIElement(), pendingTab(), pendingUrl(),
				suppressPopOnDialogClose(), currentUIDescription(), currentTab(), preloadUrl(), navigationBar());
	}

	public String currentTab()
	{
		return _currentTab;
	}

	public UIDescription currentUIDescription()
	{
		return _currentUIDescription;
	}

	public UIDescription navigationBar()
	{
		return _navigationBar;
	}

	public String pendingConfirmedUrl()
	{
		return _pendingConfirmedUrl;
	}

	public String pendingTab()
	{
		return _pendingTab;
	}

	public UIElement pendingUIElement()
	{
		return _pendingUIElement;
	}

	public String pendingUrl()
	{
		return _pendingUrl;
	}

	public String preloadTab()
	{
		return _preloadTab;
	}

	public String preloadUrl()
	{
		return _preloadUrl;
	}

	/**
	 * Clears the nine fields the constructor takes; preload tab and the url stack keep their
	 * current values.
	 */
	public void reset()
	{
		setPendingConfirmedUrl(null);
		setPendingUIElement(null);
		setPendingTab(null);
		setPendingUrl(null);
		setSuppressPopOnDialogClose(false);
		setCurrentUIDescription(null);
		setCurrentTab(null);
		setPreloadUrl(null);
		setNavigationBar(null);
	}

	public void setCurrentTab(String currentTab)
	{
		_currentTab = currentTab;
	}

	public void setCurrentUIDescription(UIDescription currentUIDescription)
	{
		_currentUIDescription = currentUIDescription;
	}

	public void setNavigationBar(UIDescription navigationBar)
	{
		_navigationBar = navigationBar;
	}

	public void setPendingConfirmedUrl(String pendingConfirmedUrl)
	{
		_pendingConfirmedUrl = pendingConfirmedUrl;
	}

	public void setPendingTab(String pendingTab)
	{
		_pendingTab = pendingTab;
	}

	public void setPendingUIElement(UIElement pendingUIElement)
	{
		_pendingUIElement = pendingUIElement;
	}

	public void setPendingUrl(String pendingUrl)
	{
		_pendingUrl = pendingUrl;
	}

	public void setPreloadTab(String preloadTab)
	{
		_preloadTab = preloadTab;
	}

	public void setPreloadUrl(String preloadUrl)
	{
		_preloadUrl = preloadUrl;
	}

	public void setSuppressPopOnDialogClose(boolean suppressPopOnDialogClose)
	{
		_suppressPopOnDialogClose = suppressPopOnDialogClose;
	}

	public boolean suppressPopOnDialogClose()
	{
		return _suppressPopOnDialogClose;
	}

	/**
	 * Returns the live list, not a copy, so any change made through it changes this state's stack.
	 */
	public List<ScreenState> urlStack()
	{
		return _urlStack;
	}
}
