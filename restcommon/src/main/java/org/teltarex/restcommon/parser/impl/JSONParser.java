/*
 * Converts between Java maps and JSON text for the REST connectors. parseRequest serialises an
 * attribute map into a request body. parseResponse turns a response body into a list of maps: it
 * calls convertJsonToList when the text begins with "[" and convertJsonToMap otherwise, then uses
 * the responses-list tag and page-attribute tag from the parser config to find the entities and
 * any paging value. Every Jackson failure is logged and rethrown as ConnectorException with a
 * localized message. No state is kept between calls, since each conversion builds its own
 * ObjectMapper.
 */
package org.teltarex.restcommon.parser.impl;

import static org.teltarex.restcommon.utils.RESTCommonConstants.ATTRNAME_SCHEMANAME_DELIM;
import static org.teltarex.restcommon.utils.RESTCommonConstants.LIST_START_CHAR;
import static org.teltarex.restcommon.utils.RESTCommonConstants.PAGE_ATTR_TAG;
import static org.teltarex.restcommon.utils.RESTCommonConstants.RESPONSES_LIST_TAG;
import static org.teltarex.restcommon.utils.RESTCommonConstants.TARGET_SUB_ATTRIBUTE_NAME_DELIMITER;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teltarex.common.StringUtil;
import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.restcommon.parser.spi.ParserPlugin;
import org.teltarex.restcommon.utils.MessageLocalizer;

public class JSONParser implements ParserPlugin {

    /**
     * Message key shared by both parse methods, for failures on map and array input alike.
     */
    public static final String EX_JSON_PARSE_ERROR = "ex.jsonParseError";


    private static final Log log = Log.getLog(JSONParser.class);

    /**
     * This will convert a map into a JSON String
     *
     * @throws ConnectorException if the map cannot be converted
     */
    public String parseRequest(Map<String, Object> attrMap, Map<String, String> parserConfigParams) {
        try {
            // Nested maps and lists in attrMap are written as nested JSON objects and arrays.
            return new ObjectMapper().writeValueAsString(attrMap);
        } catch (JsonProcessingException e) {
            log.error(e, "Error occurred while converting the map {0} to JSON Payload.", attrMap);
            throw new ConnectorException(MessageLocalizer.getMessage("ex.mapToJSON", "Error occurred while converting the map " + attrMap + " to JSON Payload.", attrMap), e);
        }

    }


    /**
     * Will convert the JSON String into the list of maps that will be used for Connector objects in search
     * and sync methods.
     * This will return the entities found at the specified "ResponsesListTag" config parameter.
     * If the "PageAttrTag" config parameter is found at that level, its value is appended as an extra map.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> parseResponse(String response, Map<String, String> parserConfigParams) {

        // A blank or null response yields this empty list rather than an exception.
        List<Map<String, Object>> responsesList = new ArrayList<>();

        if (StringUtil.isBlank(response)) {
            return responsesList;
        }

        // When no responses-list tag is configured, the tag search below is skipped and the whole
        // parsed response is returned.
        String resourcesTag = parserConfigParams.get(RESPONSES_LIST_TAG);
        String pageAttrTag = parserConfigParams.get(PAGE_ATTR_TAG);

        log.ok("Parsing response for: resourcesTag={0} pageAttrTag={1}", resourcesTag, pageAttrTag);

        Map<String, Object> jsonMap = new HashMap<>();
        List<Map<String, Object>> jsonList = null;

        // A response that starts with "[" is read as a JSON array; the tags are looked up in its
        // first element, and if none resolves the whole array is returned. Leading whitespace
        // before the bracket sends it down the map branch instead.
        if (response.startsWith(LIST_START_CHAR)) {
            log.ok(" Converting response to list ");
            jsonList = convertJsonToList(response);
            if (!jsonList.isEmpty()) {
                jsonMap = jsonList.get(0);
            }
        } else {
            log.ok(" Converting response to MAP ");
            jsonMap = convertJsonToMap(response);
        }

        log.ok("jsonMap key set -> size= {0}", jsonMap.keySet().size());
        // An empty top-level object or an empty array ends here with an empty list.
        if (jsonMap.keySet().isEmpty()) {
            return responsesList;
        }

        if (resourcesTag != null) {
            // ";" separates alternative paths, tried in order, and "." separates the steps of one
            // path; "data.users;items" gives the alternatives "data.users" and "items".
            String[] resourcesTagsArray = resourcesTag.split(ATTRNAME_SCHEMANAME_DELIM);
            for (String resTag : resourcesTagsArray) {
                // The backslash is needed because split takes a regex and a bare "." would match
                // every character.
                String[] subTags = resTag.split("\\" + TARGET_SUB_ATTRIBUTE_NAME_DELIMITER);
                log.ok("subtags : = {0}", Arrays.toString(subTags));
                Boolean isTagPresent = false;
                for (String tag : subTags) {
                    // Each sub-tag is looked up in the current level: a map value descends into
                    // it, a list value ends the search. A missing or scalar value leaves the level
                    // unchanged, so the next sub-tag is looked up at the same level.
                    Object entities = jsonMap.get(tag);
                    if (entities instanceof List) {
                        // The cast assumes list elements are maps. The page value is taken from
                        // the level that held the list, and appending to the list changes the
                        // parsed structure itself. With {"data":{"users":[u1],"next":"x"}}, tag
                        // "data.users" and page tag "next", this returns [u1, {"next":"x"}].
                        responsesList = (List<Map<String, Object>>) entities;
                        if (pageAttrTag != null) {
                            if (jsonMap.containsKey(pageAttrTag)) {
                                Object pageAttrVal = jsonMap.get(pageAttrTag);
                                log.ok("Adding value for tag {0} to map", pageAttrTag);
                                Map<String, Object> respMap = new HashMap<>();
                                respMap.put(pageAttrTag, pageAttrVal);
                                responsesList.add(respMap);
                            }
                        }
                        log.ok("Returning responsesList with size={0}, isEmpty={1}", responsesList.size(), responsesList.isEmpty());
                        return responsesList;
                    } else if (entities instanceof Map) {
                        jsonMap = (Map<String, Object>) entities;
                        log.ok("Entities in the form of Map, Tag present in response");
                        isTagPresent = true;
                    }
                }
                // No list was found but at least one sub-tag led into an object, so the deepest
                // object reached is returned as the single entity, followed by its page value if
                // present.
                if (isTagPresent) {
                    log.ok("Adding value for jsonMap to responsesList");
                    responsesList.add(jsonMap);
                    if (pageAttrTag != null) {
                        if (jsonMap.containsKey(pageAttrTag)) {
                            Object pageAttrVal = jsonMap.get(pageAttrTag);
                            log.ok("Adding value for tag {0} to map", pageAttrTag);
                            Map<String, Object> respMap = new HashMap<>();
                            respMap.put(pageAttrTag, pageAttrVal);
                            responsesList.add(respMap);
                        }
                    }
                    return responsesList;
                }
            }
        }

        //If no tags have been defined or found simply return the whole array, or add the whole map to the responsesList
        if (jsonList != null) {
            return jsonList;
        }
        log.ok("The response corresponds to that of a single object, so simply adding it");
        // This covers a map response with no configured tag or no matching tag: the whole object
        // becomes the single entry.
        responsesList.add(jsonMap);
        return responsesList;
    }


    public Map<String, Object> convertJsonToMap(String jsonString) {
        try {
            // Jackson reads JSON objects as maps and arrays as lists at every level; malformed
            // text ends in ConnectorException.
            return new ObjectMapper().readValue(jsonString, Map.class);
        } catch (IOException e) {
            log.error(e, MessageLocalizer.getMessage(EX_JSON_PARSE_ERROR, "Error occurred while parsing the JSON Response"));
            throw new ConnectorException(MessageLocalizer.getMessage(EX_JSON_PARSE_ERROR, "Error occurred while parsing the JSON Response"), e);
        }
    }

    public List<Map<String, Object>> convertJsonToList(String jsonString) {
        try {
            // The result is cast without checking that each element is an object, so an array of
            // scalars passes through unconverted.
            return new ObjectMapper().readValue(jsonString, List.class);
        } catch (IOException e) {
            log.error(e, MessageLocalizer.getMessage(EX_JSON_PARSE_ERROR, "Error occurred while parsing the JSON Response"));
            throw new ConnectorException(MessageLocalizer.getMessage(EX_JSON_PARSE_ERROR, "Error occurred while parsing the JSON Response"), e);
        }
    }

}
