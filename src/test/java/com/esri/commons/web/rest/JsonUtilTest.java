/*
 * Checks how JsonUtil renders a small object for each output format and callback name. It also
 * checks that an Error built from an HttpException keeps its code, message and details through
 * RestUtil's XML round trip.
 */
package com.esri.commons.web.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class JsonUtilTest {

  private static final Map<String, Integer> OBJECT = Collections.singletonMap("a", 1);

  @Test
  public void callbackNameMustBeAnIdentifierPath() {
    assertEquals("cb.x[0]({\"a\":1});", JsonUtil.generateObjectToJsonString(Format.JSON, OBJECT, "cb.x[0]"));
    // A callback name with parentheses does not throw; the result is a 400 error object in JSON
    // with null details.
    String refused = JsonUtil.generateObjectToJsonString(Format.JSON, OBJECT, "alert(1)");
    assertEquals("{\"code\":400,\"message\":\"Invalid callback function name.\",\"details\":null}", refused);
  }

  @Test
  public void onlyPjsonAndTjsonArePretty() {
    assertEquals("{\"a\":1}", JsonUtil.generateObjectToJsonString(Format.JSON, OBJECT, null));
    assertTrue(JsonUtil.generateObjectToJsonString(Format.PJSON, OBJECT, null).contains("\n"));
    assertTrue(JsonUtil.generateObjectToJsonString(Format.TJSON, OBJECT, null).contains("\n"));
    // GEOJSON stays compact like plain JSON.
    assertFalse(JsonUtil.generateObjectToJsonString(Format.GEOJSON, OBJECT, null).contains("\n"));
  }

  @Test
  public void errorGoesToXmlAndBack() {
    // The trailing arguments "d1" and "d2" become the error's details list, in the same order.
    Error error = JsonUtil.generateJsonErrorFromException(new HttpException(498, "Invalid Token.", null, "d1", "d2"));
    String xml = RestUtil.toXml(error);
    assertTrue(xml, xml.contains("<error><code>498</code>"));
    Error back = RestUtil.fromXml(xml, Error.class);
    assertEquals(498, back.getCode());
    assertEquals("Invalid Token.", back.getMessage());
    assertEquals(Arrays.asList("d1", "d2"), back.getDetails());
  }
}
