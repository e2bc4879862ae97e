/*
 * Shows a single-line text prompt dialog driven by static state. Callers store the title, hint,
 * starting text, button labels, length limit and input flags through the setters, then open()
 * builds an AlertDialog around an EditText from those shared fields. Every way of closing the
 * dialog (OK, Cancel, or a back press or outside tap) ends in onFormClosed. It keeps the typed
 * text only when OK was pressed, clears the dialog references so isOpen turns false, and calls the
 * native nameEntered, after which getText returns the result. initialize must run before open,
 * because open uses the stored activity.
 */
package com.dornetor.drawrace2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class DrawRace2TextInput
{
	private static final String TEXT_OK = "Ok";
	private static final String TEXT_CANCEL = "Cancel";

	private static Activity smActivity;
	private static AlertDialog.Builder smAlertDialog;
	private static EditText smInputField;
	private static String smTitleText = "";
	private static String smPlaceholderText = "";
	private static String smEditText = "";
	private static String smCommandOkText = TEXT_OK;
	private static String smCommandCancelText = TEXT_CANCEL;

	/**
	 * -1 means no limit; only a value above zero installs a LengthFilter.
	 */
	private static int smMaxSize = -1;
	/**
	 * Extra input-type flags that are ORed onto TYPE_CLASS_TEXT; 0 gives plain text.
	 */
	private static int smType = 0;

	public static void initialize(Activity activity)
	{
		smActivity = activity;
	}

	public static void setTitle(String text)
	{
		if (text != null)
		{
			smTitleText = text;
		}
		else
		{
			smTitleText = "";
		}
	}

	public static void setPlaceholderText(String text)
	{
		if (text != null)
		{
			smPlaceholderText = text;
		}
		else
		{
			smPlaceholderText = "";
		}
	}

	public static void setText(String text)
	{
		if (text != null)
		{
			smEditText = text;
		}
		else
		{
			smEditText = "";
		}
	}

	public static void setCommandOK(String text)
	{
		if (text != null)
		{
			smCommandOkText = text;
		}
		else
		{
			smCommandOkText = TEXT_OK;
		}
	}

	public static void setCommandCancel(String text)
	{
		if (text != null)
		{
			smCommandCancelText = text;
		}
		else
		{
			smCommandCancelText = TEXT_CANCEL;
		}
	}

	public static void setMaxSize(int size)
	{
		smMaxSize = size;
	}

	public static void setType(int type)
	{
		smType = type;
	}

	public static String getText()
	{
		return smEditText;
	}

	/**
	 * Resets every shared setting, so earlier hints or button labels do not carry over; a
	 * maxLength of 0 or below leaves the length unlimited.
	 */
	public static void openPlayerNameInput(String title, String defaultText, int maxLength)
	{
		setTitle(title);
		setPlaceholderText(null);
		setText(defaultText);
		setMaxSize(maxLength);
		setType(0);
		setCommandOK(TEXT_OK);
		setCommandCancel(TEXT_CANCEL);
		open();
	}

	public static boolean open()
	{
		// A dialog still showing keeps the shared settings; the second call is refused.
		if (isOpen())
		{
			return false;
		}

		// The dialog is built and shown on the UI thread, so this method returns before the dialog
		// is visible.
		smActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				smInputField = new EditText(smActivity);
				smInputField.setInputType(smType | EditorInfo.TYPE_CLASS_TEXT);
				smInputField.setText(smEditText);
				smInputField.setHint(smPlaceholderText);

				if (smMaxSize > 0)
				{
					smInputField.setFilters(new InputFilter[] {
							new InputFilter.LengthFilter(smMaxSize)
						});
				}

				smAlertDialog = new AlertDialog.Builder(smActivity);
				smAlertDialog.setTitle(smTitleText);
				smAlertDialog.setView(smInputField);

				smAlertDialog.setPositiveButton(
						smCommandOkText,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								onFormClosed(true);
							}
						});

				smAlertDialog.setNegativeButton(
						smCommandCancelText,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								onFormClosed(false);
							}
						});

				// A back press or a tap outside the dialog cancels it and goes through onCancel,
				// which counts as not committed.
				smAlertDialog.setCancelable(true);

				smAlertDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								onFormClosed(false);
							}
						});

				smAlertDialog.show();
			}
		});
		return true;
	}

	public static boolean isOpen()
	{
		return (smAlertDialog != null);
	}

	public static void onFormClosed(boolean committed)
	{
		// Returns early once the references are cleared, so a further close notification does not
		// call nameEntered a second time.
		if ((smInputField == null) || (smAlertDialog == null))
		{
			return;
		}

		smInputField.cancelLongPress();
		smInputField.clearFocus();
		smAlertDialog.setView(null);

		// When not committed, smEditText keeps its value from before open, for example the
		// defaultText given to openPlayerNameInput.
		if (committed)
		{
			if (smInputField == null)
			{
				smEditText = null;
			}
			else
			{
				smEditText = smInputField.getText().toString();
			}
		}
		if (smEditText == null)
		{
			smEditText = "";
		}

		// Clearing both references makes isOpen false before the native callback runs, so
		// nameEntered can open the next dialog.
		smInputField = null;
		smAlertDialog = null;

		nameEntered();
	}

	public static native void nameEntered();
}
