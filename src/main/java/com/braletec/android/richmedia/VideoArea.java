/*
 * Shows video frames on a SurfaceView and keeps its position and buffer size in step with the
 * engine's display requests. All state is static, so one session runs at a time. finalizeVideoArea
 * claims the area for a source, the display and frame updates act only for that source, and
 * onVideoOutputStop resets everything. Frames are copied into a bitmap and drawn on the calling
 * thread, rotated when the display rotation differs from the one the pixels were copied for.
 * Layout changes go through a main-looper handler.
 */
package com.braletec.android.richmedia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.braletec.android.rmengineport.avengine.CameraAVEngine;
import com.braletec.android.rmengineport.avengine.VideoPlayer;

import java.nio.IntBuffer;

public class VideoArea extends SurfaceView implements Handler.Callback
{
  private static SurfaceCallback surfaceCallback;
  /**
   * Replaced by each new VideoArea; message 0, sent from any thread, leads to updateLayout on the
   * UI thread.
   */
  public static Handler uiHandler = null;
  // 0 = stopped, 1 = DSA, 2 = video player, 3 = camera
  private static byte videoState = 0;
  /**
   * Created only for state 1, sized width by height at rotation 0 and height by width otherwise.
   */
  private static Bitmap frameBitmap = null;
  private static Matrix transform = new Matrix();
  private static Paint paint = new Paint();
  /**
   * frameMaxSide is the larger frame side; frameRotation is the display rotation the bitmap's
   * pixels were copied for.
   */
  private static int frameWidth, frameHeight, frameMaxSide, frameRotation;
  private static boolean sizeKnown = false;
  private static int displayRotation = 0;
  /**
   * offsetX is the top margin and pairs with height and screenHeight, while offsetY is the left
   * margin and pairs with width and screenWidth. MIN_VALUE means no position yet. Display sizes
   * are the part on screen, and overflow is the part past the edge.
   */
  private static int offsetX = Integer.MIN_VALUE, offsetY = Integer.MIN_VALUE, displayWidth = 1,
      displayHeight = 1, overflowHeight = 0, overflowWidth = 0;
  /**
   * Set while transform swaps axes, so the next frame recreates the bitmap in the new orientation.
   */
  private static boolean bitmapSwapped = false;
  public Context context;
  public Activity activity = null;

  public VideoArea(Context context)
  {
    super(context);
    this.context = context;

    if (context instanceof Activity)
      activity = (Activity) context;

    uiHandler = new Handler(Looper.getMainLooper(), this);

    surfaceCallback = new SurfaceCallback();

    getHolder().addCallback(surfaceCallback);

    paint.setFilterBitmap(true);
  }

  static void redrawFrame()
  {
    drawFrame();
  }

  /**
   * Locks a frameMaxSide square so that a rotated bitmap fits; a null canvas from a surface that
   * isn't ready skips the draw.
   */
  private static void drawFrame()
  {
    Rect askedSurface = new Rect(0, 0, frameMaxSide, frameMaxSide);
    Canvas canvas = AppConfig.surfaceHolder.lockCanvas(askedSurface);

    if (canvas != null)
    {
      // The pixels were copied for another rotation, so they are drawn through transform until a
      // frame for the new rotation arrives.
      if (displayRotation != frameRotation)
        canvas.setMatrix(transform);

      canvas.drawBitmap(frameBitmap, 0, 0, paint);
      AppConfig.surfaceHolder.unlockCanvasAndPost(canvas);
    }
  }

  public native static int[] getDSAVideoFrameSize(long jniInstance);

  /**
   * Claims the area only while it is stopped: state 1 gets an RGBA_8888 surface, and states 2 and
   * 3 a translucent one. Any other case returns false.
   */
  public static boolean finalizeVideoArea(byte state)
  {
    if (videoState == 0)
    {
      if (state == 1)
      {
        videoState = state;
        AppConfig.surfaceHolder.setFormat(PixelFormat.RGBA_8888);

        return true;
      }
      else if (state == 2 || state == 3)
      {
        videoState = state;
        AppConfig.surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        return true;
      }
    }

    return false;
  }

  /**
   * A null size leaves sizeKnown false, so the next display update asks again.
   */
  private static boolean getVideoFrameSize()
  {
    if (videoState == 1)
    {
      int[] size = getDSAVideoFrameSize(AppConfig.host.engineHandle);

      if (size != null)
      {
        frameWidth = size[0];
        frameHeight = size[1];
        frameMaxSide = (frameHeight >= frameWidth) ? frameHeight : frameWidth;
        sizeKnown = true;

        if (displayRotation == 0)
          frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        else
          frameBitmap = Bitmap.createBitmap(frameHeight, frameWidth, Bitmap.Config.ARGB_8888);

        frameBitmap.eraseColor(0xFF000000);

        frameRotation = displayRotation;
      }
    }
    else if (videoState == 2)
    {
      int[] size = VideoPlayer.getVideoSize();

      if (size != null)
      {
        frameWidth = size[0];
        frameHeight = size[1];
        frameMaxSide = (frameHeight >= frameWidth) ? frameHeight : frameWidth;
        sizeKnown = true;
      }
    }
    else if (videoState == 3)
    {
      int[] size = CameraAVEngine.getVideoFrameSize();

      if (size != null)
      {
        frameWidth = size[0];
        frameHeight = size[1];
        frameMaxSide = (frameHeight >= frameWidth) ? frameHeight : frameWidth;
        sizeKnown = true;
      }
    }

    return sizeKnown;
  }

  public static void onVideoDisplayUpdate(byte state, int offsetX_, int offsetY_, int width, int height,
                                          int rotation, int pixFormat, int pixSize)
  {
    if (state != videoState)
      return;

    if (sizeKnown || getVideoFrameSize())
    {
      displayRotation = rotation;

      // frameBitmap exists only for state 1, so player and camera updates go straight to the
      // layout part.
      if (frameBitmap != null)
      {
        bitmapSwapped = false;

        if (rotation != frameRotation)
        {
          float bitmapWidth = frameBitmap.getWidth();
          float bitmapHeight = frameBitmap.getHeight();
          transform.reset();
          transform.postTranslate(-bitmapWidth / 2, -bitmapHeight / 2);
          transform.postRotate((frameRotation * 90 - rotation * 90));

          // Rotations differ here; a quarter or three-quarter turn swaps the axes: a 320x240
          // bitmap going from 0 to 1 is shifted by (-160,-120), turned -90 degrees, then shifted
          // by (120,160).
          if ((frameRotation + rotation) % 2 == 1)
          {
            bitmapSwapped = true;
            transform.postTranslate(bitmapHeight / 2, bitmapWidth / 2);
          }
          else
          {
            transform.postTranslate(bitmapWidth / 2, bitmapHeight / 2);
          }
        }

        redrawFrame();
      }

      offsetX = offsetX_;
      offsetY = offsetY_;

      // Clips at the screen edge: screenHeight 800, offsetX 600 and height 300 give displayHeight
      // 200 and overflowHeight 100.
      if (offsetX + height > RmeEngineHost.screenHeight)
      {
        displayHeight = RmeEngineHost.screenHeight - offsetX;
        overflowHeight = height - displayHeight;
      }
      else
      {
        displayHeight = height;
        overflowHeight = 0;
      }

      if (offsetY + width > RmeEngineHost.screenWidth)
      {
        displayWidth = RmeEngineHost.screenWidth - offsetY;
        overflowWidth = width - displayWidth;
      }
      else
      {
        displayWidth = width;
        overflowWidth = 0;
      }

      // Layout params are changed on the UI thread, so the update is posted to uiHandler.
      uiHandler.sendEmptyMessage(0);
    }
  }

  public static void onVideoFrameUpdate(byte state, int[] bitmap)
  {
    if (state != videoState)
      return;

    if (sizeKnown)
    {
      // After an axis-swapping rotation, the bitmap is recreated to match displayRotation before
      // the new pixels are copied.
      if (bitmapSwapped)
      {
        if (displayRotation == 0)
          frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        else
          frameBitmap = Bitmap.createBitmap(frameHeight, frameWidth, Bitmap.Config.ARGB_8888);

        bitmapSwapped = false;
      }

      // Marks the pixels as copied for the current rotation, so drawFrame stops applying
      // transform. bitmap must hold at least as many pixels as frameBitmap.
      frameRotation = displayRotation;
      IntBuffer bitmapBuffer = IntBuffer.wrap(bitmap);
      frameBitmap.copyPixelsFromBuffer(bitmapBuffer);
      redrawFrame();
    }
  }

  public static int getTruePixelFormat()
  {
    return PixelFormat.UNKNOWN;
  }

  /**
   * Restores every field to its starting value, which frees the area for the next
   * finalizeVideoArea call.
   */
  public static void onVideoOutputStop(byte state)
  {
    if (state != videoState)
      return;

    videoState = 0;
    displayRotation = 0;
    transform.reset();
    frameBitmap = null;
    frameRotation = 0;
    bitmapSwapped = false;
    sizeKnown = false;
    frameWidth = 0;
    frameHeight = 0;
    frameMaxSide = 0;
    offsetX = Integer.MIN_VALUE;
    offsetY = Integer.MIN_VALUE;
    displayWidth = 1;
    displayHeight = 1;
    overflowHeight = 0;
    overflowWidth = 0;

    uiHandler.sendEmptyMessage(0);
  }

  public boolean handleMessage(Message msg)
  {
    if (msg.what == 0)
    {
      updateLayout();
      return true;
    }

    return false;
  }

  /**
   * Sizes the buffer to the visible share of the frame. With 100 of 300 rows overflowing and a
   * frame height of 240, the buffer height is 240 * 200 / 300 = 160, so the visible part keeps the
   * full area's scale.
   */
  public void updateLayout()
  {
    if (sizeKnown)
    {
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, displayHeight);

      params.leftMargin = offsetY;
      params.topMargin = offsetX;
      setLayoutParams(params);

      SurfaceHolder holder = AppConfig.surfaceHolder;

      if (holder != null)
      {
        int surfaceWidth, surfaceHeight;

        if (displayRotation == 0)
        {
          surfaceWidth = frameWidth;
          surfaceHeight = frameHeight;
        }
        else
        {
          surfaceWidth = frameHeight;
          surfaceHeight = frameWidth;
        }

        if (overflowWidth != 0)
          surfaceWidth = surfaceWidth * displayWidth / (displayWidth + overflowWidth);

        if (overflowHeight != 0)
          surfaceHeight = surfaceHeight * displayHeight / (displayHeight + overflowHeight);

        holder.setFixedSize(surfaceWidth, surfaceHeight);
      }
    }
  }

  /**
   * Redraws the last frame when the surface appears or changes, so it doesn't wait for the next
   * frame.
   */
  private static class SurfaceCallback implements SurfaceHolder.Callback
  {
    public void surfaceCreated(SurfaceHolder holder)
    {
      if (frameBitmap != null)
        redrawFrame();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
      if (frameBitmap != null)
        redrawFrame();
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }
  }
}
