/*
 * Draws a page-curl effect: a worker thread copies the latest touch point into the fold corner (x,
 * y) about every 50 ms and asks for a redraw. onDraw folds the top-left corner of the page so that
 * it reaches that point, draws the bitmap inside the triangle cut off by the fold line, and fills
 * the flap red. onTouchEvent, update and onDraw share the view's lock because the worker thread
 * writes the corner that onDraw reads and sometimes changes.
 */
package com.ralreno.itm.htmlreader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.ralreno.itm.hbunicom.zhidao.R;

public class TestView extends View implements Runnable{

    //坐标点
    private float x,y;
    //触屏点坐标
    private float pointX,pointY;
    private Bitmap bitmap;
    private Paint mPaint;
    private int mScreenWidth;
    private int mScreenHeight;
    private Thread thread;
    private Context context;

    /**
     * Target time in milliseconds between corner updates, giving about 20 redraws per second.
     */
    private static final int C_FRAME_INTERVAL = 50;

    public TestView(Activity activity) {
        super(activity);
        context = activity;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm); //获取分辨率
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.default1);

        thread = new Thread(this);

        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the redraw thread when the view is removed or its activity is destroyed.
        thread.interrupt();
    }

    protected synchronized void onDraw(Canvas canvas) {

        canvas.drawColor(Color.BLUE);

        // Each length is where the fold line, the perpendicular bisector of the segment from the
        // origin to (x, y), meets an axis: (x²+y²)/(2x) and (x²+y²)/(2y). For a corner at (300,
        // 400) that gives A ≈ 416.7 and B = 312.5.
        float mBackLengthA = x / 2f + y*y/x / 2f;
        float mBackLengthB = y / 2f + x*x/y / 2f;
        // If the fold would run past the right edge, A is pinned to the width and y is solved from
        // A = (x²+y²)/(2x), so the corner stays on a fold through that edge. The changed y lasts
        // until update copies the next touch.
        if(mBackLengthA > mScreenWidth){
            mBackLengthA = mScreenWidth;
            y = (float) Math.sqrt(mScreenWidth * 2 * x - x* x );//公式推导
            mBackLengthB = y / 2f + x*x/y / 2f;
        }
        if(mBackLengthB > mScreenHeight){
            mBackLengthB = mScreenHeight;
            x = (float) Math.sqrt(mScreenHeight * 2 * y - y* y);
            mBackLengthA = x / 2f + y*y/x / 2f;
        }

        Path mPathBack = new Path();
        mPathBack.moveTo(0, 0);
        mPathBack.lineTo(mBackLengthA, 0);
        mPathBack.lineTo(0, mBackLengthB);
        mPathBack.close();
        // REPLACE drops any earlier clip, so the bitmap lands only inside the triangle between the
        // origin and the fold line.
        canvas.clipPath(mPathBack, Region.Op.REPLACE);//第一个图
        canvas.drawBitmap(bitmap, 0,0, mPaint);

        Path mPathFold = new Path();
        mPathFold.moveTo(mBackLengthA, 0);
        mPathFold.lineTo(0, mBackLengthB);
        mPathFold.quadTo(30, mBackLengthB, x, y);
        mPathFold.quadTo(x, y, mBackLengthA, 0);
        mPathFold.close();
        canvas.clipPath(mPathFold, Region.Op.REPLACE);

        //第二个肯定是纯红色
        canvas.drawColor(Color.RED);
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        int eventAction = event.getAction();
        switch (eventAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pointX = event.getX();
                pointY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 更新角点
     */
    private synchronized void update(){
        // Runs on the worker thread and reads touch fields written on the UI thread, so it holds
        // the same lock as onTouchEvent and onDraw.
        x = pointX;
        y = pointY;
    }

    public void run() {
        try{
            long frameTick = System.currentTimeMillis();
            while(true){
                // Sleeps only for what is left of the interval since the last frame, so a slow
                // pass adds no further delay. An interrupt makes sleep throw, which ends the loop
                // through the catch.
                long frameElapse = System.currentTimeMillis() - frameTick;
                if(frameElapse < C_FRAME_INTERVAL)
                    Thread.sleep(C_FRAME_INTERVAL - frameElapse);//保证帧数稳定

                //游戏逻辑调用
                update();//设置角点的位置
                postInvalidate();//主动调用onDraw进行重绘

                frameTick = System.currentTimeMillis();
            }
        }
        catch(Exception exception){
            exception.printStackTrace();
        }
    }
}
