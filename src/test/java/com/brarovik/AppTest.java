/*
 * Checks the app as a whole: that start-up records the Application and puts a React root view in
 * the activity, that every module and the map view manager can be found under the names JS uses,
 * and that an HTTP request made as JS would make it reaches a local server through the Networking
 * module and comes back as events.
 */
package com.brarovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.network.NetworkingModule;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AppTest extends Host {

  @Test
  public void appStartsWithReactRootView() {
    assertSame(activity.getApplication(), MainApplication.getContext());
    android.view.ViewGroup content = activity.findViewById(android.R.id.content);
    assertTrue(content.getChildAt(0) instanceof ReactRootView);
  }

  @Test
  public void jsFindsEveryModuleAndTheMapView() {
    for (String name : new String[] {"IntentModule", "AMapModule", "PnModule", "UtilModule",
        "WechatModule", "XiaomiModule", "TimepickerModule", "UpdateModule"})
      assertNotNull(name, modules.get(name));
    // Networking comes from a lazy package, so this only checks that a provider exists; nothing is
    // built here.
    assertNotNull(lazyModules.get("Networking"));
    assertNotNull(viewManagers.get("AMapView"));
  }

  @Test
  public void httpRequestGoesThroughTheAppClient() throws Exception {
    // Port 0 lets the system pick a free port, which is read back from getAddress when the URL is
    // built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = ("you asked " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      NetworkingModule networking = module("Networking");
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
      // 7 is the request id. Each event carries the id first, which is why status and body are
      // read at index 1.
      networking.sendRequest("GET", url, 7, new JavaOnlyArray(), new JavaOnlyMap(), "text", false, 0, false);
      // Waiting for completion first means the response and data events are already recorded when
      // they are read.
      event("didCompleteNetworkResponse");
      ReadableArray response = (ReadableArray) event("didReceiveNetworkResponse");
      assertEquals(200, response.getInt(1));
      assertEquals("you asked /hello", ((ReadableArray) event("didReceiveNetworkData")).getString(1));
    } finally {
      server.stop(0);
    }
  }
}
