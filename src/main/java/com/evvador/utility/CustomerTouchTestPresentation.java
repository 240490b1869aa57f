/*
 * Touch test screen for a secondary display: finger movements are drawn as green lines and the
 * spot where each touch lifts is marked with a red point. The inner DrawView is added into the
 * layout's touch area, records touches into the outer mPath and draws it. The clear button and
 * onStop both empty that path. The paints and the path belong to the presentation, so they outlive
 * any one view instance.
 */
package com.evvador.utility;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.evvador.R;

@TargetApi(17)
public class CustomerTouchTestPresentation extends Presentation {

	private static final String TAG = "CustTouchTestPres";
	private Paint mPaint = new Paint();
	private Paint mUpPaint = new Paint();
	private Path mPath = new Path();
	/**
	 * Set on ACTION_UP and cleared after the next draw, so the red point shows only until the
	 * following redraw.
	 */
	private boolean mUpEvent = false;
	private float mEventX;
	private float mEventY;

    @TargetApi(17)
	public CustomerTouchTestPresentation(Context context, Display display) {
		super(context, display);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.touchtestcustomerdisplay_presentation);
		
		Button clearButton = (Button)findViewById(R.id.clearButton);
		
		View layout = findViewById(R.id.touchLayout);
		// The view takes the layout's context so that it belongs to the presentation's display.
		final DrawView view = new DrawView(layout.getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        // now add view to LinearLayout
        ((LinearLayout)layout).addView(view);
        
        clearButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                view.reset();  
            }
        });
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Emptying the path here means the next showing starts with a blank canvas.
		mPath.reset();
	}

	public class DrawView extends View {
        /**
         * Configures the shared paints each time a DrawView is made: green 3-pixel strokes for
         * tracks, red 5-pixel strokes for the lift point.
         */
        public DrawView(Context context) {
            super(context);
            mPaint.setColor(Color.GREEN);
            mPaint.setAntiAlias(true);
            mPaint.setStrokeWidth(3);
            mPaint.setDither(true);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
         
            mUpPaint.setColor(Color.RED);
            mUpPaint.setAntiAlias(true);
            mUpPaint.setStrokeWidth(5);
            mUpPaint.setDither(true);
            mUpPaint.setStyle(Paint.Style.STROKE);
            mUpPaint.setStrokeJoin(Paint.Join.ROUND);
            mUpPaint.setStrokeCap(Paint.Cap.ROUND);
            
        }

		@Override
		public void onDraw(Canvas canvas) {
			
			// draw the finger tracks
			canvas.drawPath(mPath, mPaint);
			if(mUpEvent)
			{
				// draw point where finger lifted
				canvas.drawPoint(mEventX, mEventY, mUpPaint);
			}
			// Cleared after every draw, so a later invalidate, such as the next touch, no longer
			// shows the previous lift point.
			mUpEvent = false;
		}
		
		public void reset()
		{
			mPath.reset();
			invalidate();
		}
		
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			mEventX = event.getX();
			mEventY = event.getY();
			switch (event.getAction()) {
			// DOWN starts a new subpath at the touch, so separate strokes are not joined by a
			// line.
			case MotionEvent.ACTION_DOWN:
				mPath.moveTo(mEventX, mEventY);
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				mPath.lineTo(mEventX, mEventY);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// Moving without drawing keeps the next stroke from connecting to this point.
				mPath.moveTo(mEventX, mEventY);
				mUpEvent = true;
				invalidate();
				break;
			// Other actions, such as cancel, are not consumed, and the method returns false.
			default:
				return false;
			}
			return true;
		}
	}
}
