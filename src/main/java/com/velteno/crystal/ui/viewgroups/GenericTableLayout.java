package com.velteno.crystal.ui.viewgroups;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.velteno.crystal.NavigationController;
import com.velteno.crystal.NotificationCentre;
import com.velteno.crystal.NotificationReceiver;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.form.FormModel;
import com.velteno.crystal.form.FormModelHeap;
import com.velteno.crystal.http.FetchManagerResourceStatus;
import com.velteno.crystal.http.ReachabilityStatus;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.activities.GlobalNavigationActivity;
import com.velteno.crystal.ui.skinning.SkinnedItemRenderer;
import com.velteno.crystal.ui.skinning.SkinnedView;
import com.velteno.crystal.ui.theming.ThemeDescription;
import com.velteno.crystal.ui.theming.ThemeDescriptionItem;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.ui.theming.interfaces.ISkinnedViewDelegate;
import com.velteno.crystal.utils.ContactUtils;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.DictionaryUtils;
import com.velteno.crystal.utils.HardwareUtils;
import com.velteno.crystal.utils.NotificationUtils;
import com.velteno.crystal.utils.Size;
import com.velteno.crystal.utils.StringUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GenericTableLayout extends RelativeLayout {
	public static final String GENERIC_TABLE_VIEW_LINK_NOTIFICATION = "tablelink";

	/**
	 * The navigation controller is held weakly, so globalNav() can return null once it has been
	 * collected.
	 */
	private WeakReference<NavigationController> _navRef = null;
	private boolean _initialDescriptionRequested = false;

    private GenericTableLayoutInner _inner = null;
   
    public GenericTableLayout(Context context, UIDescription d, FormModel formModel, int cacheColorHint, NavigationController nav) {
    	this(context, d, formModel, cacheColorHint, nav, null);
    }

    public GenericTableLayout(Context context, UIDescription d, FormModel formModel, int cacheColorHint, NavigationController nav, ISkinnedViewDelegate skinnedViewDelegate) {
        super(context);
        setGlobalNav(nav);

        _inner = new GenericTableLayoutInner(context, d, formModel, cacheColorHint, skinnedViewDelegate);
        addView(_inner, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private NavigationController globalNav() {
    	return _navRef != null ? _navRef.get() : null;
    }
    
    private void setGlobalNav(final NavigationController nav) {
    	_navRef = new WeakReference<NavigationController>(nav);
    }
    
    public void addBorder(final ImageView iv, int left, int top, int right, int bottom) {
        // The border view is added after the inner list, so it is drawn above the list.
        LayoutParams params = (LayoutParams)getLayoutParams();
        setLayoutParams(params);

        // add the view again so that it is above the 'inner' view
        addView(iv, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }


	public void cleanup() {
		cleanup(true);
	}

	public void cleanup(boolean globalNavShouldHideBusy) {
		_inner.cleanup(globalNavShouldHideBusy);
	}

	private class CellDescription {
		public CellDescription(Rect frame, ThemeDescription themeDesc, UIElement uiElement) {
			this.frame = frame;
			this.themeDescription = themeDesc;
			this.uiElement = uiElement;
		}
		public ThemeDescription	themeDescription;
		public UIElement		uiElement;
		public Rect				frame;
	};

	public Rect frameForItemAt(int idx) {
		CellDescription cd = _inner._items.get(idx);

		int h = cd.frame.height();

		if (DLog.isDebugLoggingEnabled()) { DLog.debug("UNUSED", "h is " + h); }

		return new Rect(cd.frame.left, cd.frame.top, cd.frame.right, cd.frame.bottom);
	}

	public int getCount() {
		return _inner.getCount();
	}

	public int heightIWishedICouldBe(float scale) {
		return _inner.heightIWishedICouldBe(scale);
	}

	public GenericTableLayoutInner inner() {
		return _inner;
	}

	public void openUrlString(String url, UIElement uie) {
		_inner.openUrlString(url, uie);
	}

	public void redraw() {
		_inner.redraw();
	}

	public void scrollViewToVisible(int nRow) {
		_inner.setSelection(nRow);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

	public void setLayoutParams(boolean borderVisible, RelativeLayout.LayoutParams outerParams) {
    	if (! borderVisible) {
    		setLayoutParams(outerParams);
    	} else {
    		// With a border, the outer view is 12 px wider than requested and the inner list is 6
    		// px in from every edge. For example, a 300x400 request gives a 312x400 outer view and
    		// a 300x388 inner list.
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(outerParams.width + 12, outerParams.height);
            lp.setMargins(outerParams.leftMargin, outerParams.topMargin, outerParams.rightMargin, outerParams.bottomMargin);
            setLayoutParams(lp);

            if (_inner != null) {
            	// The inner list gets the requested width and 12 px less height, so it fits inside
            	// the 6 px margins on top and bottom.
            	RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(outerParams.width, outerParams.height - 12);
            	innerParams.setMargins(6, 6, 6, 6);
            	_inner.setLayoutParams(innerParams);
            }
    	}
	}

	public void setUIDescription(UIDescription d) {
		_inner.setUIDescription(d);
	}

	public void setUIDescription(UIDescription d, boolean andRedraw) {
		_inner.setUIDescription(d, andRedraw);
	}

	public void stopReload() {
		// Makes the next makeInitialRequest skip its delayed refetch once.
		_inner._canReloadCache = false;
	}

	public UIDescription uiDescription() {
		return _inner.uiDescription();
	}

    public class GenericTableLayoutInner extends ListView implements NotificationReceiver {

    	private static final String TAG = "GenericTableLayoutInner";
    	private boolean _doneInitialScroll = false;
    	/**
    	 * The delegate is held weakly and is re-read each time a row is bound.
    	 */
    	private WeakReference<ISkinnedViewDelegate> _skinnedViewDelegate = new WeakReference<ISkinnedViewDelegate>(null);
    	private UIDescription _uiDescription = null;
    	private ArrayList<CellDescription> _items = new ArrayList<CellDescription>();
    	private FormModel _formModel = null;

    	private OnClickListener _tableRowClickListener = new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(getWindowToken(), 0);
    			SkinnedView skinnedView = (SkinnedView)v;

    			// Internal selectitem mechanism, does not cause network link to open, this simply changes the value of the checkbox
    			// in the form model.
    			UIElement uiElement = skinnedView.uiElement();
    			String href = uiElement.href();
    			if (href.compareTo("crystal://selectitem") == 0) {
    				skinnedView.toggleSwitch();
    			} else {
    				List<Object> usageInfo = null;
    				String yesNoConfirmationMessage = null;

					if (uiElement != null) {
						yesNoConfirmationMessage = uiElement.yesNoConfirmation();
						usageInfo = uiElement.usage();
					}

    				//then log the tapping if necessary
    				if (usageInfo != null) {
    					PrivateSession.sharedInstance().dataStore().logUsageData(usageInfo);
    				}

					if (yesNoConfirmationMessage != null) {
						// When a confirmation message is set, the link is not opened here. The
						// element is handed to the dialog instead.
						globalNav().showModalTwoButtonDialog("Confirmation", yesNoConfirmationMessage, "Yes", "No", uiElement);
					} else {
						if (!StringUtils.isNullOrEmpty(href)) {
							openUrlString(href, uiElement);
						}
					}
    			}
    		}
    	};

    	BaseAdapter _adapter = new BaseAdapter() {

    		@Override
    		public boolean areAllItemsEnabled() {
    			return false;
    		}

    		@Override
    		public int getCount() {
    			return _items.size();
    		}

    		@Override
    		public Object getItem(int position) {
    			return null;
    		}

    		@Override
    		public long getItemId(int position) {
    			return position;
    		}

    		@Override
    		public View getView(int position, View convertView, ViewGroup parent) {
    			CellDescription item = _items.get(position);
    			Rect frame = new Rect(item.frame.left, item.frame.top, item.frame.right, item.frame.bottom);
    			
    			float xScale = 1.0f;
    			// Phones scale the skin horizontally to the list width. Tablets keep a scale of
    			// 1.0.
    			if (!HardwareUtils.isTablet(getContext())) {
        			xScale = SkinnedView.xScaleForWidthWithSkin(getWidth(), frame.bottom, item.themeDescription, getContext());    				
    			}
    			
    			if (item.themeDescription.isStretchy()) {
    				ThemeDescriptionItem stretchy = item.themeDescription.stretchy();

    				int stretchyLeft = (int)(stretchy.unscaledX() * xScale);
    				int stretchyRight = (int)(stretchyLeft + stretchy.unscaledWidth() * xScale);

    				if (stretchy != null) {
    					String stretchyValue = item.uiElement.stringForField(stretchy.id());
    					// The wrap width is the stretchy field's scaled width, so the text height
    					// depends on the same xScale as the row.
    					int targetHeight = SkinnedItemRenderer.heightForStretchyText(stretchyValue, stretchyRight - stretchyLeft, stretchy.unscaledSize() * xScale);
    					
    					int targetDelta = (int)(stretchy.unscaledY() * xScale);
    					// A stretchy row is as tall as its wrapped text plus the top inset counted
    					// twice, once above and once below. For example, inset 10 and text 35 give
    					// 55.
    					int y = targetDelta + targetHeight + targetDelta;

    					frame.bottom = y;
    				}
    			}

    			// A new SkinnedView is built only when there is no recycled view. A recycled
    			// convertView is assumed to be a SkinnedView and is re-bound to this row's element
    			// and size.
    			if (convertView == null) {
    				LayoutParams params = new LayoutParams(frame.right, frame.bottom);
    				SkinnedView subView = new SkinnedView(getContext(), item.uiElement, item.themeDescription, _formModel, false, params);
    				if (skinnedViewDelegate() != null) {
    					subView.setDelegate(skinnedViewDelegate());
    				}

    				// An impression is logged every time a row is bound, so rows that scroll back
    				// into view are logged again.
    				if (subView != null && subView.uiElement() != null) {
    					PrivateSession.sharedInstance().dataStore().logImpressionData(subView.uiElement(), true);
    				}
    				convertView = subView;
    			} else {
    				SkinnedView subView = (SkinnedView)convertView;
    				subView.setUiElementAndSkinDescription(item.themeDescription, item.uiElement);
    				subView.setSize(frame.width(), frame.height());
    				if (skinnedViewDelegate() != null) {
    					subView.setDelegate(skinnedViewDelegate());
    				}

    				if (subView != null && subView.uiElement() != null) {
    					PrivateSession.sharedInstance().dataStore().logImpressionData(subView.uiElement(), true);
    				}
    			}

    			return convertView;
    		}

    		@Override
    		public boolean isEnabled(int position) {
    			// Rows without an href cannot be selected or clicked.
    			String href = _items.get(position).uiElement.href();
    			return !StringUtils.isNullOrEmpty(href);
    		}

    	};

    	private boolean _canReloadCache = true;
    	
    	Runnable _refreshMutableDescription = new Runnable() {
    		@Override
    		public void run() {

    			try {
    				// The fetch can run after cleanup has begun. A NullPointerException at that
    				// point is logged and ignored.
    				PrivateSession.sharedInstance().fetchManager().queueServerData(GenericTableLayoutInner.this._uiDescription, FetchPriority.AwaitingDisplay, 0);
    			} catch (NullPointerException nullPointer) {
    				if (DLog.isInfoLoggingEnabled()) { DLog.info("GenericTableLayout","Ignoring null pointer in fetch request because we are closing down", nullPointer); }
    			}

    		}
    	};

    	class SelectorDrawable extends StateListDrawable {
    		@Override
    		public void draw(Canvas canvas) {
    			Rect bounds = getBounds();
    			Paint colorbox = new Paint();
    			// The selector paints the pressed row with white at alpha 150 of 255, drawn on top
    			// of the row.
    			colorbox.setColor(Color.argb(150, 255, 255, 255));
    			canvas.drawRect(bounds, colorbox);
    		}
    	}

    	public GenericTableLayoutInner(Context context, UIDescription d, FormModel formModel, int cacheColorHint, ISkinnedViewDelegate skinnedViewDelegate) {
    		super(context);

    		setSkinnedViewDelegate(skinnedViewDelegate);
    		_formModel = formModel;

    		setCacheColorHint(cacheColorHint);

    		setUIDescription(d);
    		setAdapter(_adapter);
    		setSelector(new SelectorDrawable());
    		setDrawSelectorOnTop(true);
    		setDivider(null);
    		setOnTouchListener(new OnTouchListener() {
    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				return false;
    			}
    		});
    		setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// call the clicklistener on the inner.
    				_tableRowClickListener.onClick(view);
    			}
    		});

    		// The observer is removed before it is added, so this list is registered once, under
    		// its description's url.
    		NotificationCentre.sharedInstance().removeObserver(this);
    		NotificationCentre.sharedInstance().addObserver(uiDescription().url(), this);
    		setUIDescription(d);
    	}
    	
    	private void removeUnsupportedElements(UIDescription d) {
    		Context currentContext = globalNav().delegate().context();
    		
			if (!HardwareUtils.hasCamera(currentContext)) {
				d.removeItemWithFormId("imagesubmitcamera");
			}
			
			PackageManager pm = currentContext.getPackageManager();
			
			//telephony is here if we have phone support... 
			boolean phoneSupported = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
			if (!phoneSupported) {
				d.removeItemWithFormId("submitcontactsnumbers");
			}
    	}
    	
    	private void setAllSwitchesToOn() {
    		for (String key : _formModel.allKeys()) {
    			Object value = _formModel.dataForKey(key);
    			// Only Integer values count as switches, and they are set to 1.
    			if (value instanceof Integer) {
    				_formModel.putDataForKey(key, new Integer(1));
    			}
    		}
    		
    		_adapter.notifyDataSetChanged();
    	}

    	private void setSkinnedViewDelegate(ISkinnedViewDelegate delegate) {
    		_skinnedViewDelegate = new WeakReference<ISkinnedViewDelegate>(delegate);
    	}

    	private ISkinnedViewDelegate skinnedViewDelegate() {
    		return _skinnedViewDelegate.get();
    	}

    	public void addItems() {
    		_items.clear();
    		assert(uiDescription() != null);

    		if (DLog.isDebugLoggingEnabled()) { DLog.debug("GenericTableViewController", "GenericTableViewController::addItems(), UIDescription = \n" + uiDescription().toString()); }

    		UIDescription uiDescription = uiDescription();
    		
    		// Camera and telephony items are removed before the rows are counted, so devices
    		// without that hardware never show those rows.
    		removeUnsupportedElements(uiDescription);

    		// Only group 0 of the description becomes rows.
    		int rowCount = uiDescription.itemsInGroup(0);
    		for (int row = 0; row < rowCount; row++) {

    			String id = uiDescription.elementTypeForItemInGroup(0, row);
    			try {
    				ThemeDescription themeDesc;
    				themeDesc = Theming.instance(getContext()).getSkinDescription(id);
    				themeDesc.setMaintainsAspectRatio(false);
    				Size size = themeDesc.viewSize(getContext());
    				float fitWidth = getWidth();

    				// Before the first layout, getWidth() is 0, so the layout params width is used
    				// instead. A value of -1 is MATCH_PARENT, which is not a pixel width, so the
    				// outer view's params are tried next.
    				if (fitWidth == 0) {
						fitWidth = getLayoutParams().width;

						// if neither the width nor the layout params width is usable, fall back to the parent view's layout params
						if (fitWidth == 0 || fitWidth == -1) {
	    					try {
	    						fitWidth = GenericTableLayout.this.getLayoutParams().width;
	    					} catch (NullPointerException npe) {
	    					}
						}
					}

    				// Each row is the skin size scaled to the list width. For example, a 320x40
    				// skin in a 480 px list gives scale 1.5 and a row height of 60.
    				float scale = fitWidth / size.width();
    				int height = (int)(size.height() * scale);

    				Rect frame = new Rect(0,0, (int)fitWidth, height);
    				UIElement uiElement = uiDescription.elementForItemInGroup(0, row);
    				_items.add(new CellDescription(frame, themeDesc, uiElement));
    			} catch (IOException e) {
    				if (DLog.isErrorLoggingEnabled())
    					DLog.error(TAG, "Error reading the skin of row " + row, e);
    			}
    		}

    		_adapter.notifyDataSetChanged();

    		// scroll us to the position.
    		if (!_doneInitialScroll) {
    			// The saved history scroll position is restored only on the first build. It is
    			// then reset to 0 so later pages start at the top.
    			int scrollPosition = globalNav().historyScrollPosition();
    			_inner.setSelection(scrollPosition);
    			globalNav().setHistoryScrollPosition(0);
    			_doneInitialScroll = true;
    		}
    	}

    	public void cleanup(boolean globalNavShouldHideBusy) {
    		// Pending refreshes are removed before the runnable is nulled, so a queued refresh
    		// cannot run after cleanup.
    		removeCallbacks(_refreshMutableDescription);
    		_refreshMutableDescription = null;
    		if (globalNavShouldHideBusy) {
    			globalNav().hideBusy();
    		}
    		NotificationCentre.sharedInstance().removeObserver(this);

    		for (int index = 0; index < getChildCount(); index++) {
    			View view = getChildAt(index);
    			if (view instanceof SkinnedView) {
    				SkinnedView skinnedView = (SkinnedView)view;
    				skinnedView.cleanup();
    			}
    		}
    	}

    	public int heightIWishedICouldBe(float scale) {
    		// non-stretchy rows use their unscaled height times the given scale,
    		// stretchy rows use the height of their text.

    		int h = 0;
    		if (_items != null && _items.size() > 0) {
    			for (Iterator<CellDescription> iterator = _items.iterator(); iterator.hasNext();) {
    				CellDescription cellDescription = iterator.next();

    				if (!cellDescription.themeDescription.isStretchy()) {
        				// Non-stretchy rows add their unscaled skin height times the scale.
        				h += cellDescription.themeDescription.unscaledViewSize().height() * scale;
    				} else {
    					ThemeDescriptionItem stretchy = cellDescription.themeDescription.stretchy();
    					
    					float xScale = 1.0f;

    					int stretchyLeft = (int)(stretchy.unscaledX() * xScale);
    					int stretchyRight = (int)(stretchyLeft + stretchy.unscaledWidth() * xScale);

    					if (stretchy != null) {
    						String stretchyValue = cellDescription.uiElement.stringForField(stretchy.id());
    						int targetHeight = SkinnedItemRenderer.heightForStretchyText(stretchyValue, stretchyRight - stretchyLeft, stretchy.unscaledSize() * xScale);
    						
    						int targetDelta = (int)(stretchy.unscaledY() * xScale);
    						int y = targetDelta + targetHeight + targetDelta;

    						h += y;
    					}

    				}
    			}
    		}

    		// add on our internal bottom padding...
    		if (HardwareUtils.isTablet(getContext())) { h += 12.0f * scale; }
    		return h;
    	}

		public void makeInitialRequest(boolean suppressCachingHint) {

			// The initial request runs once until resetLayout clears the flag.
			if (!_initialDescriptionRequested) {
				_initialDescriptionRequested = true;

				if (!uiDescription().dataAvailable()) {
					// need to queue ServerData, we do not have the necessary data stored yet
					PrivateSession.sharedInstance().fetchManager().queueServerData(uiDescription(), FetchPriority.AwaitingDisplay, 0);
				} else {
					
					// Mutable cached data is shown at once, and a refetch is queued 1000 ms later.
					// When cache reload is turned off, one refetch is skipped and reload is turned
					// back on for the next call.
					if (uiDescription().dataAvailable() && uiDescription().isCacheControlMutable() && !suppressCachingHint) {
						
						if (_canReloadCache) {
							postDelayed(_refreshMutableDescription, 1000);
						} else {
							_canReloadCache = true;
						}
					}

					// have data, set the ui description object
					setUIDescription(uiDescription());
					addItems();
					globalNav().hideBusy();
				}
			}
		}

    	@Override
    	public void onNotification(String event, Object data) {
    		if (DLog.isInfoLoggingEnabled()) { DLog.info("GenericTableLayoutInner", "onNotification - notified with event " + event); }

			FetchManagerResourceStatus status;

    		// Fetch status is handled only for events that match this description's url. The
    		// activate-ui prefetch below runs for every event.
    		if (event.compareTo(uiDescription().url().toString()) == 0) {
    			if (DLog.isInfoLoggingEnabled()) { DLog.info("GenericTableLayoutInner", "onNotification - handling event " + event); }
    			status = NotificationUtils.resourceStatus(data);

    			if (status == FetchManagerResourceStatus.ResourceAvailable) {
    				if (DLog.isInfoLoggingEnabled()) { DLog.info("GenericTableLayoutInner", "onNotification - FetchManagerResourceStatus.ResourceAvailable " + event); }

    				if (event != null) {
    					setUIDescription((UIDescription)PrivateSession.sharedInstance().fetchManager().serverDataForUrl(event));
    					globalNav().setCurrentUIDescription(uiDescription());

    					addItems();

    					if (uiDescription().isCacheControlUpdateGlobalNav()) {
    						globalNav().delegate().loadMainUIDescription();
    					}

    					if (uiDescription().isCacheControlSwitchedUser()) {
    						PrivateSession.sharedInstance().loginHandler().userWasSwitched();
    					}

    					if (data instanceof Map<?,?>) {
    						Map<String, Object> extraData = (Map<String, Object>)data;
    						if (extraData != null) {
    							Object value = DictionaryUtils.safeGet(extraData, "waspost");
    							// After a successful POST, the stored form model for the source
    							// url is dropped.
    							if (value instanceof Boolean && ((Boolean)value) == true) {
    								FormModelHeap.instance().remove(uiDescription().sourceUrl());
    							}
    						}
    					}
    				}


    			} else if (status == FetchManagerResourceStatus.ResourceUnavailable || status == FetchManagerResourceStatus.BadRequest) {
    				if (DLog.isErrorLoggingEnabled()) { DLog.error("GenericTableLayoutInner", "onNotification - FetchManagerResourceStatus.ResourceUnAvailable or BadRequest" + event); }
    				// On failure this list stops observing the url, so a later notification for it
    				// is not handled here.
    				NotificationCentre.sharedInstance().removeObserver(event,this);
    				// warn the end user their data could not be retrieved.
    				globalNav().showModalInternetConnectionErrorDialog();
    			}

    			// now tell the global nav so it can do special handling
    			globalNav().onNotification(event, data);
    			// The busy indicator is hidden only after a successful load. On failure, the error
    			// dialog is shown instead.
    			if (status == FetchManagerResourceStatus.ResourceAvailable) {
    				globalNav().hideBusy();
    			}
    		}

    		if (_uiDescription != null && _uiDescription.containsActivateUi()) {
    			// attempt to prefetch
    			ReachabilityStatus reachabilityStatus = PrivateSession.sharedInstance().reachability().status();
    			if (reachabilityStatus != ReachabilityStatus.NoConnection) {
    				PrivateSession.sharedInstance().fetchManager().attemptToPrefetchTabs();

    				Activity currentActivity = PrivateSession.sharedInstance().currentActivity();

    				if (currentActivity instanceof GlobalNavigationActivity) {
    					GlobalNavigationActivity globalNavigationActivity = (GlobalNavigationActivity)currentActivity;
    					if (globalNavigationActivity != null) {
    						globalNavigationActivity.loadMainUIDescription();
    					}
    				}
    			}
    		}
    	}

    	@Override
    	public void onSizeChanged(int w, int h, int oldw, int oldh)
    	{
    		super.onSizeChanged(w, h, oldw, oldh);

    		// Row frames depend on the list width, so they are rebuilt when the size changes. This
    		// happens only once rows exist.
    		if (_items != null && _items.size() > 0) {
    			addItems();
    		}
    	}

    	public void openUrlString(String url, UIElement uie) {
    		String formSubmitType = uie.formId();

    		Map<String, Object> data = new HashMap<String, Object>();
    		data.put("url", url);
    		data.put("sourceurl", uiDescription().originalUrl());

    		if (!StringUtils.isNullOrEmpty(url) && url.compareTo("crystal://selectall") == 0) {
    			setAllSwitchesToOn();
    		} else {
    			if (!StringUtils.isNullOrEmpty(formSubmitType)) {
    				if (formSubmitType.compareTo("submit") == 0) {
    					data.put("formsubmit", "");
    					data.put("nostackpush", "");

    				} else if (formSubmitType.compareTo("submiturlencoded") == 0) {
    					data.put("formsubmiturlencoded", "");
    					data.put("nostackpush", "");

    				} else if (formSubmitType.compareTo("imagesubmitcamera") == 0) {
    					data.put("imagesubmitcamera", "");
    					data.put("nostackpush", "");

    				} else if (formSubmitType.compareTo("imagesubmitlibrary") == 0) {
    					data.put("imagesubmitlibrary", "");
    					data.put("nostackpush", "");

    				} else if (formSubmitType.compareTo("submitcontacts") == 0 || formSubmitType.compareTo("submitcontactsext") == 0) {
    					List<Object> array = ContactUtils.arrayOfUserContactEmails(getContext());
    					// A contacts submit is flagged only when at least one contact was found.
    					// Otherwise the notification is still raised without formsubmit.
    					if (array.size() > 0) {
    						_formModel.putDataForKey("contacts", array);
    						data.put("formsubmit", "");
    					}

    				} else if (formSubmitType.compareTo("submitcontactsextv2") == 0) {
						Map<String, Object> dictionary = ContactUtils.dictionaryOfContactNamesAndEmails(getContext());
						if (dictionary.size() > 0) {
							_formModel.putDataForKey("contacts", dictionary);
							data.put("formsubmit", "");
						}

						//only if we have a telephony system
					} else if (formSubmitType.compareTo("submitcontactsnumbers") == 0) {
						Map<String, Object> dictionary = ContactUtils.dictionaryOfContactNamesAndNumbers(getContext());
						if (dictionary.size() > 0) {
							_formModel.putDataForKey("contacts", dictionary);
							data.put("formsubmit", "");
						}
					}
				}

    			NotificationCentre.sharedInstance().raiseNotification(GENERIC_TABLE_VIEW_LINK_NOTIFICATION, data);
    		}
    	}

    	public void redraw() {
    		addItems();
    	}

    	public void resetLayout(final boolean canReloadCache) {
    		_initialDescriptionRequested = false;
    		_canReloadCache = canReloadCache;
    	}

    	public void setUIDescription(UIDescription d) {
    		setUIDescription(d, false);
    	}

    	public void setUIDescription(UIDescription d, boolean andRedraw) {
    		// A null description is rejected with IllegalStateException, so _uiDescription stays
    		// non-null once set.
    		if (d != null) {
    			_uiDescription = d;
    			if (andRedraw) { redraw(); }
    		} else {
    			throw new IllegalStateException("UIDescription d cannot be null");
    		}
    	}

    	public UIDescription uiDescription() {
    		return _uiDescription;
    	}
    }
}
