/*
 * Registers MyAMapView with React Native under the name "AMapView" and turns JavaScript props and
 * commands into calls on the view. Two props set zoom and scrolling. One direct event reports the
 * end of a trail animation. getCommandsMap publishes the command names whose integer ids
 * JavaScript sends back. receiveCommand switches on those ids, checks that enough arguments
 * arrived, and hands off to small private helpers that each call one view method.
 */
package com.brarovik;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

import javax.annotation.Nullable;

public class AMapViewManager extends SimpleViewManager<MyAMapView> {
  /**
   * Ids exchanged with JavaScript for each command; each one must match its entry in
   * getCommandsMap, because receiveCommand only sees the integer.
   */
  private final static int PAN_TO_POINT = 1;
  private final static int ZOOM_TO_POINT = 2;
  private final static int ZOOM_TO_FENCE = 3;
  private final static int DRAW_TRAIL = 5;
  private final static int DRAW_FENCE = 6;
  private final static int DELETE_FENCE = 7;
  private final static int UPDATE_FENCE_ATTR = 8;
  private final static int DRAW_ANNOTATION = 9;
  private final static int RESET_LOCATION = 10;
  private final static int REDRAW_MAP = 11;
  private final static int DELETE_TRAIL = 12;
  private final static int ANIMATE_TRAIL = 13;
  private final static int STOP_ANIMATE_TRAIL = 14;

  @Override
  public String getName() {
    return "AMapView";
  }

  @Override
  public MyAMapView createViewInstance(ThemedReactContext reactContext) {
    return new MyAMapView(reactContext);
  }

  /**
   * Applied when the view is created and whenever the prop changes; 17 is used when JavaScript
   * omits the prop.
   */
  @ReactProp(name = "zoomLevel", defaultFloat = 17f)
  public void setZoom(MyAMapView view, float zoom) {
    view.setZoom(zoom);
  }

  @ReactProp(name = "scrollEnabled", defaultBoolean = true)
  public void setScrollEnabled(MyAMapView view, boolean enabled) {
    view.setScrollEnabled(enabled);
  }

  @Override
  public @Nullable
  Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    MapBuilder.Builder<String, Object> builder = MapBuilder.builder();
    // Maps the native event name "animateTrailStopped" to the JavaScript prop
    // onAnimateTrailStopped on the component.
    builder.put(
      "animateTrailStopped",
      MapBuilder.of("registrationName", "onAnimateTrailStopped")
    );
    return builder.build();
  }

  @Override
  public @Nullable
  Map<String, Integer> getCommandsMap() {
    // The string keys are the names JavaScript dispatches by; the values are the ids that
    // receiveCommand switches on.
    return MapBuilder.<String, Integer>builder()
      .put("panToPoint", PAN_TO_POINT)
      .put("zoomToPoint", ZOOM_TO_POINT)
      .put("zoomToFence", ZOOM_TO_FENCE)
      .put("drawTrail", DRAW_TRAIL)
      .put("drawFence", DRAW_FENCE)
      .put("deleteFence", DELETE_FENCE)
      .put("updateFenceAttr", UPDATE_FENCE_ATTR)
      .put("drawAnnotation", DRAW_ANNOTATION)
      .put("resetLocation", RESET_LOCATION)
      .put("redrawMap", REDRAW_MAP)
      .put("deleteTrail", DELETE_TRAIL)
      .put("animateTrail", ANIMATE_TRAIL)
      .put("stopAnimateTrail", STOP_ANIMATE_TRAIL)
      .build();
  }

  @Override
  public void receiveCommand(MyAMapView view, int commandType, @Nullable ReadableArray args) {
    // Commands with null or too few arguments are ignored without error, and ids not listed here
    // fall through and do nothing.
    switch (commandType) {
      case RESET_LOCATION: {
        resetLocation(view);
        break;
      }
      case PAN_TO_POINT: {
        if (args != null && args.size() > 1)
          panToPoint(view, args.getDouble(0), args.getDouble(1));
        break;
      }
      case ZOOM_TO_POINT: {
        if (args != null && args.size() > 2) {
          // Arguments are [lat, lng, zoom, drawMarker, animate] and the last two default to false
          // when absent, so [30.5, 114.3, 16] zooms without a marker or animation.
          boolean drawMarker = args.size() > 3 && args.getBoolean(3);
          boolean animate = args.size() > 4 && args.getBoolean(4);
          zoomToPoint(view, args.getDouble(0), args.getDouble(1), (float) args.getDouble(2), drawMarker, animate);
        }

        break;
      }
      case REDRAW_MAP: {
        redrawMap(view);
        break;
      }
      case DRAW_FENCE: {
        // drawFence reads the fence descriptor as a map from the first argument.
        if (args != null)
          drawFence(view, args);
        break;
      }
      case DELETE_FENCE: {
        if (args != null && args.size() > 0)
          deleteFence(view, args.getString(0));
        break;
      }
      case ZOOM_TO_FENCE: {
        if (args != null && args.size() > 0) {
          zoomToFence(view, args.getString(0));
        }
        break;
      }
      case UPDATE_FENCE_ATTR: {
        if (args != null)
          updateFenceAttr(view, args);
        break;
      }
      case DRAW_ANNOTATION: {
        // The first argument is the address text handed to displayAddress.
        if (args != null && args.size() > 0)
          displayAddress(view, args.getString(0));
        break;
      }
      case DRAW_TRAIL: {
        // Passes the first argument, itself an array, so drawTrail receives that inner list rather
        // than the whole argument array.
        if (args != null && args.size() > 0)
          drawTrail(view, args.getArray(0));
        break;
      }
      case DELETE_TRAIL: {
        deleteTrail(view);
        break;
      }
      case ANIMATE_TRAIL: {
        animateTrail(view);
        break;
      }
      case STOP_ANIMATE_TRAIL: {
        stopAnimateTrail(view);
        break;
      }
    }
  }

  private void resetLocation(MyAMapView view) {
    view.resetLocation();
  }

  private void panToPoint(MyAMapView view, double lat, double lng) {
    // Panning reuses zoomToPoint with zoom 0, no marker and no animation.
    zoomToPoint(view, lat, lng, 0, false, false);
  }

  private void zoomToPoint(MyAMapView view, double lat, double lng, float zoom, boolean drawMarker, boolean animated) {
    view.zoomToPoint(lat, lng, zoom, animated);

    // The marker is drawn after the camera move, at the same point and with the "mapPin" key.
    if (drawMarker)
      view.drawMarker(lat, lng, "mapPin");
  }


  private void redrawMap(MyAMapView view) {
    view.redrawMap();
  }

  private void drawFence(MyAMapView view, ReadableArray args) {
    view.drawFence(args.getMap(0));
  }

  private void deleteFence(MyAMapView view, String fid) {
    view.deleteFence(fid);
  }

  private void zoomToFence(MyAMapView view, String fid) {
    view.zoomToFence(fid);
  }

  private void updateFenceAttr(MyAMapView view, ReadableArray args) {
    view.updateFenceAttr(args.getMap(0));
  }

  private void displayAddress(MyAMapView view, String address) {
    view.displayAddress(address);
  }

  private void drawTrail(MyAMapView view, ReadableArray args) {
    view.drawTrail(args);
  }

  private void deleteTrail(MyAMapView view) {
    view.deleteTrail();
  }

  private void animateTrail(MyAMapView view) {
    view.animateTrail();
  }

  private void stopAnimateTrail(MyAMapView view) {
    view.stopAnimateTrail();
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedViewConstants() {
    // No view constants are exported.
    return null;
  }
}
