package com.brarovik;

import org.junit.Test;

/**
 * The README's start command: launches MainActivity under Robolectric, with the host's part that
 * Host does, and prints what two modules answer to JS calls.
 */
public class StartExample extends Host {
  @Test
  public void start() {
    System.out.println("App started: " + activity.getClass().getName() + " in "
        + MainApplication.getContext().getPackageName() + ", modules " + modules.keySet());
    AMapModule map = module("AMapModule");
    map.getDistance(39.9042, 116.4074, 31.2304, 121.4737,
        args -> System.out.println("AMapModule.getDistance(Beijing, Shanghai) = " + args[0] + " m"));
    UtilModule util = module("UtilModule");
    util.encodeBase64("hello, brarovik",
        args -> System.out.println("UtilModule.encodeBase64(\"hello, brarovik\") = " + args[0]));
  }
}
