package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.widget.EditText;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Cocos2d-x engine's game view (the engine and its renderer are not here): a
 * GLSurfaceView whose renderer only clears the screen, and that keeps the text field it is given.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    protected EditText textField;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setRenderer(new Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            public void onDrawFrame(GL10 gl) {
                gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            }
        });
    }

    public void setTextField(EditText field) {
        textField = field;
    }
}
