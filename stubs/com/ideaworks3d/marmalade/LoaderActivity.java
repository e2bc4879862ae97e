package com.ideaworks3d.marmalade;

import android.app.Activity;

/**
 * Stand-in for the Marmalade engine's loader activity (the engine is not here): a plain Activity.
 */
public class LoaderActivity extends Activity {
}
