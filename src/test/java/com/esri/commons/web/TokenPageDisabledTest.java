package com.esri.commons.web;

import static org.junit.Assert.assertEquals;

import com.esri.commons.web.data.AppConfig;

import org.junit.Test;

/** With generate.token.enable=false, both generateToken routes give the 404 error. */
public class TokenPageDisabledTest {

  private static final String NOT_SUPPORTED = "{\"code\":404,\"message\":\"Resource not supported.\",\"details\":null}";

  @Test
  public void generateTokenIsNotFound() throws Exception {
    // this test class runs in a JVM of its own, so the setting is in place before the app reads it
    AppConfig.setProperty("generate.token.enable", "false");
    try (WebAppServer app = new WebAppServer(null)) {
      WebAppServer.Reply get = app.get("/generateToken?f=json");
      assertEquals(404, get.status);
      assertEquals(NOT_SUPPORTED, get.body());
      WebAppServer.Reply post = app.post("/generateToken", "username=admin&password=admin-password&client=requestip&f=json");
      assertEquals(404, post.status);
      assertEquals(NOT_SUPPORTED, post.body());
    }
  }
}
