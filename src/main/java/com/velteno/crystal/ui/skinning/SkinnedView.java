/*
 * Draws a server-described UI element on top of a theme layout and turns touches on it into form
 * input. The setters bind an element, a theme and a form model, and each rebuild the same state:
 * image activations, form defaults, a text field or switch state read from the model, and the
 * default pressed button. The first onSizeChanged fixes one pixel-per-theme-unit scale. onDraw
 * then places every theme item (image, text, button, tab, switch, online status) at its unscaled
 * rectangle times that scale. Remote images are queued for fetch, and the view registers for each
 * image URL's notification so that any notification triggers a redraw. When the theme allows
 * explicit touches, the listener hit-tests touchable items to press buttons, select tabs or toggle
 * the switch, and switch and text values are written back to the form model.
 */
package com.velteno.crystal.ui.skinning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.velteno.crystal.NotificationCentre;
import com.velteno.crystal.NotificationReceiver;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.form.FormModel;
import com.velteno.crystal.http.ReachabilityStatus;
import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.ImageData;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.theming.ThemeDescription;
import com.velteno.crystal.ui.theming.ThemeDescriptionItem;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.ui.theming.TouchableThemeDescriptionItem;
import com.velteno.crystal.ui.theming.interfaces.ISkinnedViewDelegate;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.HardwareUtils;
import com.velteno.crystal.utils.Size;
import com.velteno.crystal.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SkinnedView extends RelativeLayout implements NotificationReceiver
{
	/**
	 * Id of the button or switch item drawn with its depressed image, or null for none; for the
	 * switch, any non-empty value counts as on in toggleSwitch.
	 */
	private String _currentDepressedButton = null;
	/**
	 * Id of the tab drawn depressed; setSelectedTab only ever stores an id the theme contains, or
	 * the "profiletab" fallback.
	 */
	private String _currentDepressedTab = null;
	/**
	 * The single text input; setupEditText creates it, but it joins the view hierarchy only in
	 * onDraw, which is when _isTextFieldAdded flips to true.
	 */
	private EditText _textField = null;
	private boolean _isTextFieldAdded = false;

	/**
	 * Margin in theme units added to each side of a switch's hit rectangle, multiplied by the
	 * current scale; at scale 1.5 the rectangle grows 18 px on each side.
	 */
	private final float UNSCALED_SWITCH_GROWABLE_AMOUNT = 12f;

	/**
	 * Computed by relayOutAnyInputControls from the scaled "textinput" item and applied to the
	 * field during the next draw.
	 */
	private RelativeLayout.LayoutParams _textFieldLayoutParams = null;

	/**
	 * True when _textFieldLayoutParams has changed and must still be pushed to a field that is
	 * already attached.
	 */
	private boolean _relayOutTextField = true;
	private boolean _badgesEnabled = true;

	// The form model reference...
	private FormModel _formModel = null;

	/**
	 * Makes onSizeChanged compute the scale factors once; setSize clears it so the next size
	 * change recomputes them.
	 */
	private boolean _sizeChangedOnce = false;
	/**
	 * Pixels per theme unit; both stay 1.0 until the first onSizeChanged, so rectangles computed
	 * earlier are in raw theme units.
	 */
	float _backgroundScaleY = 1.0f;
	float _backgroundScaleX = 1.0f;

	/**
	 * Maps a theme item id to the image source that replaces the element's own value, built from
	 * "activate" entries whose token passes isGoodLocked.
	 */
	Map<String,String> _imageActivations = null;
	/**
	 * Ids of theme items that onDraw skips entirely, including their badges, built from
	 * "deactivate" entries.
	 */
	Set<String> _imageDeactivations = null;


	public SkinnedView(Context context, UIElement uiElement, ThemeDescription themeDesc,
			FormModel formModel, boolean isTextSizeLocked,
			ViewGroup.LayoutParams layoutParams) {
		super(context);

		// The form model is dereferenced without further checks in modelData, setModelData and
		// syncFormModelDefaults.
		assert(formModel != null);
		_formModel = formModel;

		// to make background transparent...
		setBackgroundColor(Color.TRANSPARENT);
		// A ViewGroup skips onDraw by default; without this call none of the theme items would be
		// painted.
		setWillNotDraw(false);

		// Binding first lets the syncs below see both the element and the theme; the scale factors
		// are still 1.0 here.
		setUiElementAndSkinDescription(themeDesc, uiElement);

		if (layoutParams != null)
		{
			this.setLayoutParams(layoutParams);
		}

		this.setOnTouchListener(_touchListener);
		setDefaultDepressedButtons();
	}

	/**
	 * Used to determine if a path is a theme path
	 * @param path token to test
	 * @return boolean - true if path is a theme path, otherwise false
	 */
	private boolean isPathATheme(String path)
	{
		// Matches anywhere in the string, not only as a prefix, and onDraw removes every
		// occurrence with replace.
		return path.contains("theme://");
	}

	private boolean isPathAYouTubeURL(String path)
	{
		// Sources containing this marker are neither fetched nor drawn by onDraw.
		return path.contains("crystal-uiwebview://");
	}

	/**
	 * Gets the data for this views form from the model
	 * @return The data object or null if none
	 */
	private Object modelData()
	{
		// Looks up the element's form id; it needs a non-null element and returns whatever object
		// the model stored, not only strings.
		return _formModel.dataForKey(uiElement().formId());
	}

	private void relayOutAnyInputControls()
	{
		// Does nothing until a field exists and the theme has a "textinput" item, so it is safe to
		// call from onSizeChanged before any field is set up.
		ThemeDescriptionItem item = _skinDescription.get("textinput");
		if (_textField != null && item != null)
		{
			_relayOutTextField = true;
			// resize the text to fit...
			float textSize = item.unscaledSize();
			// Uses the unscaled theme size in EditText's default unit, so the text does not follow
			// _backgroundScaleX/Y, unlike the field's rectangle.
			_textField.setTextSize(textSize);
			// just to make sure it can actually fit...
			_textField.setPadding(0,0,0,2);

			Paint textPaint = new Paint();
			textPaint.setTextSize(textSize);

			// With the item at (10,20), size 100x30 and scale 2, the field gets margins 20,40 and
			// a size of 200x60.
			Rect rect = scaledItemDimensions(item);
			_textFieldLayoutParams = new RelativeLayout.LayoutParams(rect.width(), rect.height());
			_textFieldLayoutParams.setMargins(rect.left, rect.top, 0, 0);
		}
	}

	private void removeTextFieldIfNeeded()
	{
		if (_textField != null)
		{
			removeView(_textField);
			_textField = null;
			_isTextFieldAdded = false;
		}
	}

	/**
	 * Parses the element's "replace" field into itemId → text from the data store. Parts split on
	 * "|" must split on "->" into exactly two pieces, and the token must have text. For
	 * "a->title|b->sub" where only token a has text, the result is {title: textA}. Returns null
	 * instead of an empty map, so onDraw falls back to element values.
	 */
	private Map<String,String> replacementDictForUiElement()
	{
		Map<String, String> theReplacementDict = null;
		if (uiElement() != null)
		{
			String replacement = uiElement().stringForField("replace");
			if (!StringUtils.isNullOrEmpty(replacement))
			{
				// each part is 'token->itemId': the item with that id is drawn
				// with the text held for the token...
				String[] parts = replacement.split("\\|");
				theReplacementDict = new HashMap<String, String>(parts.length);
				for(String part:parts)
				{
					String[] vals= part.split("->");
					if (vals.length == 2)
					{
						String textVal = PrivateSession.sharedInstance().dataStore().textForToken(vals[0]);

						if (textVal != null)
						{
							theReplacementDict.put(vals[1], textVal);
						}
					}
				}

				if (theReplacementDict.size() == 0)
				{
					theReplacementDict = null;
				}
			}
		}
		return theReplacementDict;
	}

	/**
	 * Scales origin and size separately, then truncates each edge. For x=10, y=5, w=33, h=20 at
	 * scale 1.5 the result is left 15, top 7 (from 7.5), right 64 (from 15+49.5) and bottom 37
	 * (from 7.5+30).
	 */
	private Rect scaledItemDimensions(ThemeDescriptionItem themeDescriptionItem)
	{
		float x = themeDescriptionItem.unscaledX() * _backgroundScaleX;
		float y = themeDescriptionItem.unscaledY() * _backgroundScaleY;

		float width = themeDescriptionItem.unscaledWidth() * _backgroundScaleX;
		float height = themeDescriptionItem.unscaledHeight() * _backgroundScaleY;

		return new Rect((int)x, (int)y, (int)(x + width), (int)(y + height));
	}

	public void setDepressedButton(String identifier) {
		setDepressedButton(identifier, true);
	}

	/**
	 * The element's single depressedButton value seeds both button and tab state; setSelectedTab
	 * may swap it for "profiletab" or ignore it.
	 */
	private void setDefaultDepressedButtons()
	{
		UIElement uiElement = uiElement();
		if (uiElement != null)
		{
			String btnId = uiElement.depressedButton();
			if (btnId != null)
			{
				setDepressedButton(btnId);
				setSelectedTab(btnId);
			}
		}
	}

	/**
	 * Passing null clears the pressed button; invalidateView=false lets callers change state
	 * without an immediate redraw.
	 */
	public void setDepressedButton(String identifier, boolean invalidateView) {
		_currentDepressedButton = identifier;
		if (invalidateView) invalidate();
	}

	private void setModelData(Object value)
	{
		String formId = uiElement().formId();
		// Elements without a form id don't store anything, so their switch toggles and typed text
		// are not kept in the model.
		if (!StringUtils.isNullOrEmpty(formId))
		{
			_formModel.addData(formId, value);
		}
	}

	/**
	 * Always replaces any existing field with a new single-line, borderless EditText, using the
	 * password variation when asked. The watcher is attached before setText, so the initial text
	 * also passes through onTextChanged into the model. Layout params are computed with the
	 * current scale; if the size isn't known yet, onSizeChanged recomputes them.
	 */
	private void setupEditText(ThemeDescriptionItem themeDescriptionItem, String theText,
			boolean isPassword) {
		// Only one edit text per skin item for now...
		removeTextFieldIfNeeded();
		_textField = new EditText(getContext());
		_textField.setSingleLine();
		_textField.setBackgroundDrawable(null);
		if (isPassword)
		{
			_textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		_textField.addTextChangedListener(_textWatcher);
		if (!StringUtils.isNullOrEmpty(theText))
		{
			_textField.setText(theText);
		}
		relayOutAnyInputControls();
	}

	/**
	 * Copies the element's "formdefault" into the model only when nothing is stored under the form
	 * id yet, so values already entered survive a rebind.
	 */
	private void syncFormModelDefaults()
	{
		if (uiElement() != null) {
			Object formDefault = uiElement().objectForField("formdefault");
			String id = uiElement().formId();
			Object value = (_formModel != null) ? _formModel.dataForKey(id) : null;
			if (value == null && formDefault != null) {
				_formModel.putDataForKey(id, formDefault);
			}
		}
	}

	private TextWatcher _textWatcher = new TextWatcher()
	{
		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before,
								  int count) {
			// Each edit stores the whole current text, not the changed range; the other two
			// callbacks do nothing.
			String currentText = _textField.getText().toString();
			setModelData(currentText);
		}
	};

	/**
	 * Chooses by the element's "type". Text and password inputs rebuild the EditText from the
	 * model, and a non-String value gives an empty field. The switch types read an Integer: 1
	 * turns the switch on, any other Integer turns it off, and a non-Integer leaves the state
	 * unchanged. No redraw is requested here.
	 */
	private void syncFormModelToUI()
	{
		if(_uiElement != null){
			String type = _uiElement.stringForField("type");
			if (!StringUtils.isNullOrEmpty(type)) {
				if (type.compareTo("form_textinput") == 0
						|| type.compareTo("form_passwordinput") == 0) {
					removeTextFieldIfNeeded();
					ThemeDescriptionItem themeDescriptionItem = _skinDescription.get("textinput");
					Object theData = modelData();
					String theText = (theData instanceof String) ? (String) theData : null;
					if (themeDescriptionItem != null) {
						if (type.compareTo("form_passwordinput") == 0) {
							setupEditText(themeDescriptionItem, theText, true);
						} else {
							setupEditText(themeDescriptionItem, theText, false);
						}
					}
				} else if (type.compareTo("form_switch") == 0
						|| type.compareTo("form_switchwithimage") == 0
						|| type.compareTo("form_switchpicturetwoline") == 0
						|| type.compareTo("form_switchpicturetwoline_disc") == 0) {
					Object theData = modelData();
					if (theData instanceof Integer) {
						int onOff = ((Integer) theData).intValue();
						if (onOff == 1) {
							// onDraw draws a switch item only when its id equals
							// _currentDepressedButton, so this literal has to match the theme's
							// switch item id.
							_currentDepressedButton = "switch";
						} else {
							_currentDepressedButton = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds both collections from scratch on every bind. "activate" entries look like
	 * 'token->image@itemId'; "t->pic.png@icon" yields {icon: pic.png}, but only if
	 * isGoodLocked("t") holds. The map can end up created but empty when every image part lacks
	 * exactly one "@". "deactivate" entries 'token->itemId' add itemId under the same token test.
	 */
	private void syncImageActivation()
	{
		_imageActivations = null;
		_imageDeactivations = null;
		if (_uiElement != null)
		{
			String activate = (String)_uiElement.objectForField("activate");
			if(!StringUtils.isNullOrEmpty(activate))
			{
				String[] listActivate = activate.split("\\|");
				for(String s:listActivate)
				{
					String[] act = s.split("->");
					if (act != null && act.length == 2 && PrivateSession.sharedInstance().dataStore().isGoodLocked(act[0]))
					{
						if(_imageActivations == null)
						{
							_imageActivations = new HashMap<String, String>();
						}
						String[] img = act[1].split("@");
						if (img != null && img.length == 2)
						{
							_imageActivations.put(img[1],img[0]);
						}
					}
				}
			}

			String deactivate = (String)_uiElement.objectForField("deactivate");
			if(!StringUtils.isNullOrEmpty(deactivate))
			{
				String[] listDeactivate = deactivate.split("\\|");
				for(String s:listDeactivate)
				{
					String[] deact = s.split("->");
					if (deact != null && deact.length == 2 && PrivateSession.sharedInstance().dataStore().isGoodLocked(deact[0]))
					{
						if(_imageDeactivations == null)
						{
							_imageDeactivations = new HashSet<String>();
						}
						_imageDeactivations.add(deact[1]);
					}
				}
			}
			// Deactivating "disc" removes these fields from the element object itself rather than
			// from this view's state, so they stay gone after this method returns.
			if (_imageDeactivations != null && _imageDeactivations.contains("disc")) {
				_uiElement.remove("href");
				_uiElement.remove("yesnoconfirm");
			}
		}
	}

	/**
	 * In portrait, returns the expected width over the theme width. In landscape, returns the
	 * height ratio instead. For a 320x480 theme and an expected 960x640, the result is 640/480 ≈
	 * 1.33.
	 */
	public static float xScaleForWidthWithSkin(int expectedWidth, int expectedHeight,
			ThemeDescription theme, Context context)
	{
		float widthScale = (float)expectedWidth / theme.unscaledViewSize().width();
		if (!HardwareUtils.isPortrait(context)){
			widthScale = (float)expectedHeight / theme.unscaledViewSize().height();
		}
		return widthScale;
	}

	/**
	 * Mirrors xScaleForWidthWithSkin: in landscape, returns the width ratio, so the same 320x480
	 * theme and 960x640 target give 960/320 = 3.
	 */
	public static  float yScaleForWidthWithSkin(int expectedWidth, int expectedHeight,
			ThemeDescription theme, Context context)
	{
		float heightScale = (float)expectedHeight / theme.unscaledViewSize().height();
		if (!HardwareUtils.isPortrait(context)){
			heightScale = (float)expectedWidth / theme.unscaledViewSize().width();
		}
		return heightScale;
	}

	public Size backgroundSize()
	{
		return _backgroundSize;
	}

	public boolean badgesEnabled() {
		return _badgesEnabled;
	}

	public boolean canExplicitlyHandleTouchEvents()
	{
		// When this is false, the touch listener ignores every event.
		return skinDescription().canExplicitlyHandleTouchEvents();
	}

	public void cleanup() {
		// onDraw registers this view for each remote image URL it draws; removing it stops further
		// image notifications from reaching the view.
		NotificationCentre.sharedInstance().removeObserver(this);
	}

	public void clearSelectedTab() {
		_currentDepressedTab = null;
		invalidate();
	}

	public ISkinnedViewDelegate delegate()	{
		return _delegate;
	}

	/**
	 * Runs on the view's thread after the delay; the deselect has no effect unless isSelectable
	 * holds at that moment.
	 */
	public void deselect(long delayMillis) {
		this.postDelayed(new Runnable() {

			@Override
			public void run() {
				setSelected(false);
			}
		}, delayMillis);
	}

	public boolean explicitlyHandleTouch(MotionEvent event)
	{
		// Lets a parent forward events through the same hit-testing as real touches; the listener
		// returns false on every path.
		return _touchListener.onTouch(this, event);
	}

	public boolean isSelectable()
	{
		// An element counts as selectable only when its href is non-empty, which also gates
		// setSelected.
		return !StringUtils.isNullOrEmpty(_uiElement.href());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Context context = getContext();
		int colour = Color.WHITE;
		if (_badgesEnabled) colour = Color.TRANSPARENT;

		// Hopefully the wierd lifecycles will have worked out before we draw...
		if (!_isTextFieldAdded && _textField != null)
		{
			_isTextFieldAdded = true;
			this.addView(_textField, _textFieldLayoutParams);
		}
		else if (_relayOutTextField && _textField != null)
		{
			_textField.setLayoutParams(_textFieldLayoutParams);
			_relayOutTextField = false;
		}

		// Rebuilt on every draw, so text changes in the data store show up at the next redraw.
		Map<String,String> textReplacementMap = replacementDictForUiElement();

		Theming theme = Theming.instance(context);
		int numberOfItems = skinDescription().size();
		// Items are painted in theme order, so later items paint over earlier ones.
		for (int index = 0; index < numberOfItems; index++) {
			ThemeDescriptionItem themeDescriptionItem = skinDescription().get(index);
			String name = themeDescriptionItem.id();
			String type = themeDescriptionItem.type();
			Object value = null;
			String rawThemeSrc = (String) themeDescriptionItem.get("themesrc");

			if (_imageDeactivations == null || !_imageDeactivations.contains(name)) {

				// Each theme item reads the element field with the same id; items without a
				// matching field get a null value.
				if (uiElement() != null && uiElement().hasValueForField(name))
				{
					value = uiElement().objectForField(name);
				}

				if (type.compareTo("image") == 0)
				{
					String src = null;
					if(String.class.isInstance(value)){
						src = (String) value;
					}

					// an activated image replaces the element's own source...
					if (_imageActivations != null)	{
						String activatedSrc = _imageActivations.get(name);
						if(!StringUtils.isNullOrEmpty(activatedSrc)) {
							src = activatedSrc;
						}
					}

					if (!StringUtils.isNullOrEmpty(src)) {
						if (isPathATheme(src)) {
							String themeSrc = src.replace("theme://", "");
							if (!StringUtils.isNullOrEmpty(themeSrc))
							{
								Bitmap bm = Theming.instance(getContext()).imageAtPath(themeSrc);
								if (bm != null) {
									Rect dest = scaledItemDimensions(themeDescriptionItem);
									SkinnedItemRenderer.RenderImageItem(canvas, bm, dest);
								}
							}
						} else if (!isPathAYouTubeURL(src)) {
							// YouTube links are not drawn
							AbstractServerData abstractServerData = PrivateSession.sharedInstance().fetchManager().serverDataForUrl(src);
							// Removing before adding keeps one registration per URL, even though
							// this runs on every draw.
							NotificationCentre.sharedInstance().removeObserver(src, this);
							NotificationCentre.sharedInstance().addObserver(src, this);
							// An unknown URL is queued for fetch, and the theme fallback image is
							// drawn meanwhile. The source "blank" is never queued; with no data
							// for it, the else branch below also draws nothing.
							if(abstractServerData == null && src.compareTo("blank") != 0){
								ImageData imageData = new ImageData(src);
								PrivateSession.sharedInstance().fetchManager().queueServerData(imageData, FetchPriority.ImageData, 0);
								if (!StringUtils.isNullOrEmpty(rawThemeSrc))
								{
									Rect dest = scaledItemDimensions(themeDescriptionItem);
									SkinnedItemRenderer.RenderImageItem(canvas,
											Theming.instance(getContext()).imageAtPath(rawThemeSrc), dest);
								}
							}
							else
							{
								// Known data is drawn once it decodes to a bitmap; until then, the
								// theme fallback image is drawn instead.
								if(abstractServerData != null && ImageData.class.isInstance(abstractServerData))
								{
									ImageData imageData = (ImageData)abstractServerData;
									Bitmap bmp = imageData.imageDataAsBitmap();
									if (bmp != null)
									{
										Rect dest = scaledItemDimensions(themeDescriptionItem);
										SkinnedItemRenderer.RenderImageItem(canvas, bmp, dest);
									}
									else	{
										if (!StringUtils.isNullOrEmpty(rawThemeSrc))
										{
											Bitmap bm = Theming.instance(getContext()).imageAtPath(rawThemeSrc);
											Rect dest = scaledItemDimensions(themeDescriptionItem);
											if (bm != null)	{
												SkinnedItemRenderer.RenderImageItem(canvas, bm, dest);
											}
										}
									}
								}
							}
						}
					} else {
						Rect dest;
						// The background item fills the whole view instead of its scaled
						// rectangle, so it still covers the view when the view's aspect ratio
						// differs from the theme's.
						if (name.compareTo("background") == 0) {
							int widthOfScreen = getWidth();
							int heightOfScreen = getHeight();
							dest = new Rect(0, 0, widthOfScreen, heightOfScreen);
						} else {
							dest = scaledItemDimensions(themeDescriptionItem);
						}
						if (!StringUtils.isNullOrEmpty(rawThemeSrc))
						{
							Bitmap bm = theme.imageAtPath(rawThemeSrc);
							// The invalidate schedules another draw, so the path is looked up
							// again; the null bitmap is still handed to the renderer.
							if (bm == null) {
								if (DLog.isInfoLoggingEnabled()) {
									DLog.info("SkinnedView", "Drawing null bitmap with path " + rawThemeSrc);
								}
								invalidate();
							}

							SkinnedItemRenderer.RenderImageItem(canvas, bm, dest);
						}
					}
				}
				else if (type.compareTo("onlinestatus") == 0)
				{
					String path = null;
					// Any reachability status other than NoConnection counts as online.
					if (PrivateSession.sharedInstance().reachability().status()
							!= ReachabilityStatus.NoConnection)
					{
						path = themeDescriptionItem.onlineImagePath();
					} else {
						path = themeDescriptionItem.offlineImagePath();
					}

					if (!StringUtils.isNullOrEmpty(path)) {
						Bitmap bm = theme.imageAtPath(path);
						if (bm != null) {
							Rect dest = scaledItemDimensions(themeDescriptionItem);
							SkinnedItemRenderer.RenderImageItem(canvas, bm, dest);
						}
					}
				} else if (type.compareTo("onelinetext") == 0) {
					// The width is scaled on X, while the minimum and maximum font sizes are
					// scaled on Y; replacement text takes precedence over the element's value.
					Point topLeft = new Point((int) (themeDescriptionItem.unscaledX() * _backgroundScaleX),
							(int) (themeDescriptionItem.unscaledY() * _backgroundScaleY));

					String theString = null;
					if (textReplacementMap != null) {
						theString = textReplacementMap.get(name);
					}

					if (theString == null && value != null) {
						theString = value.toString();
					}
					if (theString != null) {
						SkinnedItemRenderer.RenderOneLineTextItem(canvas,
								theString, topLeft,
								themeDescriptionItem.unscaledWidth()
										* _backgroundScaleX,
								themeDescriptionItem.unscaledMinSize()
										* _backgroundScaleY,
								themeDescriptionItem.unscaledSize()
										* _backgroundScaleY,
								themeDescriptionItem.getColour(),
								themeDescriptionItem.hAlign());
					}
				} else if (type.compareTo("multilinetext") == 0
						|| type.compareTo("stretchytext") == 0) {
					String theString = null;
					if (textReplacementMap != null) {
						theString = textReplacementMap.get(name);
					}

					if (theString == null && value != null) {
						theString = value.toString();
					}

					if (theString != null) {
						// Both variants scale the font on X. The fixed variant passes the theme's
						// minimum size when one exists, with the full size as the upper bound,
						// while the stretchy variant always uses the full size.
						final boolean bStretchy = (type.compareTo("stretchytext") == 0);
						Rect dest = scaledItemDimensions(themeDescriptionItem);
						float freeTextSize = themeDescriptionItem.unscaledSize()
								* _backgroundScaleX;
						float scaledSize = freeTextSize;
						if (themeDescriptionItem.hasMinSize() && !bStretchy) {
							scaledSize = themeDescriptionItem.unscaledMinSize()
									* _backgroundScaleX;
						}

						if (!bStretchy) {
							SkinnedItemRenderer.RenderMultilineTextItem(canvas,
									theString, dest, scaledSize,
									freeTextSize, themeDescriptionItem.vAlign(),
									themeDescriptionItem.hAlign(),
									themeDescriptionItem.getColour());
						} else {
							dest.top = themeDescriptionItem.unscaledY();
							dest.bottom = themeDescriptionItem.unscaledY() + themeDescriptionItem.unscaledHeight();
							SkinnedItemRenderer.renderStretchyText(canvas,
									theString, dest, scaledSize,
									themeDescriptionItem.vAlign(),
									themeDescriptionItem.hAlign(),
									themeDescriptionItem.getColour());
						}
					}
				} else if (type.compareTo("button") == 0
						|| type.compareTo("tab") == 0) {
					boolean bIsTab = type.compareTo("tab") == 0;
					boolean bIsButton = type.compareTo("button") == 0;
					String overlayImagePath = null;
					String normalImagePath = null;

					// The delegate can override images per item; a null or empty answer falls back
					// to the theme's own depressed and normal paths.
					if (_delegate != null) {
						overlayImagePath = _delegate
								.depressedImageForButtonOrTab(
										themeDescriptionItem, name);
						normalImagePath = _delegate.normalImageForButtonOrTab(
								themeDescriptionItem, name);
					}

					if (overlayImagePath == null
							|| overlayImagePath.length() == 0) {
						overlayImagePath = themeDescriptionItem.depressedButton();
					}

					if (normalImagePath == null || normalImagePath.length() == 0) {
						normalImagePath = themeDescriptionItem.normalButton();
					}

					String comparisonTag = null;
					if (bIsTab) {
						comparisonTag = _currentDepressedTab;
					} else if (bIsButton) {
						comparisonTag = _currentDepressedButton;
					}

					// The depressed image is drawn only when this item's id equals the current
					// pressed tab (for tabs) or pressed button (for buttons); otherwise the normal
					// image is drawn.
					Bitmap bm = null;
					if (!StringUtils.isNullOrEmpty(overlayImagePath)
							&& !StringUtils.isNullOrEmpty(comparisonTag)
							&& name.compareTo(comparisonTag) == 0) {
						if (overlayImagePath != null) {
							bm = theme.imageAtPath(overlayImagePath);
						}
					} else {
						if (normalImagePath != null) {
							bm = theme.imageAtPath(normalImagePath);
						}
					}

					if (bm != null) {
						Rect dest = scaledItemDimensions(themeDescriptionItem);
						SkinnedItemRenderer.RenderImageItem(canvas, bm, dest);
					}
				} else if (type.compareTo("switch") == 0
						&& !StringUtils.isNullOrEmpty(_currentDepressedButton)
						&& _currentDepressedButton.compareTo(name) == 0) {
					String overlayImagePath = themeDescriptionItem.depressedButton();
					if (!StringUtils.isNullOrEmpty(overlayImagePath)) {
						Bitmap bm = theme.imageAtPath(overlayImagePath);
						Rect dest = scaledItemDimensions(themeDescriptionItem);
						SkinnedItemRenderer.RenderImageItem(canvas, bm, dest);
					}
				}

				// For Badging...
				if (type.compareTo("tab") == 0 && _badgesEnabled && value != null) {
					Integer intValue = null;
					if(value instanceof String)
					{
						try {
							intValue = new Integer((String)value);
						} catch (NumberFormatException numberFormatException) {
							continue;
						}
					}
					else
						intValue = (Integer)value;

					Rect dest = scaledItemDimensions(name);
					SkinnedItemRenderer.drawBadge(canvas, null, intValue.toString(),
							dest, _backgroundScaleX, _backgroundScaleY);
				}
			}
		}

		// Draw an overlay to show if selected...
		if (isSelected())
		{
			// Alpha 50 of 255 gives a white wash of about 20% over the whole view while it is
			// selected.
			int selectedClr = Color.argb(50, 255, 255, 255);
			SkinnedItemRenderer.drawRectangle(canvas, new Rect(0,0,getWidth(),getHeight()), selectedClr);
		}

		super.onDraw(canvas);
	}

	@Override
	public void onNotification(String name, Object object) {
		// Every notification triggers a redraw, and onDraw asks the fetch manager again, so an
		// image that has just arrived gets drawn.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// The first size sets raw ratios, then unifies them. A non-stretchy theme uses X for both
		// in portrait and Y in landscape, and a stretchy theme always uses X. For a 320x480 theme
		// and a 640x1000 portrait view, x=2 and y≈2.08, so both become 2. Later size changes are
		// ignored unless setSize clears the guard.
		if (!_sizeChangedOnce) {
			_sizeChangedOnce = true;
			Size v = skinDescription().unscaledViewSize();
			_backgroundScaleY = (float) h / v.height();
			_backgroundScaleX = (float) w / v.width();

			if (!skinDescription().isStretchy()) {
				if (HardwareUtils.isPortrait(getContext())) {
					_backgroundScaleY = _backgroundScaleX;
				} else {
					_backgroundScaleX = _backgroundScaleY;
				}
			} else {
				_backgroundScaleY = _backgroundScaleX;
			}

			// The theme receives the same factors, so its touchable items and this view's
			// rectangles use one scale.
			skinDescription().setScaleFactors(_backgroundScaleX,
					_backgroundScaleY);
			relayOutAnyInputControls();
		}
	}

	public Rect scaledItemDimensions(String identifier)
	{
		// Accepts any item id, not only tabs; used by the badge drawing.
		ThemeDescriptionItem item = _skinDescription.get(identifier);
		return scaledItemDimensions(item);
	}

	public String selectedTab()
	{
		return _currentDepressedTab;
	}

	public void setBadgesEnabled(boolean badgesEnabled) {
		_badgesEnabled = badgesEnabled;
	}

	public void setDelegate(ISkinnedViewDelegate delegate) {
		this._delegate = delegate;
	}

	@Override
	public void setSelected(boolean select)
	{
	    if (isSelectable())
	    {
            super.setSelected(select);
		    this.invalidate();
        }
	}

	public void setSelectedTab( String identifier )
	{
		setSelectedTab(identifier, true);
	}

	public void setSelectedTab(String identifier, boolean invalidateView) {
		// Null or empty ids are ignored. An id the theme doesn't contain falls back to
		// "profiletab" when that tab exists; otherwise the tab state is left unchanged and no
		// redraw happens.
		if (!StringUtils.isNullOrEmpty(identifier)) {
			boolean shouldInvalidate = invalidateView;
			if (_skinDescription.containsTab(identifier)) {
				_currentDepressedTab = identifier;
			} else if (_skinDescription.containsTab("profiletab")) {
				_currentDepressedTab = "profiletab";
			} else {
				shouldInvalidate = false;
			}
			if (shouldInvalidate) {
				invalidate();
			}
		}
	}

	public void setSize( int width, int height )
	{
		// Clearing the guard makes the size change caused by these params recompute the scale; it
		// needs layout params to be present already.
		_sizeChangedOnce = false;
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		setLayoutParams( layoutParams );
	}

	/**
	 * The theme must be assigned before the syncs, because syncFormModelToUI looks up its
	 * "textinput" item; the old field is removed first so that no stale input survives.
	 */
	public void setSkinDescription(ThemeDescription skinDescription_)
	{
		assert(skinDescription_ != null);
		_skinDescription = skinDescription_;

		removeTextFieldIfNeeded();

		skinDescription().setScaleFactors(_backgroundScaleX, _backgroundScaleY);
		syncImageActivation();

		syncFormModelDefaults();
		syncFormModelToUI();
		setDefaultDepressedButtons();
	}

	/**
	 * Runs the same sync sequence as setSkinDescription, but pushes the scale factors last; the
	 * only redraw comes from setDepressedButton when a default exists.
	 */
	public void setUIElement(UIElement uiElement_)
	{
		_uiElement = uiElement_;

		removeTextFieldIfNeeded();

		syncImageActivation();

		syncFormModelDefaults();

		syncFormModelToUI();

		setDefaultDepressedButtons();

		skinDescription().setScaleFactors(_backgroundScaleX, _backgroundScaleY);
	}

	/**
	 * Binds both objects at once, so the single sync pass sees a consistent element and theme.
	 */
	public void setUiElementAndSkinDescription(ThemeDescription aSkinDescription, UIElement aUIElement)
	{
		_skinDescription = aSkinDescription;
		_uiElement = aUIElement;

		removeTextFieldIfNeeded();

		syncImageActivation();

		syncFormModelDefaults();

		syncFormModelToUI();

		setDefaultDepressedButtons();

		skinDescription().setScaleFactors(_backgroundScaleX, _backgroundScaleY);
	}

	public ThemeDescription skinDescription()
	{
		return _skinDescription;
	}

	/**
	 * Acts on the first Switch among the touchable items and does nothing if there is none. Any
	 * pressed button counts as on: turning off clears it and stores 0, and turning on presses the
	 * switch's id and stores 1. These are the same 1 and 0 values that syncFormModelToUI reads
	 * back.
	 */
	public void toggleSwitch() {
		TouchableThemeDescriptionItem switchItem = null;

		for (int index = 0; index < _skinDescription.touchableItems().size(); index++)
		{
			TouchableThemeDescriptionItem item = _skinDescription.touchableItems().get(index);
			if (item.touchableType() == TouchableThemeDescriptionItem.TouchableThemeDescriptionItemType.Switch)
			{
				switchItem = item;
				break;
			}
		}

		if (switchItem != null)
		{
			boolean bOn = false;
			if (!StringUtils.isNullOrEmpty(_currentDepressedButton))
			{
				bOn = true;
			}

			if (bOn)
			{
				setDepressedButton(null);
				setModelData(new Integer(0));
			}
			else
			{
				setDepressedButton(switchItem.baseItem().id());
				setModelData(new Integer(1));
			}
		}
	}

	public UIElement uiElement()
	{
		return _uiElement;
	}

	private View.OnTouchListener _touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// if the theme says we need to handle touch, we do it here
			if (canExplicitlyHandleTouchEvents())
			{
				// Only ACTION_DOWN is hit-tested; any other action, such as move, up or cancel,
				// clears the pressed button, so a button looks pressed only until the next event.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					float x = event.getX();
					float y = event.getY();

					// Get the button / Tabs that are within this bit...
					for (TouchableThemeDescriptionItem item : _skinDescription.touchableItems())
					{
						TouchableThemeDescriptionItem.TouchableThemeDescriptionItemType type = item.touchableType();
						boolean bIsTab = (type == TouchableThemeDescriptionItem.TouchableThemeDescriptionItemType.Tab);
						boolean bIsButton = (type == TouchableThemeDescriptionItem.TouchableThemeDescriptionItemType.Button);
						boolean bIsSwitch = (type == TouchableThemeDescriptionItem.TouchableThemeDescriptionItemType.Switch);
						boolean bIsTabOrButton = bIsTab || bIsButton;

						// The first tab or button containing the touch wins and ends the loop; a
						// switch hit toggles the switch but the loop goes on.
						if (bIsTabOrButton)
						{
							if (item.currentFrame().contains((int)x, (int)y))
							{
								String theId = item.baseItem().id();
								if (bIsButton)
								{
									setDepressedButton(theId);
									if (_delegate != null && bIsButton)
									{
										_delegate.buttonPressed(theId, item.baseItem().type(), null);
									}
								}
								else if (bIsTab)
								{
									// A tab with an href is reported to the delegate. Otherwise a
									// "tablelink" notification carries the element's field named
									// after the tab id as the url, plus a "nostackpush" flag.
									setSelectedTab(theId);
									// if there is no '<a href=' then we treat it like a tab
									String href = item.baseItem().href();
									if (!StringUtils.isNullOrEmpty(href))
									{
										if (_delegate != null)
										{
											_delegate.buttonPressed(theId, item.baseItem().type(), href);
										}
									}
									else
									{
										String link = uiElement().stringForField(theId);

										Map<String, Object> map = new HashMap<String, Object>();
										map.put("url", link);
										map.put("nostackpush","");
										NotificationCentre.sharedInstance().raiseNotification(
												"tablelink", map);
									}
								}
								// The soft keyboard is closed after any tab or button tap, so the
								// text field stops taking input.
								InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow( getWindowToken(), 0 );

								// break out we found the tap...
								return false;
							}
						}
						else if (bIsSwitch)
						{
							Rect scaledItemDimensions = scaledItemDimensions(item.baseItem());
							// expand it so a touch slightly outside the switch still toggles it
							float uxadjust = UNSCALED_SWITCH_GROWABLE_AMOUNT * _backgroundScaleX;
							float uyadjust = UNSCALED_SWITCH_GROWABLE_AMOUNT * _backgroundScaleY;

							// Rect edges are ints, so each compound assignment truncates the float
							// result: at scale 1.3 the margin is 15.6, and a left edge of 100
							// becomes 84.
							scaledItemDimensions.left -= uxadjust;
							scaledItemDimensions.top -= uyadjust;
							scaledItemDimensions.right += uxadjust;
							scaledItemDimensions.bottom += uyadjust;

							if (scaledItemDimensions.contains((int) x, (int) y))
							{
								toggleSwitch();
							}
						}
					}
				} else {
					setDepressedButton(null);
				}
				return false;
			}
			else
			{
				return false;
			}
		}
	};

	/**
	 * Assigned in the constructor; most methods dereference it without a null check.
	 */
	private ThemeDescription _skinDescription = null;
	private UIElement _uiElement = null;
	private ISkinnedViewDelegate _delegate = null;
	private Size _backgroundSize = null;
}
