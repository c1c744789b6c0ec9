/*
 * Bubble settings with defaults. setInitialCoordinates places the bubble at (maxX, maxY / 2), for
 * example (264, 207) for 264 and 414.
 */
package com.dormeto.model;

public class BubbleConfig {
  public int bubbleSize = 56;
  public int trashIconSize = 64;
  public String bubbleIcon;
  public boolean rounded = true;
  public boolean vibrateOnTrash = true;
  public int initialPositionX;
  public int initialPositionY;

  public void setInitialCoordinates(int maxX, int maxY) {
    this.initialPositionX = maxX;
    this.initialPositionY = maxY / 2;
  }
}
