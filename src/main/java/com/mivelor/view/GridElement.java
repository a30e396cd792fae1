package com.mivelor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * One cell of the motion detection mask shown over the camera preview. An "on" cell (watched for
 * motion) is filled with a translucent colour, an "off" cell only outlined. While enabled, a touch
 * flips the cell and tells the listener; otherwise the cell only shows its state.
 */
public class GridElement extends View {

    public interface OnToggledListener {
        void OnToggled(GridElement element, boolean touchOn);
    }

    private final int idX;
    private final int idY;
    private boolean touchOn;
    private boolean isEnabled;
    private OnToggledListener onToggledListener;
    private final Paint fillPaint = new Paint();
    private final Paint borderPaint = new Paint();

    public GridElement(Context context, int idX, int idY) {
        super(context);
        this.idX = idX;
        this.idY = idY;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0x6600C853);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setColor(0xAAFFFFFF);
    }

    public int getIdX() {
        return idX;
    }

    public int getIdY() {
        return idY;
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.onToggledListener = listener;
    }

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setTouchOn(boolean touchOn) {
        this.touchOn = touchOn;
        invalidate();
    }

    public boolean isTouchOn() {
        return touchOn;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No size of its own: CamView sets each cell's size once the grid has been laid out.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setTouchOn(!touchOn);
            if (onToggledListener != null) {
                onToggledListener.OnToggled(this, touchOn);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (touchOn) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);
        }
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, borderPaint);
    }
}
