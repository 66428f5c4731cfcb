/*
 * Holds the shared keys, delimiters, placeholder markers and OAuth/JWT parameter names used by the
 * REST helpers. It also defines enums for HTTP verbs and JWS signature algorithms. A static map
 * translates each algorithm enum name into the Java security algorithm name.
 */
package org.teltarex.restcommon.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for RESTCommon
 *
 */
public class RESTCommonConstants {

    /**
     * RESTCommonUtils.parseCustomConfigParam splits on this to break "a=b,c=d" into pairs before
     * splitting each pair on the sub-delimiter.
     */
    public static final String CONFIGURATION_DELIMITER = ",";
    /**
     * A regex character class, because String.split takes a regex; it matches a single '=', so
     * "a=b" splits into "a" and "b".
     */
    public static final String CONFIGURATION_SUBDELIMITER = "[=]";
    /**
     * JSONParser.parseResponse looks up this key in the parser config to find which JSON tag holds
     * the entry list.
     */
    public static final String RESPONSES_LIST_TAG = "ResponsesListTag";

    /**
     * Separates alternative response-list tags, so "data.items;results" is split on ';' and each
     * tag is tried in turn.
     */
    public static final String ATTRNAME_SCHEMANAME_DELIM = ";";

    /**
     * A plain string, not a regex, so it suits contains or indexOf; the shown split calls use the
     * escaped "\\." instead.
     */
    public static final String TARGET_SUB_ATTRIBUTE_NAME_DELIMITER = ".";

    /**
     * searchPlaceHolders compiles these markers with Pattern.LITERAL because '$' and '(' are regex
     * metacharacters.
     */
    public static final String PLACEHOLDER_START = "$(";
    public static final String PLACEHOLDER_END = ")$";
    public static final String ESCAPE_CHAR = "\\";
    public static final String CUSTOM_PAYLOAD_URL = ".URL";

    /**
     * OAuthClientCredentials sends this as the grant_type form value of the token request.
     */
    public static final String CLIENT_CREDENTIALS = "client_credentials";
    public static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    public static final String GRANT_TYPE = "grant_type";
    public static final String ASSERTION = "assertion";
    public static final String UTF8 = "UTF-8";

    public static final String PRIVATE_KEY = "privatekey";
    public static final String PKCS12 = "PKCS12";

    public static final String ACCESS_TOKEN = "access_token";
    /**
     * The trailing space lets a token be appended directly, giving for example "Bearer abc".
     */
    public static final String BEARER = "Bearer ";

    public static final String CURRENT_ATTR = "__CURRENT_ATTRIBUTES__";

    public static final String CUSTOM_AUTH_HEADER = "customAuthHeaders";
    public static final String PROXY_HOST = "proxyHost";
    public static final String PROXY_PORT = "proxyPort";

    public static final String AUTH_USERNAME = "username";
    public static final String AUTH_PASSWORD = "password";
    public static final String AUTH_SCOPE = "scope";
    public static final String AUTH_CLIENT_ID = "client_id";
    public static final String AUTH_CLIENT_SECRET = "client_secret";
    public static final String AUTH_CLIENTID = "clientId";
    public static final String AUTH_CLIENTSECRET = "clientSecret";
    public static final String AUTH_AUTH_SERV_URL = "authenticationServerUrl";

    public static final String AUTH_JWT_ISSUER = "iss";
    public static final String AUTH_JWT_SUBJECT = "sub";
    public static final String AUTH_JWT_PRIVATE_KEY_LOC = "privateKeyLocation";
    public static final String AUTH_JWT_NOT_BEFORE = "nbf";
    public static final String AUTH_JWT_JWT_ID = "jti";
    public static final String AUTH_JWT_SCOPE = "scope";
    public static final Object AUTH_JWT_AUDIENCE = "aud";
    public static final String AUTH_TOKEN_LIFESPAN = "tokenLifespan";
    public static final String AUTH_JWT_ALGORITHM = "signatureAlgorithm";
    public static final String AUTH_JWT_SECRET = "privateKeySecret";
    public static final String AUTH_JWT_PRIVATE_KEY_FORMAT = "privateKeyFormat";
    public static final String APACHEHTTP_PACKAGE = "org.apache.http.headers";
    /**
     * maskPassword writes this over the password value found at the given nested key.
     */
    public static final String PASSWORD_MASK = "****";
    public static final String PASSWORD_MARKER = "##";

    /** The HTTP operation type. */
    public static enum HTTPOperationType {
        /**
         * Each constant's getValue returns the same text as its name.
         */
        POST("POST"), PUT("PUT"), PATCH("PATCH"), DELETE("DELETE"), GET("GET");

        String opType;

        private HTTPOperationType(String opType) {
            this.opType = opType;
        }

        public String getValue() {
            return opType;
        }
    }

    /**
     * The algorithm to use to apply the signature to the JWS.
     */
    public static enum SignatureAlgorithm {
        RS256, RS384, RS512, ES256, ES384, ES512, HS256, HS384, HS512
    }

    /*
     * Standard JSR algorithm names
     */
    public static final Map<String, String> ALGORITHM_NAME_MAP = new HashMap<String, String>();

    static {
        // Filled at class load, so lookups see every entry; a key is the enum name, for example
        // "HS256" maps to "HmacSHA256".
        ALGORITHM_NAME_MAP.put(SignatureAlgorithm.HS256.toString(), "HmacSHA256");
        ALGORITHM_NAME_MAP.put(SignatureAlgorithm.HS384.toString(), "HmacSHA384");
        ALGORITHM_NAME_MAP.put(SignatureAlgorithm.HS512.toString(), "HmacSHA512");
        ALGORITHM_NAME_MAP.put(SignatureAlgorithm.RS256.toString(), "SHA256withRSA");
        ALGORITHM_NAME_MAP.put(SignatureAlgorithm.RS384.toString(), "SHA384withRSA");
        ALGORITHM_NAME_MAP.put(SignatureAlgorithm.RS512.toString(), "SHA512withRSA");
        ALGORITHM_NAME_MAP.put(SignatureAlgorithm.ES256.toString(), "SHA256withECDSA");
        ALGORITHM_NAME_MAP.put(SignatureAlgorithm.ES384.toString(), "SHA384withECDSA");
        ALGORITHM_NAME_MAP.put(SignatureAlgorithm.ES512.toString(), "SHA512withECDSA");
    }
}
