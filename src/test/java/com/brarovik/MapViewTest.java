/*
 * Drives MyAMapView through AMapViewManager as React Native does: props through updateProperties,
 * and commands through receiveCommand, with ids looked up by name in the manager's command map.
 * Private view fields are read back by reflection. Before each test, the AMap engine delegate is
 * wrapped in a proxy that records the first argument of each call and then forwards the call, so
 * the tests can see what the view asked the engine to do. The tests cover scroll and zoom props,
 * the address pin, fences, trails with their info windows and animation, and redraw.
 */
package com.brarovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import amap.webservice.AMapWebService;

import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.autonavi.amap.mapcore.interfaces.IAMap;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The map view as React Native drives it. AMap's GL renderer can't run here, so where it would
 * show a result the tests do its part: they call the view's listener and info-window adapter
 * methods and read the overlays the view holds.
 */
public class MapViewTest extends Host {
  private AMapWebService web;
  private AMapViewManager manager;
  private MyAMapView view;
  private AMap amap;
  /** What the view handed AMap's engine: each method's last first argument. */
  private final Map<String, Object> handed = new HashMap<>();

  @Before
  public void createView() throws Exception {
    web = new AMapWebService();
    web.pointSdkHere();
    manager = (AMapViewManager) viewManagers.get("AMapView");
    view = manager.createViewInstance(new ThemedReactContext(context, activity));
    // The view's first child is the SDK map view, and its AMap is the one the view drives.
    amap = ((TextureMapView) view.getChildAt(0)).getMap();
    // The proxy logs each call and then calls through with m.invoke, so the engine behaves as
    // before. A call with no arguments is logged as null.
    Object engine = ReflectionHelpers.getField(amap, "mapDelegate");
    ReflectionHelpers.setField(amap, "mapDelegate", Proxy.newProxyInstance(IAMap.class.getClassLoader(),
        new Class<?>[] {IAMap.class}, (p, m, args) -> {
          handed.put(m.getName(), args == null ? null : args[0]);
          return m.invoke(engine, args);
        }));
  }

  @After
  public void stopWebService() {
    web.stop();
  }

  private void command(String name, Object... args) {
    // Looks up the command id by name, as JS would send it, and wraps the arguments in a
    // JavaOnlyArray.
    manager.receiveCommand(view, manager.getCommandsMap().get(name), JavaOnlyArray.of(args));
  }

  @SuppressWarnings("unchecked")
  private <T> T held(String field) throws Exception {
    // Reads a private MyAMapView field by name; a renamed field makes this throw
    // NoSuchFieldException.
    Field f = MyAMapView.class.getDeclaredField(field);
    f.setAccessible(true);
    return (T) f.get(view);
  }

  private String text(View window, int id) {
    return ((TextView) window.findViewById(id)).getText().toString();
  }

  private static JavaOnlyMap point(double lat, double lng, String time, String stay) {
    return JavaOnlyMap.of("latitude", lat, "longitude", lng, "locatedTime", time, "stayTime", stay);
  }

  @Test
  public void scrollAndZoomProps() {
    // zoomLevel 25 is passed, but the camera moves to zoom 20, so the view caps the level at 20.
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("zoomLevel", 25.0, "scrollEnabled", false)));
    assertFalse(amap.getUiSettings().isScrollGesturesEnabled());
    assertEquals(20f, ((CameraUpdate) handed.get("moveCamera")).getCameraUpdateFactoryDelegate().zoom, 0);
    // A later update that carries only scrollEnabled turns the gestures back on.
    manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of("scrollEnabled", true)));
    assertTrue(amap.getUiSettings().isScrollGesturesEnabled());
  }

  @Test
  public void pinAddressAndReset() throws Exception {
    // panToPoint only moves the camera; it makes no pin.
    command("panToPoint", 39.90, 116.40);
    assertNull(held("mMarker"));
    // With these arguments, zoomToPoint places the pin exactly at the given point.
    command("zoomToPoint", 39.91, 116.41, 15.0, true, false);
    Marker pin = held("mMarker");
    assertEquals(new LatLng(39.91, 116.41), pin.getPosition());

    // drawAnnotation opens the pin's info window with the address in R.id.address.
    command("drawAnnotation", "王府井大街88号");
    assertTrue(pin.isInfoWindowShown());
    assertEquals("王府井大街88号", text(view.getInfoWindow(pin), R.id.address));

    // Zooming to a new point removes the old pin instead of moving it.
    command("zoomToPoint", 39.92, 116.42, 15.0, true, false);
    assertTrue(pin.isRemoved());
    command("resetLocation");
    assertNull(held("mMarker"));
  }

  @Test
  public void fencesDrawRekeyShowAndDelete() throws Exception {
    // The fence is drawn without an id. updateFenceAttr then gives it "f1" and a new name, and its
    // centre marker is found under that id, as the only entry.
    command("drawFence", JavaOnlyMap.of("name", "家", "address", "东长安街", "latitude", 39.9032,
        "longitude", 116.3978, "radius", 500, "radiusStr", "500米"));
    command("updateFenceAttr", JavaOnlyMap.of("id", "f1", "createNew", true, "name", "新家"));
    Map<String, Marker> centres = held("mFenceCenters");
    Marker centre = centres.get("f1");
    assertEquals(1, centres.size());
    command("zoomToFence", "f1");

    // The click is 0.0028° north of the centre: 0.0028 × 111.2 km ≈ 311 m, inside the 500 m
    // radius, so the fence's window opens with the updated name.
    view.onMapClick(new LatLng(39.9060, 116.3978)); // about 300 m north of the centre
    assertTrue(centre.isInfoWindowShown());
    View window = view.getInfoWindow(centre);
    assertEquals("新家", text(window, R.id.fence_name));
    assertEquals("东长安街", text(window, R.id.fence_address));
    assertEquals("500米", text(window, R.id.fence_radius));

    centre.hideInfoWindow();
    // 0.0168° north is about 1.87 km, beyond 500 m, so the window stays hidden.
    view.onMapClick(new LatLng(39.9200, 116.3978)); // outside
    assertFalse(centre.isInfoWindowShown());

    // Deleting the fence removes its centre marker and leaves mFences empty.
    command("deleteFence", "f1");
    assertTrue(centre.isRemoved());
    assertTrue(((Map<?, ?>) held("mFences")).isEmpty());
  }

  @Test
  public void trailPointsShowAddressAndTimes() throws Exception {
    // Two points give a two-point polyline and one marker each; only the first point has a stay
    // time.
    command("drawTrail", JavaOnlyArray.of(point(39.9163, 116.3971, "08:00", "2小时"),
        point(39.9140, 116.4104, "10:05", "")));
    List<Marker> markers = held("mTrailMarkers");
    assertEquals(2, ((Polyline) held("mTrail")).getPoints().size());

    Marker stay = markers.get(0);
    // onMarkerClick consumes the click. The window appears only once the address lookup returns,
    // hence the await.
    assertTrue(view.onMarkerClick(stay));
    await(stay::isInfoWindowShown);
    View window = view.getInfoWindow(stay);
    assertEquals("北京市东城区景山前街4号故宫博物院", text(window, R.id.loc_address));
    assertEquals("08:00", text(window, R.id.arrive_time));
    assertEquals("2小时", text(window, R.id.stay_time));

    Marker last = markers.get(1);
    view.onMarkerClick(last);
    await(last::isInfoWindowShown);
    window = view.getInfoWindow(last);
    // When the stay time is empty, the time_info block is hidden and the located time shows in
    // loc_time instead.
    assertEquals(View.GONE, window.findViewById(R.id.time_info).getVisibility());
    assertEquals("10:05", text(window, R.id.loc_time));

    web.stop(); // the address is kept: a second click needs no service
    stay.hideInfoWindow();
    view.onMarkerClick(stay);
    assertTrue(stay.isInfoWindowShown());

    // deleteTrail clears the polyline field and removes the trail markers.
    command("deleteTrail");
    assertNull(held("mTrail"));
    assertTrue(stay.isRemoved());
  }

  @Test
  public void animateTrailAndStop() throws Exception {
    command("drawTrail", JavaOnlyArray.of(point(39.90, 116.39, "08:00", ""),
        point(39.91, 116.40, "08:10", ""), point(39.92, 116.41, "08:20", "")));
    // animateTrail creates the moving point.
    command("animateTrail");
    assertTrue(held("mMovingPt") != null);
    command("stopAnimateTrail");
    // A second stop is accepted and leaves the point null.
    command("stopAnimateTrail");
    assertNull(held("mMovingPt"));
    command("animateTrail");
    // Stop, stop again, then start and delete: exactly two animateTrailStopped events means the
    // repeated stop sent none and deleting a running trail sent one.
    command("deleteTrail");
    assertEquals(2, events.stream().filter(e -> "animateTrailStopped".equals(e[0])).count());
  }

  @Test
  public void redrawMap() {
    command("redrawMap");
    // redrawMap passes false to the engine's setRunLowFrame, as the recording proxy shows.
    assertEquals(false, handed.get("setRunLowFrame"));
  }
}
