/*
 * Builds a Matrix that scales a bitmap uniformly into a bounded rectangle and shifts it down from
 * the origin rectangle's top by the margin.
 */
package app.biometric;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

public class ImageMatrixHelper {
    public float margin;

    public ImageMatrixHelper(RectF bounds,float margin){
        this.margin=margin;
    }

    public Matrix computeFitMatrix(RectF origBounds,RectF boundedRect,Bitmap bitmap){
        float scale;  float dx;
        Matrix matrix= new Matrix();
        // A taller bitmap fills boundedRect's width and sits at the left margin; any other fills
        // its height.
        if(bitmap.getHeight()>bitmap.getWidth()){
            scale=boundedRect.width()/bitmap.getWidth();
            matrix.setScale(scale,scale);
            matrix.setScale(scale,scale);
            dx = origBounds.left+margin;
        }else{
            scale = boundedRect.height() / bitmap.getHeight();
            // Centres across the width plus both margins: a 100x50 bitmap in 200x100 with margin
            // 10 scales by 2, so dx = left + 10.
            dx = origBounds.left + ((boundedRect.width() + margin * 2) - (bitmap.getWidth() * scale)) / 2f;
            matrix.setScale(scale, scale);
        }
        float dy=origBounds.top+margin;
        matrix.postTranslate(dx,dy);
        return matrix;
    }
}
