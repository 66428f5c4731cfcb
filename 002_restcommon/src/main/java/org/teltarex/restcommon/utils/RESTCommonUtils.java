package org.teltarex.restcommon.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.teltarex.common.StringUtil;
import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.framework.common.exceptions.InvalidCredentialException;
import org.teltarex.framework.common.objects.Attribute;
import org.teltarex.framework.common.objects.AttributeInfo;
import org.teltarex.framework.common.objects.AttributeInfoUtil;
import org.teltarex.framework.common.objects.AttributeUtil;
import org.teltarex.framework.common.objects.EmbeddedObject;
import org.teltarex.framework.common.objects.Name;
import org.teltarex.framework.common.objects.ObjectClass;
import org.teltarex.framework.common.objects.OperationalAttributes;
import org.teltarex.framework.common.objects.Schema;
import org.teltarex.framework.common.objects.Uid;

/**
 * Utilities class for RESTCommon
 *
 */
public class RESTCommonUtils {

    /**
     * Setup logging for the {@link RESTCommonUtils}.
     */
    private static final Log log = Log.getLog(RESTCommonUtils.class);

    /**
     * Check for simple multi valued attributes. If schema is null, use hard
     * coded (default) values.
     * 
     * @param mvAttrNames
     *            : hard coded (default) multi value attributes
     * @param attrName
     *            : attribute name
     * @return
     */
    public static boolean isSimpleMultiValAttr(Schema schema, List<String> mvAttrNames,
            ObjectClass oclass, String attrName) {
        // If schema is NULL, use hard coded attributes
        if (schema != null){
            // When a schema is given it alone decides. mvAttrNames is then ignored, and names the
            // schema lacks count as single-valued.
            Map<String, AttributeInfo> attribInfoMap = AttributeInfoUtil.toMap(
                    schema.findObjectClassInfo(oclass.getObjectClassValue()).getAttributeInfo());
            if (attribInfoMap.containsKey(attrName)) {
                AttributeInfo atrInfo = attribInfoMap.get(attrName);
                return atrInfo.isMultiValued();
            }
            else{
                return false;
            }
        }
        else{
            return mvAttrNames.contains(attrName);
        }
    }

    /**
     * Checks for complex single valued attributes in a given attribute.
     * 
     * @param attrName
     *            name of the Attribute to check
     * @return true - if the attribute contains "." separator, else returns
     *         false.
     */
    public static boolean isComplexSingleValAttr(String attrName) {
        // Any dot counts, so "name.given" is treated as complex.
        return attrName.contains(".");
    }

    /**
     * Handling complex single valued attributes and storing it inside
     * attrMap.
     * 
     * @param attrName
     *            concatenated attribute name from user. Example :
     *            "Name.fisrtName"
     * @param attrMap,
     *            valueArray
     */
    public static void handleComplexSingleValAttr(String attrName, Map<String, Object> attrMap,
            Object val) {

        // Splits at the first dot. "name.given.first" gives parent "name" and child "given.first",
        // and the child is handled recursively.
        String parentAttrName = attrName.substring(0, attrName.indexOf("."));
        String childAttrName =
                attrName.substring(attrName.indexOf(".") + 1, attrName.length());
        Map<String, Object> subMap = new HashMap<String, Object>();

        // An existing parent map is reused, so "name.first" followed by "name.last" gives
        // {name={first, last}}. An existing value under the parent must be a Map.
        if (attrMap.containsKey(parentAttrName)) {
            subMap = (Map<String, Object>) attrMap.get(parentAttrName);
        }

        if (childAttrName.contains(".")) {
            handleComplexSingleValAttr(childAttrName, subMap, val);
        } else {
            subMap.put(childAttrName, val);
        }

        attrMap.put(parentAttrName, subMap);
    }

    /**
     * Converts {@link EmbeddedObject} to a {@link List} of {@link Map}.
     * 
     * @param embObjList
     *            a single valued {@link EmbeddedObject} wrapped as {@link List}
     *            of {@link Object}
     */
    public static List<Map<String, Object>> convertEmbObjToMap(List<Object> embObjList) {

        List<Map<String, Object>> subList = new ArrayList<Map<String, Object>>();
        for (Object embObj : embObjList) {
            // Every element must be an EmbeddedObject. Each attribute is stored through
            // getSingleValue.
            Set<Attribute> attrs = ((EmbeddedObject) embObj).getAttributes();
            Map<String, Object> subMap = new HashMap<String, Object>();
            for (Attribute attr : attrs) {
                subMap.put(attr.getName(), AttributeUtil.getSingleValue(attr));
            }
            subList.add(subMap);
        }
        return subList;
    }

    /**
     * Parse the String formatted config Parameters to {@link Map} of
     * {@link String}
     * 
     * @param configString
     *            String formatted parameters wrt. a constant
     *            {@value RESTCommonConstants#CONFIGURATION_DELIMITER}
     * @return parsed config paramenters as {@link Map} of {@link String}
     */
    public static Map<String, String> parseCustomConfigParam(String configString) {
        Map<String, String> configParams = new HashMap<String, String>();
        if (!StringUtil.isBlank(configString)) {
            // "a=1,b=2" gives {a=1, b=2}. Nothing is trimmed and keys and values cannot contain
            // ",". Every entry needs an "=", otherwise subTags[1] throws. In "a=b=c" only "b" is
            // kept as the value.
            String[] nameAttrArray = configString.split(RESTCommonConstants.CONFIGURATION_DELIMITER);
            for (String nameAttr : nameAttrArray) {
                String[] subTags = nameAttr.split(RESTCommonConstants.CONFIGURATION_SUBDELIMITER);
                configParams.put(subTags[0], subTags[1]);
            }
        }
        return configParams;
    }

    /**
     * Handles the Status Code returned by the REST Call.
     * 
     * @param response
     */
    public static void checkStatus(HttpResponse response, String jsonResp) {

        int statusCode = response.getStatusLine().getStatusCode();
        log.info("REST call Status : " + response.getStatusLine());
        String msgKey = Integer.toString(statusCode);
        // Any status outside 2xx fails. 401 raises InvalidCredentialException so callers can tell
        // bad credentials apart from other errors.
        if (statusCode < 200 || statusCode >= 300) {
            msgKey = "ex.httpError" + msgKey;
            // The message key comes from the status code, for example 404 becomes
            // "ex.httpError404". A code without a bundle entry lands in the
            // MissingResourceException branch.
            try {
                String errResp = MessageLocalizer.getMessage(msgKey) + jsonResp;

                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    log.error(errResp);
                    throw new InvalidCredentialException(errResp);
                } else {
                    log.error(errResp);
                    throw new ConnectorException(errResp);
                }
            } catch (MissingResourceException e) {
                log.error(
                        "Description not available for received status code." + Integer.toString(
                                statusCode));
                throw new ConnectorException(MessageLocalizer.getMessage("ex.missingStatusCode",
                        "Description not available for received status code.")
                        + Integer.toString(statusCode));
            }
        } else {
            // Success codes look up, for example, "log.httpSuccess201". A missing entry only logs
            // a warning.
            msgKey = "log.httpSuccess" + msgKey;
            try {
                log.info(MessageLocalizer.getMessage(msgKey));
            } catch (MissingResourceException e) {
                log.warn(
                        "Description not available for received status code." + Integer.toString(
                                statusCode));
            }
        }
    }

    /**
     * Checks whether the attribute is a sub-object attribute
     * 
     * @param attr
     *            Attribute
     * @return true, if it's a sub-object attribute, else false
     */
    public static boolean isComplexMultiValAttr(Attribute attr) {

        // Only the first value is checked. The attribute must have at least one value.
        if (attr.getValue().get(0) instanceof EmbeddedObject) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Changes the user defined attribute names to name understood by the target.
     *
     * @param attrName
     * @param specialAttributes
     * @return attrName
     */
    public static String handleSpecialAttribute(String attrName,
            Map<String, String> specialAttributes) {

        // Only Uid, Name and the enable attribute are renamed. A missing mapping returns null.
        if (attrName.equals(Uid.NAME)) {
            return specialAttributes.get(Uid.NAME);
        }
        if (attrName.equals(Name.NAME)) {
            return specialAttributes.get(Name.NAME);
        }
        if (attrName.equals(OperationalAttributes.ENABLE_NAME)) {
            return specialAttributes.get(OperationalAttributes.ENABLE_NAME);
        }
        return attrName;
    }

    /**
     * Creates an instance of a Class name provided in String Format.
     * 
     * @param className
     *            Class name String
     * @return instance of the given Class
     */
    public static Object getInstance(String className) {
        try {
            Class<?> authClass = Class.forName(className);
            // The class must have an accessible no-argument constructor. Every failure is wrapped
            // in ConnectorException.
            return authClass.newInstance();
        } catch (Exception e) {
            log.error(MessageLocalizer.getMessage("ex.instantiationError", className), e);
            throw new ConnectorException(
                    MessageLocalizer.getMessage("ex.instantiationError",
                            "Failed while getting an instance of Class \"" + className + "\"",
                            className), e);
        }
    }

    /**
     * Set Custom Authentication Headers to pass in requests to target.
     * 
     * @param customAuthHeaders
     *            Map of {@link String},{@link String} specifying Auth Headers
     * @param clientBuilder
     *            Instance of {@link HttpClientBuilder}
     */
    public static void setCustomAuthHeaders(Map<String, String> customAuthHeaders,
            HttpClientBuilder clientBuilder) {
        List<Header> headerList = new ArrayList<>();
        Set<String> headerNameSet = customAuthHeaders.keySet();
        for (String headerName : headerNameSet) {
            headerList.add(new BasicHeader(headerName, customAuthHeaders.get(headerName)));
        }
        // setDefaultHeaders replaces any default headers set earlier on this builder. The headers
        // are sent on every request of the built client.
        clientBuilder.setDefaultHeaders(headerList);
    }

    /**
     * Do Conditional Parsing on the response fetched via marshal
     * configuration.
     * 
     * @param conditionMap
     *            Map of Specifying conditions to be applied
     * @param respList
     *            List of Object Map Response List
     * @return Map of Specifying Response object created to create a
     *         {@link ConnectorObject}
     */
    public static Map<String, Object> doConditionalParsing(Map<String, Object> conditionMap,
            List<Map<String, Object>> respList) {
        Set<String> keySet = conditionMap.keySet();
        Map<String, Object> responseMap = new HashMap<>();
        for (Map<String, Object> respMap : respList) {
            boolean flag = true;
            for (String key : keySet) {
                // Values are compared as strings, so 5 matches "5". An absent tag compares as
                // "null".
                if (!String.valueOf(conditionMap.get(key))
                        .equals(String.valueOf(getValueForNestedTag(key, respMap)))) {
                    flag = false;
                    break;
                }
            }
            // The first response meeting all conditions wins. With no match an empty map is
            // returned, and an empty conditionMap matches the first response.
            if (flag) {
                responseMap = respMap;
                break;
            }
        }
        return responseMap;
    }

    /**
     * Gets Attribute Value for nested JSONTags.
     * 
     * @param jsonTag
     *            JSONTag of hierarchy using "."
     * @param respMap
     *            JSON Response fetched for target
     * @return value of the nested tag in respMap
     */
    public static Object getValueForNestedTag(String jsonTag, Map<String, Object> respMap) {
        // Walks "a.b.c" through nested maps. The first non-map value met is returned even if
        // segments remain. A path ending on a map returns null.
        String[] attrHierarchy = jsonTag.split("\\.");
        for (String tag : attrHierarchy) {
            if (!(respMap.get(tag) instanceof Map)) {
                return respMap.get(tag);
            } else {
                respMap = (Map<String, Object>) respMap.get(tag);
            }
        }
        return null;
    }

    /**
     * Masks the provided password attribute.
     * 
     * @param passwordAttribute
     *            Password Attribute Name. Can be Nested with "."
     * @param payloadMap
     *            Marshalled Payload in map format
     * @return updated Payload
     */
    public static Map<String, Object> maskPassword(String passwordAttribute,
            Map<String, Object> payloadMap) {
        // Masks only when every segment of the dotted path exists. Intermediate values must be
        // Maps. The given map is changed in place and returned.
        if (passwordAttribute.contains(".")) {
            String tag = passwordAttribute.substring(0, passwordAttribute.indexOf("."));
            passwordAttribute =
                    passwordAttribute.substring(passwordAttribute.indexOf(".") + 1);
            if (payloadMap.containsKey(tag)) {
                payloadMap.put(tag, maskPassword(passwordAttribute,
                        (Map<String, Object>) payloadMap.get(tag)));
            }
        } else {
            if (payloadMap.containsKey(passwordAttribute)) {
                payloadMap.put(passwordAttribute, RESTCommonConstants.PASSWORD_MASK);
            }
        }
        return payloadMap;
    }

    /**
     * Convert the Builtin name Marshal Key corresponding to Custom Payload Attributes as
     * value.
     * 
     * @param attrName
     *            Attribute Name
     * @param specialAttributes
     *            Map of Special Attributes
     * @return Marshal key name
     */
    public static String handleSpecialAttributeInCustomPayload(String attrName,
            Map<String, String> specialAttributes) {

        // The reverse of handleSpecialAttribute. It also maps the password attribute, but not Uid.
        if (attrName.equals(specialAttributes.get(Name.NAME))) {
            return Name.NAME;
        }
        if (attrName.equals(specialAttributes.get(OperationalAttributes.ENABLE_NAME))) {
            return OperationalAttributes.ENABLE_NAME;
        }
        if (attrName.equals(specialAttributes.get(OperationalAttributes.PASSWORD_NAME))) {
            return OperationalAttributes.PASSWORD_NAME;
        }
        return attrName;
    }

    /**
     * Search for Variable Placeholder in the Payload String
     * 
     * @param payload
     *            to be public create/update/delete request
     * @return Start and End Indexes of the Place META values.
     */
    public static Map<Integer, Integer> searchPlaceHolders(String payload) {
        Map<Integer, Integer> indexMap = new HashMap<>();
        // Pattern.LITERAL keeps "$", "(" and ")" from acting as regex syntax.
        Pattern start = Pattern.compile("$(", Pattern.LITERAL);
        Pattern end = Pattern.compile(")$", Pattern.LITERAL);
        Matcher sm = start.matcher(payload);
        Matcher em = end.matcher(payload);
        // Remember an unmatched start so it is not skipped by a further find()
        boolean startFound = sm.find();
        // An end marker is searched only after a start is found, so each start pairs with the next
        // end in order.
        boolean endFound = startFound && em.find();
        while (startFound && endFound) {
            // Start and end indexes are paired in order and never nested. "$(a)$ $(b)$" gives
            // {0=3, 6=9}. The result is a HashMap, so iteration order is not guaranteed.
            indexMap.put(sm.start(), em.start());
            startFound = sm.find();
            endFound = startFound && em.find();
        }

        // A leftover start, or an end marker beyond the last pair, means the markers are uneven.
        if(startFound || em.find()){
            log.error(MessageLocalizer.getMessage("ex.mismatchingPlaceHolders"));
            throw new ConnectorException(
                    MessageLocalizer.getMessage("ex.mismatchingPlaceHolders",
                            "Error Occurred while processing payload due to uneven placeholders"));
        }
        return indexMap;
    }
}
