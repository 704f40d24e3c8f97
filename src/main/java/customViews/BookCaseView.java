package customViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.GridView;

import com.pellaTia.apptc20.commons.R;

public class BookCaseView extends GridView {
    
    public BookCaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusableInTouchMode(true);
        setClickable(false);
        Bitmap background = BitmapFactory.decodeResource(
            context.getResources(), R.drawable.sfondo_bookcase);
        // Must run in the constructor, since dispatchDraw reads the bitmap without a null check.
        setBackground(background);
        setFocusable(true);
    }

    private int mShelfWidth;
    private int mShelfHeight;
    private Bitmap background;

    /**
     * Set the background to a given Bitmap.  The bitmap is stretched
     * into each shelf row drawn behind the GridView.
     *
     * @param background The Bitmap to use as the background
     */
    public void setBackground(Bitmap background) {
        this.background = background;
        mShelfWidth = background.getWidth();
        mShelfHeight = background.getHeight();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int top;
        
        // With no children the shelves start at the top of the view.
        if (getChildCount() > 0) {
            // Align the shelves with the first visible child
            top = getChildAt(0).getTop();
        } 
        else 
            top = 0;
        
        final int width = mShelfWidth;
        final int height = mShelfHeight;
        final int right = getWidth();
        final int bottom = getHeight();
        final Bitmap background = this.background;
        // Shift each shelf upward
        int offset=(int) (30*getContext().getResources().getDisplayMetrics().density);
        
        // Row pitch is 180dp, e.g. 360 pixels at density 2.0.
        int SquareSize=(int) (180*getContext().getResources().getDisplayMetrics().density); //pixel * ( dpi / 160 dpi )
        // Runs one row past the bottom so a partly visible last row still gets a shelf.
        for (int y = top; y < bottom+SquareSize; y += SquareSize) {
          
            RectF rect = new RectF(0, y-offset, right, y+SquareSize);
            canvas.drawBitmap(background, null, rect, null);
        }

        // Shelves are drawn before the children so the items appear on top of them.
        super.dispatchDraw(canvas);
    }
}
