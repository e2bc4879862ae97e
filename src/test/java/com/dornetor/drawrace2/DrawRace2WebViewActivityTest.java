package com.dornetor.drawrace2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.velteno.drawrace2gplay.android.row.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawRace2WebViewActivityTest {
    @Test
    public void showPageOpensTheViewerOnThatPage() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        DrawRace2WebViewActivity.initialize(game);
        DrawRace2WebViewActivity.showPage("http://127.0.0.1/news.html");

        // showPage starts the viewer from the game activity. The URL travels in the intent, and
        // the viewer loads it into its webview on setup.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(DrawRace2WebViewActivity.class.getName(), intent.getComponent().getClassName());
        DrawRace2WebViewActivity viewer = Robolectric.buildActivity(DrawRace2WebViewActivity.class, intent).setup().get();
        WebView webview = viewer.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/news.html", shadowOf(webview).getLastLoadedUrl());
    }
}
