package com.brarovik;

import com.facebook.react.modules.network.OkHttpClientProvider;

import okhttp3.OkHttpClient;

/**
 * The HTTP client that MyMainReactPackage hands to NetworkingModule: React Native's own builder,
 * whose cookie jar is the ReactCookieJarContainer that NetworkingModule expects.
 */
public class CustomHttpClient {
  public static OkHttpClient create() {
    return OkHttpClientProvider.createClientBuilder().build();
  }
}
