/*
 * Shows an image from a URL in an ImageView, scaled to size by size pixels with corners rounded by
 * radius. With no URL, the app icon resource is set at once. Otherwise the download, scaling and
 * rounding run on a new background thread. The result, or the error resource on any failure, is
 * posted back to the view's thread.
 */
package com.dormeto.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageDownload {
  private ImageView imageView;
  private Context context;
  private int error;
  private String url;
  private int appIcon;
  private int radius;
  private int size;

  public void loadImage() {
    if (this.url == null || this.url.isEmpty()) {
      this.imageView.setImageResource(this.appIcon);
      return;
    }
    // Each call starts its own thread. If two calls target one view, whichever posts last is
    // shown.
    new Thread(this::download).start();
  }

  private void download() {
    try (InputStream in = new URL(this.url).openStream()) {
      int size = this.size;
      // decodeStream returns null for data it cannot decode, and createScaledBitmap rejects a size
      // of 0 or less. Both cases throw, end in the catch and show the error resource.
      Bitmap image = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(in), size, size, true);
      Bitmap rounded = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setShader(new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
      // Drawing through a clamped shader of the scaled image paints it only inside the rounded
      // rectangle. A radius of half the size gives a circle, and a radius of 0 gives a square.
      new Canvas(rounded).drawRoundRect(0, 0, size, size, this.radius, this.radius, paint);
      this.imageView.post(() -> this.imageView.setImageBitmap(rounded));
    } catch (Exception e) {
      Logger.log("Image not loaded: " + e);
      this.imageView.post(() -> this.imageView.setImageResource(this.error));
    }
  }

  public static class Builder extends ImageDownload {
    public Builder setImageView(ImageView imageView) {
      super.imageView = imageView;
      return this;
    }

    public Builder setContext(Context context) {
      super.context = context;
      return this;
    }

    public Builder setError(int error) {
      super.error = error;
      return this;
    }

    public Builder setUrl(String url) {
      super.url = url;
      return this;
    }

    public Builder appIcon(int appIcon) {
      super.appIcon = appIcon;
      return this;
    }

    public Builder radius(int radius) {
      super.radius = radius;
      return this;
    }

    public Builder size(int size) {
      super.size = size;
      return this;
    }

    public ImageDownload build() {
      return this;
    }
  }
}
