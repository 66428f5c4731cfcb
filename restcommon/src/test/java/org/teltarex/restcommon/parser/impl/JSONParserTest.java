package org.teltarex.restcommon.parser.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.restcommon.parser.spi.ParserPlugin;

public class JSONParserTest {

    private final ParserPlugin parser = new JSONParser();

    private static Map<String, String> tags(String responsesListTag, String pageAttrTag) {
        Map<String, String> tags = new HashMap<>();
        tags.put("ResponsesListTag", responsesListTag);
        tags.put("PageAttrTag", pageAttrTag);
        return tags;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Test
    public void parseRequestWritesTheMapAsJson() {
        Map<String, Object> name = map("given", "Ann");
        assertEquals("{\"name\":{\"given\":\"Ann\"},\"emails\":[\"a@x\",\"b@x\"],\"active\":true}",
                parser.parseRequest(map("name", name, "emails", Arrays.asList("a@x", "b@x"), "active", true), null));
    }

    @Test
    public void parseResponseFollowsADottedTagAndAppendsThePageAttribute() {
        String response = "{\"data\":{\"users\":[{\"id\":1},{\"id\":2}],\"next\":\"p2\"}}";

        assertEquals(Arrays.asList(map("id", 1), map("id", 2), map("next", "p2")),
                parser.parseResponse(response, tags("data.users", "next")));
    }

    @Test
    public void parseResponseTriesAlternativeTagsInOrder() {
        String response = "{\"members\":[{\"id\":1}],\"users\":[{\"id\":2}]}";

        assertEquals(Arrays.asList(map("id", 2)), parser.parseResponse(response, tags("items;users;members", null)));
    }

    @Test
    public void parseResponseReturnsAMapTagAsOneEntityAndTheWholeObjectWithoutTag() {
        String response = "{\"user\":{\"id\":1}}";

        assertEquals(Arrays.asList(map("id", 1)), parser.parseResponse(response, tags("user", null)));
        assertEquals(Arrays.asList(map("user", map("id", 1))), parser.parseResponse(response, tags(null, null)));
    }

    @Test
    public void parseResponseLooksUpTagsInTheFirstElementOfATopLevelArrayElseKeepsItWhole() {
        String response = "[{\"users\":[{\"id\":1}],\"total\":1}]";

        assertEquals(Arrays.asList(map("id", 1), map("total", 1)), parser.parseResponse(response, tags("users", "total")));
        assertEquals(Arrays.asList(map("id", 1), map("id", 2)), parser.parseResponse("[{\"id\":1},{\"id\":2}]", tags("users", null)));
        assertEquals(Collections.emptyList(), parser.parseResponse("[]", tags("users", null)));
    }

    @Test
    public void parseResponseOfABlankResponseIsEmpty() {
        assertEquals(Collections.emptyList(), parser.parseResponse("  ", tags("users", null)));
    }

    @Test
    public void convertJsonToMapAndListReadNestedJson() {
        JSONParser json = new JSONParser();

        assertEquals(map("a", map("b", Arrays.asList(1, "x"))), json.convertJsonToMap("{\"a\":{\"b\":[1,\"x\"]}}"));
        List<Map<String, Object>> list = json.convertJsonToList("[{\"a\":1},{\"b\":null}]");
        assertEquals(Arrays.asList(map("a", 1), map("b", null)), list);
    }

    @Test
    public void malformedJsonRaisesConnectorException() {
        for (String malformed : new String[] {"{\"a\":", "[1,"}) {
            try {
                parser.parseResponse(malformed, tags(null, null));
                throw new AssertionError("expected ConnectorException for " + malformed);
            } catch (ConnectorException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("parsing the JSON"));
            }
        }
    }
}
