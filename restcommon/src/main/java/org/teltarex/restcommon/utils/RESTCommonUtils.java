package org.teltarex.restcommon.utils;

import static org.teltarex.restcommon.utils.RESTCommonConstants.CONFIGURATION_DELIMITER;
import static org.teltarex.restcommon.utils.RESTCommonConstants.CONFIGURATION_SUBDELIMITER;
import static org.teltarex.restcommon.utils.RESTCommonConstants.PASSWORD_MASK;
import static org.teltarex.restcommon.utils.RESTCommonConstants.PLACEHOLDER_END;
import static org.teltarex.restcommon.utils.RESTCommonConstants.PLACEHOLDER_START;
import static org.teltarex.restcommon.utils.RESTCommonConstants.TARGET_SUB_ATTRIBUTE_NAME_DELIMITER;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicHeader;
import org.teltarex.common.StringUtil;
import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.AlreadyExistsException;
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
import org.teltarex.restcommon.hash.HashAlgorithm;
import org.teltarex.restcommon.hash.HashAlgorithmProvider;
import org.teltarex.restcommon.hash.impl.PBKDF2Algorithm;

/**
 * Provides utility methods shared by the REST connectors
 */
public class RESTCommonUtils {

    private static final Log log = Log.getLog(RESTCommonUtils.class);

    /**
     * Will check whether a given attribute is a simple multi value attribute.
     * If a schema is given, the attribute info of the object class decides;
     * otherwise the attribute is multi valued if it is found in mvAttrNames (list of multi value attributes).
     */
    public static boolean isSimpleMultiValAttr(Schema schema, List<String> mvAttrNames, ObjectClass oclass, String attrName) {

        if (schema != null) {
            Map<String, AttributeInfo> attribInfoMap = AttributeInfoUtil.toMap(schema.findObjectClassInfo(oclass.getObjectClassValue()).getAttributeInfo());

            if (attribInfoMap.containsKey(attrName)) {
                AttributeInfo atrInfo = attribInfoMap.get(attrName);
                return (atrInfo.isMultiValued());
            } else {
                return false;
            }
        } else {
            // Without a schema, mvAttrNames must not be null.
            return mvAttrNames.contains(attrName);
        }
    }

    /**
     * Will check whether a given attribute (The name of which is passed in)is of the form of a complex single value attribute .
     * (Attributes with '.' seperation)
     */
    public static boolean isComplexSingleValAttr(String attrName) {

        return (attrName.contains(TARGET_SUB_ATTRIBUTE_NAME_DELIMITER));
    }


    /**
     * Put Complex Single Value Attr To Object Map
     */
    @SuppressWarnings("unchecked")
    public static void handleComplexSingleValAttr(String attrName, Map<String, Object> attrMap, Object val) {

        // Only the first dot is split off here; deeper levels are handled by recursion, so "a.b.c"
        // gives {a={b={c=val}}}.
        String parentAttrName = attrName.substring(0, attrName.indexOf(TARGET_SUB_ATTRIBUTE_NAME_DELIMITER));
        String childAttrName = attrName.substring(attrName.indexOf(TARGET_SUB_ATTRIBUTE_NAME_DELIMITER) + 1, attrName.length());
        Map<String, Object> subMap = new HashMap<String, Object>();
        // An existing parent map is reused so that sibling children such as "name.first" and
        // "name.last" end up in one nested map.
        if (attrMap.containsKey(parentAttrName)) {
            subMap = (Map<String, Object>) attrMap.get(parentAttrName);
        }
        if (childAttrName.contains(TARGET_SUB_ATTRIBUTE_NAME_DELIMITER)) {
            handleComplexSingleValAttr(childAttrName, subMap, val);
        } else {
            subMap.put(childAttrName, val);
        }
        attrMap.put(parentAttrName, subMap);
    }

    /**
     * This method will convert a List of Embedded objects to a List of Maps
     */
    public static List<Map<String, Object>> convertEmbObjToMap(List<Object> embObjList) {
        List<Map<String, Object>> subList = new ArrayList<>();
        for (Object embObj : embObjList) {
            Set<Attribute> attrs = ((EmbeddedObject) embObj).getAttributes();
            Map<String, Object> subMap = new HashMap<>();
            for (Attribute attr : attrs) {
                subMap.put(attr.getName(), AttributeUtil.getSingleValue(attr));
            }
            subList.add(subMap);
        }

        return subList;
    }

    /**
     * Parses a custom config parameter which is of type String.
     * 
     * Tokens need to be separated by a comma. Note assumes that no subTags will
     * have a comma. A single token must be specified as name=value.
     * 
     * e.g. EmailId=name.formatted
     */
    public static Map<String, String> parseCustomConfigParam(String configString) {
        Map<String, String> configParams = new HashMap<>();
        if (!StringUtil.isBlank(configString)) {
            // "A=x.y,B=z" gives {A=x.y, B=z}; a token without "=" makes subTags[1] go out of
            // bounds.
            String[] nameAttrArray = configString.split(CONFIGURATION_DELIMITER);
            for (String nameAttr : nameAttrArray) {
                String[] subTags = nameAttr.split(CONFIGURATION_SUBDELIMITER);
                configParams.put(subTags[0], subTags[1]);
            }
        }
        return configParams;
    }

    /**
     * Checks the status code of the response. Success codes are logged with their localized description,
     * error codes raise an exception carrying the localized description and the response body.
     *
     * @param response - the response received from the http endpoint
     * @param jsonResp - the response body
     * @throws ConnectorException ,AlreadyExistsException,InvalidCredentialException
     */
    public static void checkStatus(HttpResponse response, String jsonResp) {

        int statusCode = response.getStatusLine().getStatusCode();

        log.info("REST call Status : " + response.getStatusLine());

        String msgKey = Integer.toString(statusCode);

        // Any 2xx status returns normally, and a missing message for it only logs a warning.
        if (statusCode >= 200 && statusCode < 300) {
            msgKey = "log.httpSuccess" + msgKey;

            try {
                log.info(MessageLocalizer.getMessage(msgKey));
            } catch (MissingResourceException e) {
                log.warn("Description not available for received status code." + Integer.toString(statusCode));
            }

            return;
        } else {
            msgKey = "ex.httpError" + msgKey;
            try {
                String errResp = MessageLocalizer.getMessage(msgKey) + jsonResp;
                log.error(errResp);

                // 401 and 409 map to framework exceptions that callers can tell apart; every other
                // non-2xx status becomes a plain ConnectorException.
                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                    throw new InvalidCredentialException(errResp);
                } else if (statusCode == HttpStatus.SC_CONFLICT) {
                    throw new AlreadyExistsException(errResp);
                } else {
                    throw new ConnectorException(errResp);
                }
            } catch (MissingResourceException e) {
                log.error("Description not available for received status code." + Integer.toString(statusCode));
                throw new ConnectorException(MessageLocalizer.getMessage("ex.missingStatusCode", "Description not available for received status code.")
                        + Integer.toString(statusCode));
            }
        }
    }

    public static boolean isComplexMultiValAttr(Attribute attr) {
        // Only the first value is inspected, and an empty value list throws
        // IndexOutOfBoundsException.
        if (attr.getValue().get(0) instanceof EmbeddedObject) {
            return true;
        }
        return false;
    }

    /**
     * Will deal with the special attribute names __UID__, __NAME__ and __ENABLE__.
     *
     * This method will return the "real" attribute name for such passed in Attribute names (The "real" name is that contained
     * in the configuration)
     */
    public static String handleSpecialAttribute(String attrName, Map<String, String> specialAttributes) {

        // An unmapped special name returns null, not the original name.
        if (attrName.equals(Uid.NAME)) {
            return specialAttributes.get(Uid.NAME);
        } else if (attrName.equals(Name.NAME)) {
            return specialAttributes.get(Name.NAME);
        } else if (attrName.equals(OperationalAttributes.ENABLE_NAME)) {
            return specialAttributes.get(OperationalAttributes.ENABLE_NAME);
        }
        return attrName;
    }

    /**
     * Instantiates the class with the given name using its no-argument constructor.
     */
    public static Object getInstance(String className) {
        try {

            Class<?> authClass = Class.forName(className);
            return authClass.newInstance();
        } catch (Exception e) {
            log.error(MessageLocalizer.getMessage("ex.instantiationError", className), e);
            throw new ConnectorException(MessageLocalizer.getMessage("ex.instantiationError",
                    "Failed while getting an instance of Class \"" + className + "\"", className), e);
        }
    }

    /**
     *
     * This method will set the given headers as default headers for all the requests of the Apache HTTP Client
     *
     */
    public static void setCustomAuthHeaders(Map<String, String> customAuthHeaders, HttpClientBuilder clientBuilder) {

        List<Header> headerList = new ArrayList<Header>();
        Set<String> headerNameSet = customAuthHeaders.keySet();

        for (String headerName : headerNameSet) {
            headerList.add(new BasicHeader(headerName, customAuthHeaders.get(headerName)));
        }
        clientBuilder.setDefaultHeaders(headerList);

    }

    /**
     * Will return the first response map whose values match all entries of the condition map,
     * or an empty map if none matches
     */
    public static Map<String, Object> doConditionalParsing(Map<String, Object> conditionMap, List<Map<String, Object>> respList) {
        Set<String> keySet = conditionMap.keySet();
        Map<String, Object> responseMap = new HashMap<String, Object>();
        for (Map<String, Object> respMap : respList) {
            boolean flag = true;
            // Values are compared as strings, so the number 5 matches "5" and a missing key
            // matches a condition value of null.
            for (String key : keySet) {
                if (!String.valueOf(conditionMap.get(key)).equals(String.valueOf(getValueForNestedTag(key, respMap)))) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                responseMap = respMap;
                break;
            }
        }
        return responseMap;
    }

    /**
     * Will return the value for nested tags specified in jsonTag.
     * Ex: child.grandChild
     */
    @SuppressWarnings("unchecked")
    public static Object getValueForNestedTag(String jsonTag, Map<String, Object> respMap) {
        String[] attrHierarchy = jsonTag.split("\\" + TARGET_SUB_ATTRIBUTE_NAME_DELIMITER);
        for (String tag : attrHierarchy) {
            // Descends while values are maps; the first value that is not a map is returned even
            // when path segments remain, so "a.b" returns the value of a if a is a scalar.
            if (respMap.get(tag) instanceof Map) {
                respMap = (Map<String, Object>) respMap.get(tag);
            } else {
                return respMap.get(tag);
            }
        }
        return null;
    }

    /**
     * Will mask the password attribute (nested attributes separated by '.') in the given payload map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> maskPassword(String passwordAttribute, Map<String, Object> payloadMap) {

        if (payloadMap == null) {
            return new HashMap<String, Object>();
        }

        // The dotted path is followed one level per call; if an intermediate value is missing
        // nothing is changed, but a non-map value would fail the cast.
        if (passwordAttribute.contains(".")) {
            String tag = passwordAttribute.substring(0, passwordAttribute.indexOf("."));
            passwordAttribute = passwordAttribute.substring(passwordAttribute.indexOf(".") + 1);
            if (payloadMap.containsKey(tag)) {
                payloadMap.put(tag, maskPassword(passwordAttribute, (Map<String, Object>) payloadMap.get(tag)));
            }
        } else {
            if (payloadMap.containsKey(passwordAttribute)) {
                payloadMap.put(passwordAttribute, PASSWORD_MASK);
            }
        }
        return payloadMap;
    }

    /**
     * Handle special attribute in custom payload
     * NAME, ENABLE & PASSWORD Attributes
     */
    public static String handleSpecialAttributeInCustomPayload(String attrName, Map<String, String> specialAttributes) {
        if (attrName.equals(specialAttributes.get(Name.NAME))) {
            return Name.NAME;
        } else if (attrName.equals(specialAttributes.get(OperationalAttributes.ENABLE_NAME))) {
            return OperationalAttributes.ENABLE_NAME;
        } else if (attrName.equals(specialAttributes.get(OperationalAttributes.PASSWORD_NAME))) {
            return OperationalAttributes.PASSWORD_NAME;
        }
        return attrName;
    }

    /**
     * Will return a map of start index to end index for the placeholders in the given payload
     * Ex:
     * "user.name":"$(user.name)$"
     * In the above example, 13 -> start 24 -> end
     * NOTE:
     * Placeholders must be formatted like $(placeHolder)$ where placeholder
     * can be any object name. Uneven start and end markers raise an exception.
     */
    public static Map<Integer, Integer> searchPlaceHolders(String payload) {

        Map<Integer, Integer> indexMap = new HashMap<Integer, Integer>();
        Pattern start = Pattern.compile(PLACEHOLDER_START, Pattern.LITERAL);
        Pattern end = Pattern.compile(PLACEHOLDER_END, Pattern.LITERAL);
        Matcher sm = start.matcher(payload);
        Matcher em = end.matcher(payload);
        // Start and end markers are paired by order of appearance and not nesting; in
        // "\"user.name\":\"$(user.name)$\"" the start is at 13 and the end at 24.
        boolean startFound;
        while ((startFound = sm.find()) && em.find()) {
            indexMap.put(sm.start(), em.start());
        }

        // A start the loop found without an end, or any end left over, means the counts differ,
        // so the payload is rejected.
        if (startFound || em.find()) {
            log.error(MessageLocalizer.getMessage("ex.mismatchingPlaceHolders"));
            throw new ConnectorException(MessageLocalizer.getMessage("ex.mismatchingPlaceHolders", "Error Occurred while processing payload due to uneven placeholders"));
        }

        return indexMap;
    }

    /**
     * Will hash the given password using the given algorithm
     */
    public static String getHashedPassword(String password, String hashAlgorithm) {
        // The PBKDF2 implementation is always used; hashAlgorithm is passed to it and does not
        // pick the implementation.
        HashAlgorithm algorithm = HashAlgorithmProvider.getHashedAlgorithmByName(PBKDF2Algorithm.class.getSimpleName());
        return algorithm.hash(password, hashAlgorithm);
    }

    /**
     * This method will set proxy and credentials to the http client builder if required
     */
    public static void setProxy(HttpClientBuilder clientBuilder, String proxyHost, String proxyPort, String proxyUser, String proxyPassword) {
        log.info("setting proxy");
        if (StringUtil.isNotBlank(proxyHost) && StringUtil.isNotBlank(proxyPort)) {
            // A port that is not numeric throws NumberFormatException here.
            HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
            HttpRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            clientBuilder.setRoutePlanner(routePlanner);
            if (StringUtil.isNotBlank(proxyUser) && StringUtil.isNotBlank(proxyPassword)) {
                // Basic Authorization to proxy server
                CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // Credentials are scoped to the proxy host and port only, so they are not sent to
                // other hosts.
                credsProvider.setCredentials(new AuthScope(proxyHost, Integer.parseInt(proxyPort)), new UsernamePasswordCredentials(proxyUser, proxyPassword));
                clientBuilder.setDefaultCredentialsProvider(credsProvider);
                log.info("default credentials provider set");
            }
            log.info("proxy set");
        } else {
            log.info("proxy not set");
        }
    }

}
