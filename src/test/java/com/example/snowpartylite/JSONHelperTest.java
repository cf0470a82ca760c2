/*
 * Checks JSONHelper's conversions of a JSON string into a JSONObject, a Bundle and a Map. With
 * flattening on, each entry of a nested object or array is lifted to the top level, with its
 * position inside the container appended to its key. Values keep their JSON types in a Bundle, and
 * invalid input throws JSONException.
 */
package com.example.snowpartylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.torverel.ivorysdk.core.JSONHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {
    @Test
    public void jsonIsFlattenedOneLevelOnlyWhenAsked() throws JSONException {
        String input = "{\"a\":1,\"o\":{\"x\":1,\"y\":{\"z\":2}},\"tags\":[\"p\",\"q\"]}";
        JSONObject flat = JSONHelper.JsonStringToJson(input, true);
        // The five keys are a, x0, y1, tags0 and tags1. The object o and the array tags are
        // replaced by their entries.
        assertEquals(5, flat.length());
        assertEquals(1, flat.getInt("x0"));
        // y sat at position 1 in o, so it is lifted as y1, but its own object stays nested.
        assertEquals(2, flat.getJSONObject("y1").getInt("z"));
        assertEquals("q", flat.getString("tags1"));
        assertFalse(flat.has("o"));
        assertTrue(JSONHelper.JsonStringToJson(input, false).get("o") instanceof JSONObject);
    }

    @Test
    public void bundleKeepsTypesAndNestsOrFlattensObjects() throws JSONException {
        String input = "{\"s\":\"t\",\"b\":true,\"i\":7,\"l\":10000000000,\"d\":1.5,\"o\":{\"k\":\"v\",\"n\":{\"m\":3}}}";
        Bundle nested = JSONHelper.JsonStringToBundle(input, false);
        assertEquals("t", nested.getString("s"));
        assertTrue(nested.getBoolean("b"));
        assertEquals(7, nested.getInt("i"));
        // 10000000000 is beyond the int range, so it is expected as a long, while 7 stays an int.
        assertEquals(10000000000L, nested.getLong("l"));
        assertEquals(1.5, nested.getDouble("d"), 0);
        assertEquals(3, nested.getBundle("o").getBundle("n").getInt("m"));

        Bundle flat = JSONHelper.JsonStringToBundle(input, true);
        assertEquals("v", flat.getString("k0"));
        // Flattening in a Bundle goes further than in the JSON result: n is lifted too, so m
        // appears as m0.
        assertEquals(3, flat.getInt("m0"));
        assertFalse(flat.containsKey("o"));
    }

    @Test
    public void mapTurnsObjectsIntoMapsAndArraysIntoLists() throws JSONException {
        Map<String, Object> map = JSONHelper.JsonStringToMap("{\"o\":{\"list\":[1,{\"z\":\"w\"}]}}", false);
        Map<?, ?> inner = (Map<?, ?>) map.get("o");
        assertEquals(Arrays.asList(1, Collections.singletonMap("z", "w")), inner.get("list"));
    }

    @Test
    public void invalidJsonThrows() {
        assertThrows(JSONException.class, () -> JSONHelper.JsonStringToBundle("{not json", true));
        // A top-level array is rejected as well, since the map form is built from an object.
        assertThrows(JSONException.class, () -> JSONHelper.JsonStringToMap("[1]", false));
    }
}
