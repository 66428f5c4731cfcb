package org.teltarex.restcommon.parser.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teltarex.common.StringUtil;
import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.restcommon.parser.spi.ParserPlugin;
import org.teltarex.restcommon.utils.MessageLocalizer;
import org.teltarex.restcommon.utils.RESTCommonConstants;

/**
 * Implementation class of {@link ParserPlugin} for JSON Response & Requests
 */
public class JSONParser implements ParserPlugin {

    /**
     * Setup logging for the {@link JSONParser}.
     */
    private static final Log log = Log.getLog(JSONParser.class);

    /**
     * Filters the Rest Response to All entries. Takes JSON Response and returns
     * a list of maps of JSON response where each map represents an entry in
     * <code>JSONResponsesList</code> object found in JSON response.
     *
     * @param response
     *            JSON response {@link String }
     * @param parserConfigParams
     *            Map of {@link String}, needs attribute: ResponsesListTag
     * @return List<Map<String,Object>> as list of all User Objects fetched.
     */
    @Override
    public List<Map<String, Object>> parseResponse(String response,
            Map<String, String> parserConfigParams) {
        List<Map<String, Object>> responsesList = new ArrayList<>();

        // A blank response returns an empty list without parsing.
        if (StringUtil.isBlank(response)) {
            return responsesList;
        }

        // parserConfigParams must not be null, but it may lack the tag.
        String resourcesTag =
                parserConfigParams.get(RESTCommonConstants.RESPONSES_LIST_TAG);
        Map<String, Object> jsonMap = new HashMap<String, Object>();

        jsonMap = convertJsonToMap(response);

        // If no response, return an empty list
        if (jsonMap.keySet().size() == 0) {
            return responsesList;
        }

        if (resourcesTag != null) {
            // The tag may list several candidates separated by ";". They are tried in order and
            // the first one that resolves wins.
            String[] resourcesTagsArray =
                    resourcesTag.split(RESTCommonConstants.ATTRNAME_SCHEMANAME_DELIM);

            for (String resTag : resourcesTagsArray) {
                // A dotted tag such as "data.users" walks down through nested maps, one segment at
                // a time.
                String[] subTags = resTag.split("\\.");
                // If the Tag is found, return the tag. Else proceed.
                Boolean isTagPresent = false;

                // Proceed if "." (Sub Tags) Exist.
                for (String tag : subTags) {
                    // Return the final List
                    Object entities = jsonMap.get(tag);
                    // A List found at any segment is returned at once, even if more segments
                    // follow.
                    if (entities instanceof List) {
                        return (List<Map<String, Object>>) entities;
                    } else if (entities instanceof Map) {
                        // jsonMap stays narrowed for the following segments and for any later
                        // candidate tags.
                        jsonMap = (Map<String, Object>) entities;
                        isTagPresent = true;
                    }
                }

                // If the Tag is found, return the tag.
                if (isTagPresent) {
                    // A path that ends on an object yields that single object as the only entry.
                    responsesList.add(jsonMap);
                    return responsesList;
                }
            }
        }

        // If Reponses List is not found, add whole Map as User Object.
        responsesList.add(jsonMap);
        return responsesList;
    }

    /**
     * Converts a given JSON String to Map of <String,Object>
     * 
     * @param jsonString
     *            JSON represented as a {@link String}
     * @return Map<String,Object> converted {@link Map} object
     */
    public Map<String, Object> convertJsonToMap(String jsonString) {
        Map<String, Object> jsonMap;
        try {
            // The top-level JSON must be an object. An array or invalid text ends in the
            // ConnectorException below.
            jsonMap = new ObjectMapper().readValue(jsonString, Map.class);
            return jsonMap;
        } catch (IOException e) {
            // The log entry and the exception message both carry the full raw response text.
            log.error(e, MessageLocalizer.getMessage("ex.jsonParseError", jsonString));
            throw new ConnectorException(MessageLocalizer.getMessage("ex.jsonParseError",
                    "Error occured while parsing the JSON Response : " + jsonString, jsonString), e);
        }
    }

    /**
     * Parses and prepares the payload to {@link String} from the {@link Map}
     * with all the attributes.
     * 
     * @param attrMap
     *            map of {@link Attribute}'s
     * @return {@link String}
     */
    @Override
    public String parseRequest(Map<String, Object> attrMap) {

        try {
            return new ObjectMapper().writeValueAsString(attrMap);
        } catch (JsonProcessingException e) {
            log.error(e, "Error occured while converting the map {0} to JSON Payload.",
                    attrMap);
            throw new ConnectorException(MessageLocalizer.getMessage("ex.mapToJSON",
                    "Error occured while converting the map " + attrMap + " to JSON Payload.",
                    attrMap), e);
        }

    }
}
