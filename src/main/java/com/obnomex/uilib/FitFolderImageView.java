/*
 * ImageView that scales its image uniformly so the image width fills the view's measured width,
 * anchored top-left through a scale-only image matrix. The matrix is rebuilt when a bitmap or
 * drawable is set, and again on every layout pass, once the measured width is final.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FitFolderImageView extends ImageView {
  
  private Matrix matrix;
  
  public FitFolderImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public FitFolderImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Measured width 600 with intrinsic width 300 gives a factor of 2 on both axes, so the height
    // scales by the same amount.
    if(getDrawable() != null) {
      int width = getDrawable().getIntrinsicWidth();
      float sxf = getMeasuredWidth() / (float)width;
      
      matrix = new Matrix();
      matrix.setScale(sxf, sxf);
      
      setImageMatrix(matrix);
      setScaleType(ImageView.ScaleType.MATRIX);
    }
    
    super.onLayout(changed, left, top, right, bottom);
  }
  
  @Override
  public void setImageBitmap(Bitmap bm) {
      
      // Null input skips the matrix and goes straight to the superclass.
      if(bm == null) {
        super.setImageBitmap(bm);
        return;
      }
      
      int width = bm.getWidth();
      // Before the first measure getMeasuredWidth() is 0, which gives scale 0; the later onLayout
      // pass recomputes the matrix.
      float sxf = getMeasuredWidth() / (float)width;
      
      matrix = new Matrix();
      matrix.setScale(sxf, sxf);
      
      setImageMatrix(matrix);
      setScaleType(ImageView.ScaleType.MATRIX);
    
    super.setImageBitmap(bm);
  }
  
  @Override
  public void setImageDrawable(Drawable drawable) {
      
      if(drawable == null) {
        super.setImageDrawable(drawable);
        return;
      }
      
      int width = drawable.getIntrinsicWidth();
      float sxf = getMeasuredWidth() / (float)width;
      
      matrix = new Matrix();
      matrix.setScale(sxf, sxf);
      
      setImageMatrix(matrix);
      setScaleType(ImageView.ScaleType.MATRIX);
    
    super.setImageDrawable(drawable);
  }

}
