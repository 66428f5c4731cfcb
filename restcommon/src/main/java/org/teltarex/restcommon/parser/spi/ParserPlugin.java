package org.teltarex.restcommon.parser.spi;

import java.util.List;
import java.util.Map;

/**
 * Backed by {@link JSONParser} for default configuration. The solution to
 * recongize and parse any response other than JSON could be given here using
 * the interface as Parser Plugin.
 */
public interface ParserPlugin {

    /*
     * This method is intended for target specific parsing on Rest Response.
     */
    List<Map<String, Object>> parseResponse(String response,
            Map<String, String> parserConfigParams);

    /*
     * This method is intended for target specific preparation of Rest Request.
     */
    String parseRequest(Map<String, Object> attrMap, Map<String, String> parserConfigParams);
}
