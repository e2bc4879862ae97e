/*
 * Static drawing helpers that paint theme elements onto an Android Canvas: bitmaps stretched into
 * a frame, single-line and wrapped text that shrinks one unit at a time until it fits, a badge
 * image with centred white text, and filled rectangles. The text helpers share FontSizeToRenderAt
 * and draw with a bold default typeface. No state is kept between calls; each call builds its own
 * Paint, and the wrapped-text path restores the canvas matrix it changes.
 */
package com.velteno.crystal.ui.skinning;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.velteno.crystal.ui.theming.ThemeDescriptionItem;
import com.velteno.crystal.ui.theming.ThemeDescriptionItem.HorizontalAlignment;
import com.velteno.crystal.ui.theming.Theming;

public class SkinnedItemRenderer
{
    /**
     * Upper bounds in pixels for the badge box; drawBadge clamps them further to the target bounds
     * and then makes them square.
     */
    private static final int MAX_BADGE_HEIGHT = 22;
    private static final int MAX_BADGE_WIDTH = 26;

    /**
     * Finds the largest size, stepping down one unit from maximumSize, at which breakText fits the
     * whole string on one line within width. With maximum 12, minimum 8 and text that never fits,
     * sizes 12, 11, 10 and 9 are measured, the loop stops on reaching 8, and 8 is returned. An
     * empty string fits at once and returns maximumSize.
     */
    public static float FontSizeToRenderAt(String text, float width, float minimumSize, float maximumSize)
        throws IllegalArgumentException
    {
        float pointSize = maximumSize;

        Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
        paint.setTypeface(  Typeface.defaultFromStyle( Typeface.BOLD ) );
        paint.setTextSize( pointSize );

        int chars = paint.breakText( text, true, width, null );

        while ( chars < text.length() )
        {
            pointSize--;

            // Reaching the minimum ends the search without measuring it, so the minimum is
            // returned even if the text still overflows.
            if ( pointSize <= minimumSize )
            {
                break;
            }

            paint.setTextSize( pointSize );
            chars = paint.breakText( text, true, width, null );
        }

        // Only reached when maximumSize started below minimumSize, e.g. maximum 6 and minimum 8
        // returns 8.
        if (pointSize < minimumSize)
        {
            pointSize = minimumSize;
        }

        return pointSize;
    }

    public static void RenderImageItem(Canvas canvas, Bitmap image, Rect frame )
    {
        if ( image != null )
        {
            canvas.drawBitmap( image, null, frame, null );
        }
    }

    public static void RenderMultilineTextItem(Canvas canvas, String text, Rect bounds, float minimumSize,
                                               float maximumSize, boolean centreVertically,
                                               HorizontalAlignment horizontalAlignment, int colour)
    {
        TextPaint paint = new TextPaint( Paint.ANTI_ALIAS_FLAG );

        paint.setTypeface(  Typeface.defaultFromStyle( Typeface.BOLD ) );
        paint.setTextSize( maximumSize );
        paint.setColor( colour );

        // Any alignment other than Centre or Right renders as ALIGN_NORMAL.
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;

        if (horizontalAlignment == HorizontalAlignment.Centre)
        {
            align = Layout.Alignment.ALIGN_CENTER;
        }
        else if (horizontalAlignment == HorizontalAlignment.Right)
        {
            align = Layout.Alignment.ALIGN_OPPOSITE;
        }

        StaticLayout layout = new StaticLayout( text, paint, bounds.width(), align,
                                                1.0f, 0.0f, false );

        // Shrinks one unit per pass while the wrapped height exceeds the box. The size is reduced
        // before the next check, so it can end one below minimumSize: with minimum 10, a layout
        // still too tall at 10 is rebuilt at 9 and the loop stops. Text still too tall then is
        // drawn past the bounds.
        while ( maximumSize >= minimumSize && layout.getHeight() > bounds.height() )
        {
            maximumSize--;
            paint.setTextSize( maximumSize );
            layout = new StaticLayout( text, paint, bounds.width(), align,
                                       1.0f, 0.0f, false );
        }

        // The matrix is saved before translating so that setMatrix afterwards removes the offset
        // for later drawing on the same canvas.
        Matrix previousMatrix = canvas.getMatrix();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        if ( centreVertically )
        {
            // Centring starts the layout half the spare height down, e.g. bounds 100 high and a
            // 60-high layout start 20 below bounds.top; both branches also lift the text by the
            // font descent.
            canvas.translate( bounds.left, bounds.top + (bounds.height() - layout.getHeight()) / 2.0f - fontMetrics.descent );
        }
        else
        {
            canvas.translate( bounds.left, bounds.top - fontMetrics.descent  );
        }

        layout.draw( canvas );

        canvas.setMatrix( previousMatrix );
    }

    public static void RenderOneLineTextItem(Canvas canvas, String text, float xOffset, float yOffset, float widthConstraint,
                                             float minimumSize, float maximumSize,
                                                int colour, HorizontalAlignment horizontalAlignment, boolean ensureInsideBox )
    {

        // The size is chosen so the whole string fits widthConstraint on one line.
        float pointSize = FontSizeToRenderAt(text, widthConstraint, minimumSize, maximumSize);

        TextPaint paint = new TextPaint( Paint.ANTI_ALIAS_FLAG );

        paint.setTypeface(  Typeface.defaultFromStyle(Typeface.BOLD) );
        paint.setTextSize( pointSize );
        paint.setColor( colour );

        Rect dimensions = new Rect();
        // Tight glyph bounds, not the advance width, give the width used for alignment padding.
        paint.getTextBounds( text, 0, text.length(), dimensions );
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float horizontalPadding = 0;

        if (horizontalAlignment == HorizontalAlignment.Centre)
        {
            // Half the spare width, e.g. constraint 100 and text 60 wide gives 20; the Right case
            // takes all 40, truncated to a whole pixel. Text wider than the constraint gives
            // negative padding.
            horizontalPadding = (widthConstraint - dimensions.width()) / 2;
        }
        else if (horizontalAlignment == HorizontalAlignment.Right)
        {
            horizontalPadding = (int)(widthConstraint - dimensions.width());
        }

        // ascent is negative, so subtracting it puts the baseline below yOffset, making yOffset
        // the top of the text line.
        canvas.drawText( text, horizontalPadding + xOffset, yOffset - fontMetrics.ascent, paint);
    }
    
    public static void RenderOneLineTextItem(Canvas canvas, String text, Point location, float widthConstraint,
                                             float minimumSize, float maximumSize, int colour,
                                             HorizontalAlignment horizontalAlignment)
    {
        RenderOneLineTextItem( canvas, text, location.x, location.y, widthConstraint, minimumSize,
                               maximumSize, colour, horizontalAlignment, true );
    }
    
    /**
     * Draws the theme's badge image at the top-right of bounds and centres text on it in white;
     * nothing is drawn when the theme has no image at that path.
     */
    public static void drawBadge(Canvas canvas, ThemeDescriptionItem item, String text, Rect bounds,
                                 float x_factor, float y_factor)
    {
        Theming instance = Theming.instance();
        String image_name = "images/global_components/badge.png";
        Bitmap image = instance.imageAtPath(image_name);
        if (image == null)
        {
            return;
        }
        int image_height = image.getHeight();
        int image_width = image.getWidth();
        
        // Each limit is the smaller of the bounds size and the badge maximum, then both take the
        // larger of the two: bounds 40 by 18 give 26 and 18, then a 26 by 26 box.
        int max_width =  bounds.width() < MAX_BADGE_WIDTH ?  bounds.width() : MAX_BADGE_WIDTH;
        int max_height = bounds.height() < MAX_BADGE_HEIGHT ? bounds.height() : MAX_BADGE_HEIGHT;
        if (max_width > max_height)
        {
            max_height = max_width;
        }
        else
        {
            max_width = max_height;
        }
        float scale_width = 1;
        // Each axis scales on its own and only downward: a 52-wide, 13-high image becomes 26 by
        // 13.
        scale_width = image.getWidth() > max_width ? (float)max_width / (float)image_width : scale_width;
        float scale_height = 1;
        scale_height = image.getHeight() > max_height ? (float)max_height / (float)image_height : scale_height;

        image_width = (int)(image_width * scale_width);
        image_height = (int)(image_height * scale_height);
        // The factors scale the fitted size further; x_factor also scales the maximum font size
        // below.
        image_width = (int)(image_width * x_factor);
        image_height =(int) (image_height * y_factor);
        int image_x = bounds.right - image_width;
        int image_y = bounds.top;
        Rect frame = new Rect(image_x, image_y, image_x + image_width, image_y + image_height);

        RenderImageItem(canvas, image, frame);

        // Size ranges from 8 to 12 times x_factor; with x_factor 0.5 the maximum 6 is under the
        // minimum, so FontSizeToRenderAt returns 8.
        float max_font_size = 12;
        float min_font_size = 8;
        max_font_size *= x_factor;
        float font_size = FontSizeToRenderAt(text, frame.width(), min_font_size, max_font_size);
        TextPaint paint = new TextPaint();
        paint.setTextSize(font_size);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float font_height = fontMetrics.descent - fontMetrics.ascent;
        float font_width = paint.measureText(text);

        // Spare height is truncated to whole pixels before halving: frame 22 high and font height
        // 13.9 give 8, then 4.0.
        float vertical_offset = (int) (frame.height() - font_height) / 2.0f;
        float horizontal_offset = (frame.width() - font_width) / 2;
        float horizontal_align = frame.left + horizontal_offset;
        float vertical_align = frame.top + vertical_offset;

        // Position comes from the offsets above, so Left alignment adds no further padding;
        // vertical_align is the text top, as RenderOneLineTextItem treats yOffset.
        RenderOneLineTextItem(canvas, text, horizontal_align, vertical_align, frame.width(), min_font_size,
                max_font_size, Color.WHITE, HorizontalAlignment.Left, false);
    }

    public static void drawRectangle(Canvas canvas, Rect bounds, int colour)
    {
        Paint paint = new Paint();
        paint.setColor(colour);
        canvas.drawRect(bounds, paint);
    }

    public static int heightForStretchyText(String text, int width, float fontSize)
    {
        TextPaint paint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
        paint.setTypeface(  Typeface.defaultFromStyle( Typeface.BOLD ) );
        paint.setTextSize( fontSize );

        StaticLayout layout = new StaticLayout( text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false );
        // One extra line of font spacing is added to the wrapped height.
        return (int)(layout.getHeight() + paint.getFontSpacing());
    }

    public static void renderStretchyText(Canvas canvas, String text, Rect bounds,
                                          float fontSize, boolean centreVertically,
                                          HorizontalAlignment horizontalAlignment, int colour)
    {
        // The minimum is one above the maximum, so the shrink loop in RenderMultilineTextItem
        // never runs and the text is drawn at exactly fontSize.
        SkinnedItemRenderer.RenderMultilineTextItem(canvas, text, bounds, fontSize + 1, fontSize,
                centreVertically, horizontalAlignment, colour);

    }
}
