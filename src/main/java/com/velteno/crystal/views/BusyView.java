/*
 * Shows a given bitmap on a transparent background and spins it about its centre while animating;
 * startAnimating and stopAnimating share one animation field.
 */
package com.velteno.crystal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.velteno.crystal.utils.Size;

import java.security.InvalidParameterException;

public class BusyView extends ImageView
{
	private Bitmap _busyIndicator = null;
	private RotateAnimation _spinningAnimation = null;
	
	/**
	 * Throws InvalidParameterException for a null bitmap, so later methods can rely on it.
	 */
	public BusyView(Context context, Bitmap busyIndicator)
	{
		super(context);
		if(busyIndicator != null)
		{
			_busyIndicator = busyIndicator;
			setImageBitmap(_busyIndicator);
			setBackgroundColor(Color.TRANSPARENT);	
		}
		else
		{
			throw new InvalidParameterException("busy indicator cannot be null!");
		}
	}
	
	public Size bitmapDimensions()
	{
		return new Size(_busyIndicator.getWidth(), _busyIndicator.getHeight());
	}
	
	//################ PUBLIC INTERFACE METHODS ########################
	public void	startAnimating()
	{
		if(_spinningAnimation == null)
		{
			// 36000 degrees over 100000 ms is 100 turns in 100 s, one turn per second at a steady
			// rate, pivoting on the bitmap centre; a second call while one is running does
			// nothing.
			_spinningAnimation = new RotateAnimation(0.f, 36000.f, Math.round(_busyIndicator.getWidth()) / 2.f, Math.round(_busyIndicator.getHeight() / 2.f));
			_spinningAnimation.setRepeatCount(Animation.INFINITE);
			_spinningAnimation.setDuration(100000L);
			_spinningAnimation.setInterpolator(new LinearInterpolator());
			startAnimation(_spinningAnimation);
		}
	}
	
	public void	stopAnimating()
	{
		clearAnimation();
		// Clearing the field lets the next startAnimating build and start a new animation.
		_spinningAnimation = null;
	}
	//##################################################################

}
