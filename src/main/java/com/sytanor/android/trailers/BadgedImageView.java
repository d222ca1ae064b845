/*
 * ImageView that draws a badge bitmap centred on top of its normal image. The badge comes from the
 * first attribute of the CustomAttribute styleable when the view is inflated from XML, or from
 * setIconId when built in code. onDraw draws the image first and then the badge, skipping it when
 * absent or recycled.
 */
package com.sytanor.android.trailers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sytanor.android.R;

public class BadgedImageView extends ImageView {
    private Bitmap icon;

    public BadgedImageView(Context context) {
        super(context);
    }

    public BadgedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initAttrs(context, attrs);
    }

    public BadgedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initAttrs(context, attrs);
    }
    
    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // The first attribute must be a BitmapDrawable, since it is cast directly; the
            // TypedArray is recycled after use.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CustomAttribute, 0, 0);
            
            BitmapDrawable drawable = (BitmapDrawable) ta.getDrawable(0);
            if (drawable != null) {
                icon = drawable.getBitmap();
            }
            
            ta.recycle();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The badge bitmap is kept, so a reattached view still draws it.
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (icon != null) {
            // Saving and restoring the canvas keeps the translation from leaking into later
            // drawing.
            canvas.save();

            // iconTop holds the horizontal offset and iconLeft the vertical one, since translate
            // takes x then y; a 164x230 view with a 40x40 icon gives translate(62, 95).
            int iconTop = getWidth() / 2 - icon.getWidth() / 2;
            int iconLeft = getHeight() / 2 - icon.getHeight() / 2;
            
            canvas.translate(iconTop, iconLeft);
            
            if (icon != null && !icon.isRecycled()) {
                canvas.drawBitmap(icon, 0, 0, null);
            }

            canvas.restore();
        }
    }
    
    /**
     * The previous badge is recycled first, freeing its pixels, before the resource is decoded
     * into a new bitmap.
     */
    public void setIconId(int badgeIconResourceId) {
        if (icon != null) {
            icon.recycle();
        }
        
        icon = BitmapFactory.decodeResource(getResources(), badgeIconResourceId);
    }
}
