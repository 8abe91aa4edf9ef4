/*
 * Wraps a texture-based map view in a FrameLayout for a React Native host and draws three kinds of
 * overlay on it. The overlays are a single pin marker, circular fences each paired with a center
 * marker under the same id, and a trail of point markers joined by a polyline. The constructor
 * registers this view as the map's listener, so taps and camera moves drive the info windows.
 * getInfoWindow builds each window from the Bundle stored as the marker's object and records that
 * marker in mCurInfoWinMarker, which hideInfoWindow closes before another window opens.
 * animateTrail moves an arrow along the last trail points by chaining MyTask runnables through
 * mNextTask, and stopAnimateTrail cancels the chain and sends an animateTrailStopped event to
 * JavaScript.
 */
package com.brarovik;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.utils.overlay.MovingPointOverlay;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view itself implements every map callback it needs; the constructor registers it on the map
 * for each one.
 */
class MyAMapView extends FrameLayout implements AMap.OnCameraChangeListener,
    AMap.OnInfoWindowClickListener, AMap.OnMarkerClickListener,
    AMap.OnMapClickListener, AMap.InfoWindowAdapter {

  private TextureMapView mMapView;
  private ThemedReactContext mContext;
  /**
   * Shared icons keyed by the names that createMarker and drawTrail look up: fenceCenter, mapPin,
   * locPt and arrow. They are recycled only when the view is detached.
   */
  private Map<String, BitmapDescriptor> mBitmaps;
  /**
   * Fence circles keyed by fence id. mFenceCenters holds the center marker under the same id, and
   * drawFence, deleteFence and updateFenceAttr keep both maps in step. A fence drawn without an id
   * is stored under "-1". Both maps stay null until the first fence is drawn.
   */
  private Map<String, Circle> mFences;
  private Map<String, Marker> mFenceCenters;
  /**
   * Trail polyline, or null when the trail has fewer than two points or none is drawn.
   */
  private Polyline mTrail;
  /**
   * Trail markers are built from the same point list as the polyline, so index i in both refers to
   * the same point. The list is null when no trail is drawn.
   */
  private ArrayList<Marker> mTrailMarkers;
  /**
   * The single map pin placed by drawMarker. It carries no Bundle, so its window comes from its
   * title.
   */
  private Marker mMarker;
  /**
   * Marker whose custom window was last built by getInfoWindow, kept so hideInfoWindow can close
   * it.
   */
  private Marker mCurInfoWinMarker;
  private DisplayMetrics mMetrics;
  /**
   * Arrow overlay of a running trail animation. Non-null means an animation is in progress.
   */
  private MovingPointOverlay mMovingPt;
  /**
   * Latest scheduled animation step. An arrival callback continues the chain only while its task
   * is still this one.
   */
  private MyTask mNextTask;

  /**
   * Static, so getMapApprovalNum returns the value read by the most recently constructed view. It
   * is empty before any view exists.
   */
  private static String mapApprovalNum = "";

  public static String getMapApprovalNum() {
    return mapApprovalNum;
  }

  MyAMapView(ThemedReactContext context) {
    super(context);
    mCurInfoWinMarker = null;
    mTrailMarkers = null;
    mContext = context;
    AMapOptions options = new AMapOptions();
    options.compassEnabled(false);
    options.mapType(AMap.MAP_TYPE_NORMAL);
    options.rotateGesturesEnabled(false);
    options.scaleControlsEnabled(true);
    options.scrollGesturesEnabled(true);
    options.tiltGesturesEnabled(false);
    options.zoomControlsEnabled(false);
    options.zoomGesturesEnabled(true);
    mMapView = new TextureMapView(mContext, options);
    mMapView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(mMapView);
    // The map's onCreate gets the host activity's intent extras when both the activity and its
    // intent exist; otherwise it gets null.
    if (mContext.getCurrentActivity() != null &&
        mContext.getCurrentActivity().getIntent() != null) {
      mMapView.onCreate(mContext.getCurrentActivity().getIntent().getExtras());
    } else {
      System.out.println("====== param bundle is null");
      mMapView.onCreate(null);
    }
    final AMap map = mMapView.getMap();
    map.setOnCameraChangeListener(this);
    map.setOnMapClickListener(this);
    map.setOnMarkerClickListener(this);
    map.setOnInfoWindowClickListener(this);
    map.setInfoWindowAdapter(this);
    // Read once the map exists. This overwrites the value left by any earlier view.
    mapApprovalNum = map.getMapContentApprovalNumber();

    BitmapDescriptor fenceImg = BitmapDescriptorFactory.fromResource(R.drawable.fence_center);
    BitmapDescriptor mapPinImg = BitmapDescriptorFactory.fromResource(R.drawable.map_pin);
    BitmapDescriptor locPtImg = BitmapDescriptorFactory.fromResource(R.drawable.loc_pt);
    BitmapDescriptor arrowImg = BitmapDescriptorFactory.fromResource(R.drawable.arrow);
    mBitmaps = new HashMap<>(4);
    mBitmaps.put("fenceCenter", fenceImg);
    mBitmaps.put("mapPin", mapPinImg);
    mBitmaps.put("locPt", locPtImg);
    mBitmaps.put("arrow", arrowImg);

    // Display metrics convert dp to pixels for the trail line width and the bounds margin.
    mMetrics = context.getResources().getDisplayMetrics();
  }

  @Override
  protected void onDetachedFromWindow() {
    // A running trail animation is stopped, and the map is cleared and destroyed before the shared
    // bitmaps are recycled, so no overlay still references them.
    stopAnimateTrail();
    mMapView.getMap().clear();
    mMapView.onDestroy();
    for (BitmapDescriptor des : mBitmaps.values()) {
      if (des != null) des.recycle();
    }
    super.onDetachedFromWindow();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    // Map rendering follows window focus instead of the activity lifecycle: gaining focus resumes
    // it and losing focus pauses it.
    if (hasWindowFocus) {
      mMapView.onResume();
    } else {
      mMapView.onPause();
    }
  }

  @Override
  public void onCameraChange(CameraPosition cameraPosition) {
    // Any camera movement closes the open custom window, including zooms started by this class and
    // the moves of an animation.
    hideInfoWindow();
  }

  @Override
  public void onCameraChangeFinish(CameraPosition cameraPosition) {
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    // Closing the window and clearing the tracked marker keeps hideInfoWindow from acting on it
    // later.
    marker.hideInfoWindow();
    mCurInfoWinMarker = null;
  }

  @Override
  public boolean onMarkerClick(final Marker marker) {
    // Only markers whose Bundle has type "trail" are handled here, and returning true consumes the
    // tap. Fence centers, the map pin and the arrow return false, so the map handles them itself.
    if (marker.getObject() != null) {
      final Bundle info = (Bundle)marker.getObject();
      String type = info.getString("type");
      if (type != null && type.equals("trail"))
      {
        // An address already cached in the Bundle shows the window at once, without a lookup.
        if (info.containsKey("address")) {
          marker.showInfoWindow();
        } else {
          // By designed, only "trail" point markers have empty address, and
          // need to call the geocoder to get the address.
          GeocodeSearch.OnGeocodeSearchListener listener = new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
              // On success the formatted address is cached in the marker's Bundle, so later taps
              // skip the lookup. getInfoWindow needs that address key before it builds a trail
              // window. On failure no window is shown.
              if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                RegeocodeAddress regeocodeAddress = result.getRegeocodeAddress();
                String address = regeocodeAddress.getFormatAddress();
                info.putString("address", address);
                marker.setObject(info);
                marker.showInfoWindow();
              } else {
                // error result
                System.out.println("====== Failed to get address of trail point. Result Id = " + rCode);
              }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
            }
          };
          LatLng pos = marker.getPosition();
          LatLonPoint latLonPoint = new LatLonPoint(pos.latitude, pos.longitude);
          final RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
                                                          GeocodeSearch.AMAP);
          // A new search object is made for each tap. The lookup is asynchronous and reports back
          // through the listener above.
          GeocodeSearch geocoderSearch = new GeocodeSearch(mContext);
          geocoderSearch.setOnGeocodeSearchListener(listener);
          geocoderSearch.getFromLocationAsyn(query);
        }
        return true;
      }
    }
    return false;
  }

  @Override
  public void onMapClick(LatLng latLng) {
    if ((mFences == null) || (mFences.size() == 0)) {
      return;
    }

    // Show the info window of the first fence containing the clicked point.
    for (String id : mFences.keySet()) {
      // With overlapping fences, the one chosen depends on HashMap iteration order, not on the
      // order in which the fences were drawn.
      if (mFences.get(id).contains(latLng)) {
        Marker marker = mFenceCenters.get(id);
        if (!marker.isInfoWindowShown()) {
          marker.showInfoWindow();
        }
        break;
      }
    }
  }

  @Override
  public View getInfoContents(Marker marker) {
    // No custom contents are supplied; whole window views come from getInfoWindow.
    return null;
  }

  @Override
  public View getInfoWindow(Marker marker) {
    hideInfoWindow(); // hide the current window first.
    // The marker's Bundle picks the layout. With no Bundle and a title, the simple address window
    // is built; a trail Bundle with an address gives the location window; a fence Bundle gives the
    // fence window. Every other case returns null.
    Bundle info = (Bundle)marker.getObject();
    if (info == null) {
      // Either the marker is user-typed address, or it's the trail's current
      // point.
      String title = marker.getTitle();
      if (title == null || title.isEmpty()) {
        // current point
        return null;
      }

      View infoWindow = LayoutInflater.from(mContext).inflate(R.layout.simple_loc_win, null);
      TextView t = infoWindow.findViewById(R.id.address);
      t.setText(marker.getTitle());
      // Recording the marker lets hideInfoWindow, camera moves and other windows close this one.
      mCurInfoWinMarker = marker;
      return infoWindow;
    }
    String type = info.getString("type");
    if (type != null) {
      if (type.equals("trail")) {
        if (info.containsKey("address")) {
          String address = info.getString("address");
          String arriveTime = info.getString("arriveTime");
          String stayTime = info.getString("stayTime");

          View infoWindow = LayoutInflater.from(mContext).inflate(R.layout.loc_info_win, null);
          TextView t = infoWindow.findViewById(R.id.loc_address);
          t.setText(address);

          // A non-empty stayTime fills separate arrive and stay rows. Otherwise the time block is
          // hidden and the arrive time alone is shown in loc_time.
          if (stayTime != null && !stayTime.isEmpty()) { // stay point
            t = infoWindow.findViewById(R.id.arrive_time);
            t.setText(arriveTime);
            t = infoWindow.findViewById(R.id.stay_time);
            t.setText(stayTime);
          } else { // regular point
            infoWindow.findViewById(R.id.time_info).setVisibility(View.GONE);
            t = infoWindow.findViewById(R.id.loc_time);
            t.setText(arriveTime);
            t.setVisibility(View.VISIBLE);
          }
          mCurInfoWinMarker = marker;
          return infoWindow;
        }
      } else if (type.equals("fence")) {
        View infoWindow = LayoutInflater.from(mContext).inflate(R.layout.fence_info_win, null);
        TextView t = infoWindow.findViewById(R.id.fence_name);
        t.setText(info.getString("name"));
        t = infoWindow.findViewById(R.id.fence_address);
        t.setText(info.getString("address"));
        t = infoWindow.findViewById(R.id.fence_radius);
        t.setText(info.getString("radiusStr"));
        mCurInfoWinMarker = marker;
        return infoWindow;
      }
    }
    // Trail markers whose address has not been looked up yet end here, so their window waits for
    // the geocoder.
    return null;
  }

  // public methods
  public void setZoom(float zoom) {
    // Zoom is clamped to the range 3 to 20 and applied without animation. For example, 25 becomes
    // 20 and 1 becomes 3.
    zoom = Math.max(zoom, 3); // min zoom = 3
    zoom = Math.min(zoom, 20); // max zoom = 20
    CameraUpdate u = CameraUpdateFactory.zoomTo(zoom);
    mMapView.getMap().moveCamera(u);
  }

  public void setScrollEnabled(boolean enabled) {
    mMapView.getMap().getUiSettings().setScrollGesturesEnabled(enabled);
  }

  public void zoomToPoint(double latitude, double longitude, float zoom, boolean checkFence) {
    double radius;
    String fenceId = null;
    LatLng pos = new LatLng(latitude, longitude);
    // With checkFence, the largest fence that contains the point is chosen. For a point inside
    // fences of radius 100 and 500, the 500 one wins. On equal radii the fence found first is
    // kept.
    if (checkFence && (mFences != null) && (mFences.size() > 0)) {
      radius = 0;
      for (String id : mFences.keySet()) {
        Circle fence = mFences.get(id);
        if (fence.contains(pos)) {
          if (fenceId == null || fence.getRadius() > radius) {
            fenceId = id;
            radius = fence.getRadius();
          }
        }
      }
    }

    if (fenceId == null) {
      CameraUpdate u;
      // A zoom of 0 means keep the current zoom and only recenter the map.
      if (zoom == 0) {
        u = CameraUpdateFactory.changeLatLng(pos);
      } else {
        zoom = Math.max(zoom, 3); // min zoom = 3
        zoom = Math.min(zoom, 20); // max zoom = 20
        u = CameraUpdateFactory.newLatLngZoom(pos, zoom);
      }
      mMapView.getMap().moveCamera(u);
    } else {
      // A containing fence overrides the zoom argument: the camera fits a box centered on the
      // point that is large enough to show the whole fence.
      zoomToBounds(getBounds(pos, mFences.get(fenceId)));
    }
  }

  public void resetLocation() {
    // Removes the map pin and closes any open window. drawTrail calls this before it draws.
    hideInfoWindow();
    if (mMarker != null) {
      mMarker.remove();
      mMarker = null;
    }
  }

  public void redrawMap() {
    // Asks the map to render a frame.
    mMapView.getMap().runOnDrawFrame();
  }

  public void drawMarker(double latitude, double longitude, String name) {
    MarkerOptions m = createMarker(latitude, longitude, name);
    AMap map = mMapView.getMap();
    Marker marker = map.addMarker(m);
    // Only mapPin markers are tracked. Markers with other names are added without being kept in
    // any field here.
    if (name.equals("mapPin")) {
      // Only one map pin marker.
      if (mMarker != null) {
        mMarker.remove();
      }
      mMarker = marker;
    }
  }

  public void displayAddress(String address) {
    if (mMarker == null) {
      return;
    }

    // The title feeds the simple address window in getInfoWindow, because mMarker carries no
    // Bundle.
    mMarker.setTitle(address);
    mMarker.showInfoWindow();
  }

  public void drawFence(ReadableMap args) {
    String id, name, address, radiusStr;
    double latitude, longitude;
    int radius;
    boolean zoomTo;

    // A missing id stores the fence under "-1". updateFenceAttr with createNew can later move it
    // to its real id.
    id = args.hasKey("id") ? args.getString("id") : "-1";
    name = args.hasKey("name") ? args.getString("name") : null;
    address = args.hasKey("address") ? args.getString("address") : null;
    latitude = args.getDouble("latitude");
    longitude = args.getDouble("longitude");
    radius = args.getInt("radius");
    radiusStr = args.hasKey("radiusStr") ? args.getString("radiusStr") : null;
    // latitude, longitude and radius are read without hasKey checks, unlike the optional keys.
    zoomTo = args.hasKey("zoomTo") ? args.getBoolean("zoomTo") : false;

    Bundle bundle = new Bundle(4);
    bundle.putString("type", "fence");
    if (name != null) {
      bundle.putString("name", name);
    }
    if (address != null) {
      bundle.putString("address", address);
    }
    if (radiusStr != null) {
      bundle.putString("radiusStr", radiusStr);
    }

    AMap map = mMapView.getMap();
    if (mFenceCenters == null) {
      mFenceCenters = new HashMap<>(3);
    }
    if (mFences == null) {
      mFences = new HashMap<>(3);
    }
    MarkerOptions m = createMarker(latitude, longitude, "fenceCenter");
    if (name != null) {
      m = m.title(name);
    }
    CircleOptions c = createCircle(latitude, longitude, radius);
    // The new overlays are added before the old ones under the same id are removed, so drawing an
    // existing id replaces that fence.
    Marker marker = map.addMarker(m);
    marker.setObject(bundle);
    Circle circle = map.addCircle(c);
    // put returns the marker previously stored under this id, and that marker is then taken off
    // the map.
    Marker oldMarker = mFenceCenters.put(id, marker);
    if (oldMarker != null) {
      oldMarker.remove();
    }
    Circle oldCircle = mFences.put(id, circle);
    if (oldCircle != null) {
      oldCircle.remove();
    }
    if (zoomTo) {
      zoomToCircle(circle);
    }
  }

  public void deleteFence(String id) {
    if ((mFences == null) || (mFenceCenters == null)) {
      return;
    }

    // Each overlay is removed from the map and from its lookup map. An unknown id changes nothing.
    Marker marker = mFenceCenters.get(id);
    if (marker != null) {
      marker.remove();
      mFenceCenters.remove(id);
    }

    Circle circle = mFences.get(id);
    if (circle != null) {
      circle.remove();
      mFences.remove(id);
    }
  }

  public void zoomToFence(String id) {
    if (mFences == null) {
      return;
    }

    Circle circle = mFences.get(id);
    if (circle != null) {
      zoomToCircle(circle);
    }
  }

  public void updateFenceAttr(ReadableMap args) {
    if ((mFences == null) || (mFenceCenters == null)) {
      return;
    }

    // createNew targets the fence drawn without an id, stored under "-1", and re-keys it under
    // args' id.
    boolean createNew = args.hasKey("createNew") ? args.getBoolean("createNew") : false;
    String id = args.getString("id");
    if (createNew) {
      id = "-1";
    }

    Marker marker = mFenceCenters.get(id);
    if (marker != null) {
      Bundle info = (Bundle)marker.getObject();
      if (info != null) {
        /*** We assume that the 'id' is not changed, so not handling it here. ***/
        if (args.hasKey("name")) {
          info.putString("name", args.getString("name"));
        }
        if (args.hasKey("address")) {
          info.putString("address", args.getString("address"));
        }
        // Only name and address change. The radius text and the circle stay as they were drawn.
        marker.setObject(info);
      }

      // Re-keying moves both the center marker and the circle, so the two maps stay in step.
      if (createNew) {
        mFenceCenters.remove("-1");
        mFenceCenters.put(args.getString("id"), marker);
        Circle circle = mFences.remove("-1");
        if (circle != null) {
          mFences.put(args.getString("id"), circle);
        }
      }
    }
  }

  public void drawTrail(ReadableArray args) {
    // An empty array leaves the current trail, pin and animation untouched.
    int size = args.size();
    if (size == 0) {
      return;
    }

    PolylineOptions l = null;
    ArrayList<LatLng> points = new ArrayList<>(size);
    ArrayList<MarkerOptions> markers = new ArrayList<>(size);
    ArrayList<Bundle> bundles = new ArrayList<>(size);
    double latitude = 0;
    double longitude = 0;
    for (int i = 0; i < size; i++) {
      ReadableMap point = args.getMap(i);
      String name;
      float anchorY;
      // The last point gets the pin icon anchored at its bottom; earlier points get the dot icon
      // centered on the position.
      if (i == size - 1) {
        name = "mapPin";
        anchorY = 1;
      } else {
        name = "locPt";
        anchorY = 0.5f;
      }
      BitmapDescriptor img = mBitmaps.get(name);

      latitude = point.getDouble("latitude");
      longitude = point.getDouble("longitude");
      // Both time strings are stored even when null. getInfoWindow treats a null or empty stayTime
      // as a regular point. No address is stored, so the first tap on a point starts geocoding.
      String arriveTime = point.getString("locatedTime");
      String stayTime = point.getString("stayTime");
      Bundle bundle = new Bundle(4);
      bundle.putString("type", "trail");
      bundle.putString("arriveTime", arriveTime);
      bundle.putString("stayTime", stayTime);
      bundles.add(bundle);

      LatLng pos = new LatLng(latitude, longitude);
      points.add(pos);
      MarkerOptions m = new MarkerOptions().position(pos).icon(img)
                        .anchor(0.5f, anchorY)
                        .title(arriveTime);
      markers.add(m);
    }

    // A line needs at least two points; a single point draws only its marker.
    if (size > 1) {
      float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                              3, mMetrics);
      l = new PolylineOptions().color(0xFF24CDFC).width(Math.round(width));
      l.setPoints(points);
    }

    // All input is read before anything is cleared, and the old pin, trail, animation and window
    // are removed before new overlays are added.
    resetLocation();
    deleteTrail();

    AMap map = mMapView.getMap();
    if (size > 1) {
      mTrail = map.addPolyline(l);
    }
    // Markers are added in input order, and the Bundle at the same index is attached to each
    // marker.
    mTrailMarkers = map.addMarkers(markers, false);
    int i = 0;
    for (Marker m : mTrailMarkers) {
      m.setObject(bundles.get(i));
      ++i;
    }

    // By Default, zoom to the last point and check if it's a fence.
    zoomToPoint(latitude, longitude, 17, true);
  }

  public void deleteTrail() {
    // Stopping the animation first removes the arrow overlay, which mTrailMarkers does not hold.
    stopAnimateTrail();
    if (mTrailMarkers != null) {
      for (Marker m : mTrailMarkers) {
        m.remove();
      }
      mTrailMarkers = null;
    }

    if (mTrail != null) {
      mTrail.remove();
      mTrail = null;
    }

    hideInfoWindow();
  }

  /**
   * Only the last stretch is animated. It starts 10 points before the end, or at 0; with 25 points
   * it starts at index 15 and runs 9 segments. Trail marker and polyline indices match because
   * both were built from the same list in order. A running animation is stopped first. Each step
   * runs on the UI thread.
   */
  public void animateTrail() {
    if (mTrail == null) {
      return;
    }

    // The points come from the polyline, so a one-point trail has no polyline and returns at the
    // null check above.
    List<LatLng> pts = mTrail.getPoints();
    int size = pts.size();
    if (size < 2) { // at least 2 points
      return;
    }

    stopAnimateTrail();
    LatLngBounds bounds = getPointsBounds(pts);
    // The camera fits the whole trail before the arrow starts moving.
    zoomToBounds(bounds);

    int i = size - 10;
    i = Math.max(0, i);
    LatLng pos = pts.get(i);
    MarkerOptions m = createMarker(pos.latitude, pos.longitude, "arrow");
    Marker curPtMarker = mMapView.getMap().addMarker(m);
    mMovingPt = new MovingPointOverlay(mMapView.getMap(), curPtMarker);
    // A simulated tap opens the window of the starting point, geocoding its address first if
    // needed.
    onMarkerClick(mTrailMarkers.get(i));
    MyTask task = new MyTask(i);
    // mNextTask is set before posting, because the arrival callback compares itself against it.
    setNextTask(task);
    postDelayed(task, 1500); // 1.5 second pause
  }

  public void stopAnimateTrail() {
    // Cancelling the pending step and clearing mNextTask also makes any arrival callback still
    // queued return early.
    if (mNextTask != null) {
      removeCallbacks(mNextTask);
      mNextTask = null;
    }
    if (mMovingPt != null) {
      mMovingPt.stopMove();
      mMovingPt.removeMarker();
      mMovingPt.destroy();
      mMovingPt = null;
      // The event is sent only when an arrow overlay existed, so calling this while idle sends
      // nothing.
      mContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(),
            "animateTrailStopped", null);
    }
  }

  // private methods & class
  private final class MyTask implements Runnable {
    private int mCurPtIndex;

    MyTask(int index) {
      mCurPtIndex = index;
    }

    public void run() {
      hideInfoWindow();
      List<LatLng> pts = mTrail.getPoints();
      // At the last point there is no further segment, so the animation ends and the stop event is
      // sent.
      if (mCurPtIndex < pts.size() - 1) {
        if (mMovingPt != null) {
          LatLng pt1 = pts.get(mCurPtIndex++);
          LatLng pt2 = pts.get(mCurPtIndex);
          float distance = AMapUtils.calculateLineDistance(pt1, pt2);
          float scalePerPixel = mMapView.getMap().getScalePerPixel();
          // The duration scales with the segment's on-screen length. For example, 600 of distance
          // at a scale of 1 per pixel is 600 pixels, and dividing by 300 gives 2. A short segment
          // can round to 0.
          int time = Math.round(distance / scalePerPixel / 300);

          ArrayList<LatLng> tmp = new ArrayList<>(2);
          tmp.add(pt1);
          tmp.add(pt2);
          // The overlay is reused across steps, and each step gives it a fresh two-point path.
          mMovingPt.setPoints(tmp);
          mMovingPt.setTotalDuration(time);
          mMovingPt.setMoveListener(new MovingPointOverlay.MoveListener() {
            @Override
            public void move(double v) {
              // v reaching 0 is treated as arrival at the segment's end. The overlay reports it on its
              // own thread: the arrival is handled on the UI thread, unless the animation has stopped.
              if (v == 0) {
                post(new Runnable() {
                  @Override
                  public void run() {
                    if (mNextTask != MyTask.this) {
                      return;
                    }
                    // mCurPtIndex already points at the reached point, so its window opens and the
                    // next step starts from it after a 1.5 second pause.
                    onMarkerClick(mTrailMarkers.get(mCurPtIndex));
                    MyTask task = new MyTask(mCurPtIndex);
                    setNextTask(task);
                    postDelayed(task, 1500); // 1.5 second pause
                  }
                });
              }
            }
          });
          mMovingPt.startSmoothMove();
        }
      } else {
        stopAnimateTrail();
      }
    }
  }

  private void setNextTask(MyTask task) {
    mNextTask = task;
  }

  private void hideInfoWindow() {
    // The tracked marker is cleared even if its window was already hidden, so a second call does
    // nothing.
    if (mCurInfoWinMarker != null) {
      if (mCurInfoWinMarker.isInfoWindowShown()) {
        mCurInfoWinMarker.hideInfoWindow();
      }
      mCurInfoWinMarker = null;
    }
  }

  private MarkerOptions createMarker(double latitude, double longitude, String name)
  {
    float anchorY;
    // Pins are anchored at their bottom center so the tip marks the spot; all other icons are
    // centered on it.
    if (name.equals("mapPin")) {
      anchorY = 1;
    } else {
      anchorY = 0.5f;
    }

    LatLng pos = new LatLng(latitude, longitude);
    return new MarkerOptions().position(pos).icon(mBitmaps.get(name))
      .anchor(0.5f, anchorY).draggable(false).setFlat(true);
  }

  private CircleOptions createCircle(double centerLatitude, double centerLongitude, int radius) {
    int fillColor = 0x3802BEA4;
    float strokeWidth = 0f;
    LatLng pos = new LatLng(centerLatitude, centerLongitude);
    // The circle is filled and drawn with zero stroke width.
    return new CircleOptions().center(pos).radius(radius).fillColor(fillColor)
      .strokeWidth(strokeWidth);
  }

  private void zoomToCircle(Circle circle) {
    LatLngBounds bounds = getCircleBounds(circle.getCenter(), circle.getRadius());
    zoomToBounds(bounds);
  }

  /**
   * Builds a box centered on center whose half-extents are the larger distances from center to
   * either side of the fence box, so the box covers the fence with the point in the middle. For
   * example, with a point at latitude 30.001 and a fence box spanning 29.99 to 30.01, latDiff =
   * max(0.009, 0.011) = 0.011, giving 29.990 to 30.012.
   */
  private LatLngBounds getBounds(LatLng center, Circle circle) {
    LatLngBounds bounds = getCircleBounds(circle.getCenter(), circle.getRadius());
    double latDiff = Math.max(bounds.northeast.latitude - center.latitude,
        center.latitude - bounds.southwest.latitude);
    double lngDiff = Math.max(bounds.northeast.longitude - center.longitude,
        center.longitude - bounds.southwest.longitude);
    LatLng swGeo = new LatLng(center.latitude - latDiff,
        center.longitude - lngDiff);
    LatLng neGeo = new LatLng(center.latitude + latDiff,
        center.longitude + lngDiff);
    return new LatLngBounds.Builder().include(swGeo).include(neGeo).build();
  }

  private LatLngBounds getCircleBounds(LatLng center, double radius) {
    double eq = 6371008.8; // earth mean radius
    double lat = center.latitude;
    double lng = center.longitude;
    // The radius is converted to an arc angle and then to degrees. Longitude degrees grow by
    // 1/cos(latitude) because meridians converge. For example, 1000 m gives about 0.009 degrees of
    // latitude, and at latitude 60 about 0.018 degrees of longitude.
    double latDiff = radius / eq / Math.PI * 180;
    double lngDiff = latDiff / Math.cos(lat / 180 * Math.PI);
    LatLng swGeo = new LatLng(lat - latDiff, lng - lngDiff);
    LatLng neGeo = new LatLng(lat + latDiff, lng + lngDiff);
    return new LatLngBounds.Builder().include(swGeo).include(neGeo).build();
  }

  private void zoomToBounds(LatLngBounds bounds) {
    // The 20 dp margin is converted for the screen density; at density 3 it becomes 60 px.
    int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                      20, mMetrics));
    CameraUpdate u = CameraUpdateFactory.newLatLngBounds(bounds, margin);
    mMapView.getMap().moveCamera(u);
  }

  private LatLngBounds getPointsBounds(List<LatLng> pts) {
    // Returns null when there are no points. animateTrail only calls this with two or more.
    if ((pts == null) || pts.size() == 0) {
      return null;
    }

    // minW and maxW track latitude, and minH and maxH track longitude.
    double minW = Double.MAX_VALUE;
    double maxW = -Double.MAX_VALUE;
    double minH = Double.MAX_VALUE;
    double maxH = -Double.MAX_VALUE;
    for (LatLng pt : pts) {
      minW = (pt.latitude < minW) ? pt.latitude : minW;
      maxW = (pt.latitude > maxW) ? pt.latitude : maxW;
      minH = (pt.longitude < minH) ? pt.longitude : minH;
      maxH = (pt.longitude > maxH) ? pt.longitude : maxH;
    }

    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    double bias = 0.001;
    boolean bigEnough = false;
    // If both spans are at most 0.0001 degrees, the box is padded by 0.001 on each side. For
    // example, identical points at (30, 120) give latitudes 29.999 to 30.001 and longitudes
    // 119.999 to 120.001.
    if ((maxW - minW > 0.0001) || (maxH - minH > 0.0001)) {
      bigEnough = true;
    }

    if (!bigEnough) {
      // LatLngBounds requires the area either has width or height.
      return builder.include(new LatLng(minW - bias, minH - bias))
          .include(new LatLng(maxW + bias, maxH + bias)).build();
    } else {
      return builder.include(new LatLng(minW, minH))
          .include(new LatLng(maxW, maxH)).build();
    }
  }
}
