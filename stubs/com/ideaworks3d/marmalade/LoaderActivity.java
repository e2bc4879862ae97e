package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the Marmalade engine's loader activity (the engine is not here): an Activity that
 * shows a plain view where the engine shows its own.
 */
public class LoaderActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
    }
}
