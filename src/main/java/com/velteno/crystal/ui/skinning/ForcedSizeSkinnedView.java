/*
 * Forces a skinned view to the exact pixel size held in its own layout parameters, whatever the
 * parent proposes. Construction passes everything straight to SkinnedView; only measurement
 * differs.
 */
package com.velteno.crystal.ui.skinning;

import android.content.Context;
import android.view.ViewGroup;

import com.velteno.crystal.form.FormModel;
import com.velteno.crystal.serverdata.UIElement;
import com.velteno.crystal.ui.theming.ThemeDescription;

/**
 * Skinned view that always measures itself to exactly the size given by its layout parameters.
 */
public class ForcedSizeSkinnedView extends SkinnedView
{
    public ForcedSizeSkinnedView( Context context, UIElement item, ThemeDescription description,
                                  FormModel model, boolean isTextSizeLocked, ViewGroup.LayoutParams layoutParams  )
    {
        super( context, item, description, model, isTextSizeLocked, layoutParams );
    }

    /**
     * The parent's width and height specs are discarded and both are rebuilt as EXACTLY from
     * getLayoutParams(), so layout params carrying the intended sizes must be set before
     * measuring.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        ViewGroup.LayoutParams params = this.getLayoutParams();
        super.onMeasure( MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
                         MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) );
    }
}
