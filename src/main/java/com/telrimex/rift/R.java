package com.telrimex.rift;

public final class R {
  public static final class drawable {
    public static final int rift = 0x7f010000;
  }

  public static final class style {
    public static final int RiftTheme = 0x7f020000;
  }
}
