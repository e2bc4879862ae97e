package com.velteno.crystal;

/**
 * Callback for the result of unzipping a theme, given its resource id.
 */
public interface ThemingDelegate {

    /**
     * Handles checking theme is successfully unzipped. Possible errors include the zip file can't be found 
     * or is perhaps corrupted.
     */
    public void ThemeUnzipped(int themeResourceId);   
    
}
