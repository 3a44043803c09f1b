/*
 * Advances a frame index at most once per duration milliseconds and wraps to 0 after the last
 * frame.
 */
package com.quavovia.mesh.game;

public class Animated {
  String basename;
  int frames;
  int dir = 1;
  int pos = 0;
  public long duration = 50;
  long prevTs = -1;

  public Animated(String base, int totFrames) {
    basename = base;
    frames = totFrames;
    // The random start keeps several animations with the same base name from running in step.
    pos = (int)(Math.random() * frames);
  }

  public Animated(int totFrames, int startOffset) {
    frames = totFrames;
    pos = startOffset;
  }

  public String getFrame(long ts) {
    if (ts - prevTs > duration) {
      pos = (pos + 1) % frames;
      prevTs = ts;
    }

    // With base "walk" and position 7, this returns "walk007".
    return String.format("%s%03d", basename, pos);
  }

  public int getPos(long ts) {
    if (ts - prevTs > duration) {
      pos = (pos + 1) % frames;
      prevTs = ts;
    }

    return pos;
  }
}
