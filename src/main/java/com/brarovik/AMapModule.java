/*
 * Exposes AMap location services to JavaScript: reverse geocoding, keyword suggestions, location
 * share URLs, straight-line distance and the map approval number. Most methods answer through a
 * success or failure Callback, while suggestions arrive as "gotSuggestions" events sent from
 * onGetInputtips. Suggestions need a set order of calls. initSuggestionSearch first resolves the
 * city into mCity and builds mTips with this module as listener, then each suggestionSearch call
 * swaps in a new query and fires an async request. mCity is the only state shared between the
 * geocoding and suggestion paths.
 */
package com.brarovik;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.LatLonSharePoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.share.ShareSearch;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

public class AMapModule extends MyReactJavaModule implements
    Inputtips.InputtipsListener {
  /**
   * City used to limit suggestion queries; while it is empty, suggestions are not limited to a
   * city.
   */
  private String mCity = "";
  /**
   * Kept for the AMap search constructors, which need a Context.
   */
  private ReactApplicationContext mReactContext;

  AMapModule(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
  }

  @Override
  public String getName() {
    return "AMapModule";
  }

  /**
   * Blocking reverse geocode with a 1000 m radius that keeps only the city. On AMapException mCity
   * is left unchanged, so a failed first lookup leaves it empty and later searches run without a
   * city limit.
   */
  private void getCity(double lat, double lng) {
    LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
    RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 1000, GeocodeSearch.AMAP);
    GeocodeSearch geocodeSearch = new GeocodeSearch(mReactContext);

    try {
      RegeocodeAddress address = geocodeSearch.getFromLocation(query);
      mCity = address.getCity();
    } catch (AMapException e) {
      System.out.println("====== Failed to get city by coordinate. Error code = " + e.getErrorCode()
      + ". " + e.getErrorMessage());
    }
  }

  /**
   * 关键词输入提示回调方法
   *
   * @param tipList 提示信息
   * @param rCode   结果码
   */
  @Override
  public void onGetInputtips(List<Tip> tipList, int rCode) {
    // Three outcomes emit null instead of a result: a non-success code, a null or empty list, and
    // a list where no tip survives the filter below.
    if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 返回正确
      if (tipList != null && tipList.size() > 0) {
        WritableArray array = Arguments.createArray();

        for (Tip tip : tipList) {
          LatLonPoint latLonPoint = tip.getPoint();

          // Drops tips that have no coordinate or an empty POI id; three tips, one without a
          // point, give an array of two items.
          if (latLonPoint != null && !tip.getPoiID().isEmpty()) {
            WritableMap item = Arguments.createMap();
            item.putDouble("latitude", latLonPoint.getLatitude());
            item.putDouble("longitude", latLonPoint.getLongitude());
            item.putString("name", tip.getName());
            array.pushMap(item);
          }
        }

        if (array.size() > 0) {
          WritableMap result = Arguments.createMap();
          result.putArray("result", array);
          // Payload shape is {result: [{latitude, longitude, name}, ...]}.
          emitEvent("gotSuggestions", result);
        } else {
          System.out.println("====== No practical search suggestions found.");
          emitEvent("gotSuggestions", null);
        }
      } else {
        System.out.println("====== No search suggestions found.");
        emitEvent("gotSuggestions", null);
      }
    } else {
      System.out.println("====== Failed to get search suggestions. Result Id = " + rCode);
      emitEvent("gotSuggestions", null);
    }
  }

  //以下方法是通过请求高德地图 SDK 获得经纬度对应的地址信息
  @ReactMethod
  public void getAddressByCoordinate(double lat, double lng, final Callback cbSuccess, final Callback cbFailure) {
    // Only the reverse-geocode callback does work, because only a reverse query is sent;
    // onGeocodeSearched stays empty.
    GeocodeSearch.OnGeocodeSearchListener listener = new GeocodeSearch.OnGeocodeSearchListener() {
      @Override
      public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 返回正确
          final RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
          String address = regeocodeAddress.getFormatAddress();
          String city = regeocodeAddress.getCity();

          // Success passes two arguments, the formatted address and then the city, and the failure
          // callback is not called.
          cbSuccess.invoke(address, city);
        } else {
          System.out.println("====== Failed to get address by coordinate. Result Id = " + rCode);

          // Connect or return timeouts, unknown host and network errors get the network-failure
          // message; any other non-success code gets the generic one.
          if (rCode == AMapException.CODE_AMAP_ENGINE_CONNECT_TIMEOUT
              || rCode == AMapException.CODE_AMAP_ENGINE_RETURN_TIMEOUT
              || rCode == AMapException.CODE_AMAP_CLIENT_UNKNOWHOST_EXCEPTION
              || rCode == AMapException.CODE_AMAP_CLIENT_NETWORK_EXCEPTION) {
            cbFailure.invoke("网络异常，检索地址信息失败");
          } else {
            cbFailure.invoke("检索地址信息失败");
          }
        }
      }

      @Override
      public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
      }
    };

    LatLonPoint latLonPoint = new LatLonPoint(lat, lng);
    // Uses a 200 m radius here, narrower than the 1000 m used by getCity.
    RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
    GeocodeSearch geocoderSearch = new GeocodeSearch(mReactContext);
    geocoderSearch.setOnGeocodeSearchListener(listener);

    geocoderSearch.getFromLocationAsyn(query);//异步请求，在回调方法中处理结果
  }

  @ReactMethod
  public void initSuggestionSearch(double lat, double lng) {
    // Runs synchronously before the suggestion object is built, so mCity is settled by the time
    // the first search reads it.
    getCity(lat, lng);

    // This keyword and null city only serve to construct Inputtips; suggestionSearch replaces the
    // query on every call.
    String keyWord = "test";
    InputtipsQuery inputtipsQuery = new InputtipsQuery(keyWord, null);
    mTips = new Inputtips(getCurrentActivity(), inputtipsQuery);
    mTips.setInputtipsListener(this);
  }

  /**
   * Created by initSuggestionSearch and dereferenced by suggestionSearch, so initSuggestionSearch
   * must run first.
   */
  private Inputtips mTips;

  @ReactMethod
  public void suggestionSearch(String keyword) {
    // A blank or whitespace-only keyword emits a null result without contacting the service.
    if (keyword.trim().isEmpty()) {
      emitEvent("gotSuggestions", null);
      return;
    }

    InputtipsQuery query;

    // With a known city the query is restricted to it through setCityLimit(true); otherwise the
    // search has no city.
    if (!mCity.isEmpty()) {
      query = new InputtipsQuery(keyword, mCity);
      query.setCityLimit(true);
    } else {
      query = new InputtipsQuery(keyword, null);
    }

    mTips.setQuery(query);
    mTips.requestInputtipsAsyn();
  }

  @ReactMethod
  public void shareLocation(double lat, double lng, String title, final Callback cbSuccess, final Callback cbFailure) {
    // Only the location-share callback does work, since only searchLocationShareUrlAsyn is called;
    // the other share callbacks stay empty.
    ShareSearch.OnShareSearchListener listener = new ShareSearch.OnShareSearchListener() {
      @Override
      public void onPoiShareUrlSearched(String s, int rCode) {
      }

      @Override
      public void onLocationShareUrlSearched(String s, int rCode) {
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {// 返回正确
          // On success s is the share URL; on failure the numeric result code is passed instead of
          // a message.
          cbSuccess.invoke(s);
        } else {
          System.out.println("====== Failed to get shared URL. Result Id = " + rCode);
          cbFailure.invoke(rCode);
        }
      }

      @Override
      public void onNaviShareUrlSearched(String s, int rCode) {
      }

      @Override
      public void onBusRouteShareUrlSearched(String s, int rCode) {
      }

      @Override
      public void onWalkRouteShareUrlSearched(String s, int rCode) {
      }

      @Override
      public void onDrivingRouteShareUrlSearched(String s, int rCode) {
      }
    };

    ShareSearch search = new ShareSearch(mReactContext);
    search.setOnShareSearchListener(listener);
    search.searchLocationShareUrlAsyn(new LatLonSharePoint(lat, lng, title));
  }

  @ReactMethod
  public void getDistance(double lat1, double lng1, double lat2, double lng2, Callback callback) {
    LatLng p1 = new LatLng(lat1, lng1);
    LatLng p2 = new LatLng(lat2, lng2);
    // Passes the float from calculateLineDistance, the straight-line distance in meters between
    // the two points.
    callback.invoke(AMapUtils.calculateLineDistance(p1, p2));
  }

  @ReactMethod
  public void getApprovalNum(Callback cbSuccess) {
    // Reads the value from MyAMapView's static getMapApprovalNum.
    cbSuccess.invoke(MyAMapView.getMapApprovalNum());
  }
}
