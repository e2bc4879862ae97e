package com.dornetor.drawrace2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawRace2TextInputTest {
    /** Counts the calls of the native callback (robolectric.properties installs this shadow). */
    @Implements(DrawRace2TextInput.class)
    public static class ShadowTextInput {
        /**
         * Static, so it counts across tests in the same JVM; setUp resets it.
         */
        static int nameEntered;

        @Implementation
        public static void nameEntered() {
            nameEntered++;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawRace2TextInput.initialize(activity);
        // Reset here because the count would otherwise carry over from an earlier test.
        ShadowTextInput.nameEntered = 0;
    }

    private AlertDialog open(String text) {
        DrawRace2TextInput.setTitle("Your name");
        DrawRace2TextInput.setText(text);
        DrawRace2TextInput.setPlaceholderText("name");
        DrawRace2TextInput.setMaxSize(8);
        DrawRace2TextInput.setCommandOK("Save");
        // With no cancel label given, the negative button still reads "Cancel", as the first test
        // checks.
        DrawRace2TextInput.setCommandCancel(null);
        assertTrue(DrawRace2TextInput.open());
        // Run the main looper before reading the latest dialog, so whatever open() posted has
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static EditText field(AlertDialog dialog) {
        // The dialog's custom view is the edit field itself, not a layout around it.
        return (EditText) shadowOf(dialog).getView();
    }

    @Test
    public void okKeepsTheTypedTextAndTellsTheGame() {
        AlertDialog dialog = open("Ann");
        assertTrue(DrawRace2TextInput.isOpen());
        assertEquals("Your name", shadowOf(dialog).getTitle().toString());
        EditText field = field(dialog);
        assertEquals("Ann", field.getText().toString());
        assertEquals("name", field.getHint().toString());
        // The max size becomes the field's first input filter, a LengthFilter of 8.
        assertEquals(8, ((InputFilter.LengthFilter) field.getFilters()[0]).getMax());
        assertEquals("Save", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        field.setText("Bob");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", DrawRace2TextInput.getText());
        assertEquals(1, ShadowTextInput.nameEntered);
        assertFalse(DrawRace2TextInput.isOpen());
    }

    @Test
    public void aSecondOpenWhileTheDialogShowsIsRefused() {
        AlertDialog dialog = open("Ann");
        DrawRace2TextInput.setText("Zed");
        // Refused while the dialog shows. The text set after the first open never reaches the
        // showing field, and OK still tells the game only once.
        assertFalse(DrawRace2TextInput.open());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        field(dialog).setText("Bob");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", DrawRace2TextInput.getText());
        assertEquals(1, ShadowTextInput.nameEntered);
    }

    @Test
    public void cancelKeepsTheOldTextAndTellsTheGameOnce() {
        AlertDialog dialog = open("Ann");
        field(dialog).setText("Bob");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reporting the close again must not call the game a second time: the count stays at 1,
        // and the old text is kept.
        DrawRace2TextInput.onFormClosed(false);
        assertEquals("Ann", DrawRace2TextInput.getText());
        assertEquals(1, ShadowTextInput.nameEntered);
    }
}
