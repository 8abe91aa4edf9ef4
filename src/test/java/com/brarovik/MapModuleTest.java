/*
 * Checks AMapModule against a local AMap web service that the SDK is pointed at before each test.
 * It covers straight-line distance, reverse geocoding and its network-failure answer, keyword
 * suggestions limited to the start point's city, share-location URLs, and the map approval number.
 * Results arrive through two list-backed callbacks, so asynchronous calls are awaited until either
 * list has an entry.
 */
package com.brarovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import amap.webservice.AMapWebService;

import com.amap.api.maps.TextureMapView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MapModuleTest extends Host {
  private AMapWebService web;
  private AMapModule map;
  private final List<Object[]> ok = new ArrayList<>();
  private final List<Object[]> failed = new ArrayList<>();
  /**
   * The method references make each callback append its argument array to the matching list.
   */
  private final Callback cbOk = ok::add;
  private final Callback cbFailed = failed::add;

  @Before
  public void startWebService() throws Exception {
    web = new AMapWebService();
    web.pointSdkHere();
    map = module("AMapModule");
  }

  @After
  public void stopWebService() {
    web.stop();
  }

  private void awaitAnswer() throws InterruptedException {
    await(() -> !ok.isEmpty() || !failed.isEmpty());
  }

  @Test
  public void distanceBetweenTwoPoints() {
    map.getDistance(39.90, 116.40, 39.91, 116.40, cbOk);
    // 0.01° of latitude is about 1112 m (6371 km × π/180 × 0.01 ≈ 1111.9 m), allowed to be off by
    // 2 m. The answer is read at once, so getDistance calls back before it returns.
    assertEquals(1112f, (Float) ok.get(0)[0], 2f);
  }

  @Test
  public void addressOfAPointAndNetworkFailure() throws Exception {
    map.getAddressByCoordinate(39.9164, 116.3972, cbOk, cbFailed);
    awaitAnswer();
    assertEquals("北京市东城区景山前街4号故宫博物院", ok.get(0)[0]);
    assertEquals("北京市", ok.get(0)[1]);

    // With the server stopped, the next lookup must reach only the failure callback.
    web.stop();
    ok.clear();
    map.getAddressByCoordinate(39.8949, 116.3220, cbOk, cbFailed);
    awaitAnswer();
    assertTrue(ok.isEmpty());
    assertEquals("网络异常，检索地址信息失败", failed.get(0)[0]);
  }

  @Test
  public void suggestionsHeldToTheCityOfTheStartPoint() throws Exception {
    map.initSuggestionSearch(39.9031, 116.3977);
    map.suggestionSearch("咖啡");
    ReadableArray result = ((ReadableMap) event("gotSuggestions")).getArray("result");
    // A single result means matches outside the start point's city were dropped.
    assertEquals(1, result.size());
    assertEquals("王府井咖啡馆", result.getMap(0).getString("name"));
    assertEquals(39.91402, result.getMap(0).getDouble("latitude"), 1e-6);

    events.clear();
    // A keyword of spaces gives exactly one event, with null data.
    map.suggestionSearch("  ");
    assertTrue(events.size() == 1 && events.get(0)[1] == null);
  }

  @Test
  public void shareLocationMintsAUrlEachTimeAndReportsFailure() throws Exception {
    map.shareLocation(39.90, 116.40, "here", cbOk, cbFailed);
    awaitAnswer();
    map.shareLocation(39.90, 116.40, "here", cbOk, cbFailed);
    // The same input twice must give two different URLs.
    await(() -> ok.size() == 2);
    assertTrue(((String) ok.get(0)[0]).startsWith("http://127.0.0.1:"));
    assertNotEquals(ok.get(0)[0], ok.get(1)[0]);

    web.stop();
    map.shareLocation(39.90, 116.40, "here", cbOk, cbFailed);
    await(() -> !failed.isEmpty());
    assertNotEquals(1000, failed.get(0)[0]);
  }

  @Test
  public void approvalNumberIsTheOneTheMapViewRead() {
    AMapViewManager manager = (AMapViewManager) viewManagers.get("AMapView");
    MyAMapView view = manager.createViewInstance(new ThemedReactContext(context, activity));
    map.getApprovalNum(cbOk);
    // The view's first child is the TextureMapView, so the number on both sides comes from the
    // same AMap.
    String read = ((TextureMapView) view.getChildAt(0)).getMap().getMapContentApprovalNumber();
    assertFalse(read.isEmpty());
    assertEquals(read, ok.get(0)[0]);
  }
}
