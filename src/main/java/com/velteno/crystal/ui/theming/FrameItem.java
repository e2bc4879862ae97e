/*
 * Holds a named rectangle in unscaled units and reports it multiplied by a scale factor taken at
 * construction from IOSUtils.scaleX. Setters store raw values and getters scale on each call, so
 * changing the factor later rescales every reported dimension.
 */
package com.velteno.crystal.ui.theming;

import android.content.Context;

import com.velteno.crystal.utils.IOSUtils;

public class FrameItem
{
    /**
     * Initial marker; the constructor overwrites all four values.
     */
    private final int NOT_SET = -1;

    private String _id = null;
    private int _x = NOT_SET;
    private int _y = NOT_SET;
    private int _w = NOT_SET;
    private int _h = NOT_SET;
    float _scaleFactor = 1.0f; 

    public FrameItem(String id, int x, int y, int w, int h, Context context)
    {
        this.setId(id);

        this.setX(x);
        this.setY(y);

        this.setWidth(w);
        this.setHeight(h);
        
        this._scaleFactor = IOSUtils.scaleX(context);
    }

    public int x() 
    {
        return (int)(this._x * _scaleFactor);
    }

    public int y() 
    {
        return (int)(this._y * _scaleFactor);
    }

    public int width() 
    {
        return (int)(this._w * _scaleFactor);
    }

    public int height() 
    {
        // Unlike the other getters, height rounds to nearest: h 25 at scale 1.5 gives 37.5 + 0.5 =
        // 38, whereas a width of 25 truncates to 37.
        return (int)(this._h * _scaleFactor + 0.5f);
    }

    public void setX(int x) 
    {
        this._x = x;
    }
    
    public void setY(int y)
    {
        this._y = y;
    }

    public void setWidth(int width) 
    {
        this._w = width;
    }
    
    public void setHeight(int height)
    {
        this._h = height;
    }

    public void setId(String id)
    {
        this._id = id;
    }
    
    public String id()
    {
        return this._id;
    }
    
    public float scaleFactor()
    {
        return _scaleFactor;
    }
    
    public void setScaleFactor(float scaleFactor)
    {
        this._scaleFactor = scaleFactor;
    }
}
