package org.teltarex.restcommon.utils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds shared keys, delimiters and defaults for the REST connectors; values such as config keys
 * and grant types must match what the configuration and servers send.
 */
public class RESTCommonConstants {

    /**
     * Delimiter to be used when passing value object class mappings
     */
    public static final String CONFIGURATION_DELIMITER = ",";

    /**
     * Delimiter between name and value within a single mapping
     */
    public static final String CONFIGURATION_SUBDELIMITER = "[=]";


    /**
     * Key used to identify the entities within the resource call response
     */
    public static final String RESPONSES_LIST_TAG = "ResponsesListTag";

    /**
     * Key used to identify the paging attribute within the resource call response
     */
    public static final String PAGE_ATTR_TAG = "PageAttrTag";


    /**
     * Delimiter to be used when passing in the name of the attribute.
     * If the schema name needs to be different then the attribute name an additional name must be passed in
     */
    public static final String ATTRNAME_SCHEMANAME_DELIM = ";";


    /**
     * Used both with contains and indexOf and, escaped with a backslash, as a split regex, because
     * "." alone would match any character.
     */
    public static final String TARGET_SUB_ATTRIBUTE_NAME_DELIMITER = ".";

    /**
     * Representation of the starting characters of a placeholder
     * ("Placeholder" -> placeholders in Payload which are substituted by
     * Connector object attributes values at runtime)
     * Ex: $(<attributeName>)$
     */
    public static final String PLACEHOLDER_START = "$(";

    /**
     * Representation of the ending characters of a placeholder
     */
    public static final String PLACEHOLDER_END = ")$";

    /**
     * Escape Character to be used to escape placeholder characters
     */
    public static final String ESCAPE_CHAR = "\\";

    /**
     * String used in custom payload to identify a URL value
     */
    public static final String CUSTOM_PAYLOAD_URL = ".URL";

    /**
     * Identifier for the two-legged auth-plugin config parameter
     */
    public static final String CLIENT_CREDENTIALS = "client_credentials";

    /**
     * Identifier for the JWT auth-plugin config parameter
     */
    public static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";


    /**
     * Grant type value for the SAML bearer assertion flow, the counterpart of JWT_BEARER.
     */
    public static final String SAML_BEARER = "urn:ietf:params:oauth:grant-type:saml2-bearer";

    /**
     * grant_type param used when making two-legged token request
     */
    public static final String GRANT_TYPE = "grant_type";


    /**
     * assertion param name used when making signed JWT request
     */
    public static final String ASSERTION = "assertion";

    /**
     * Default Charset
     */
    public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * privatekey param name used when making signed JWT request
     */
    public static final String PRIVATE_KEY = "privatekey";

    /**
     * JWT constants
     */
    public static final String PKCS12 = "PKCS12";

    /**
     * Param name for Access Token
     */
    public static final String ACCESS_TOKEN = "access_token";

    /**
     * Param name for Expires In
     */
    public static final String EXPIRES_IN = "expires_in";

    /**
     * Param name for in memory token lifespan
     */
    public static final String ACCESS_TOKEN_VALIDITY = "accessTokenValidity";

    /**
     * Param name for Bearer String
     */
    public static final String BEARER = "Bearer ";

    /**
     * Constant used to define name of the attribute used to capture the current attributes
     */
    public static final String CURRENT_ATTR = "__CURRENT_ATTRIBUTES__";

    /**
     * Constant used to define the name for the custom auth header operation option
     */
    public static final String CUSTOM_AUTH_HEADER = "customAuthHeaders";

    /* PROXY ATTRIBUTE CONSTANTS */
    /**
     * Hostname or IP Address of the Proxy Server.
     */
    public static final String PROXY_HOST = "proxyHost";

    /**
     * Port of the ProxyServer
     */
    public static final String PROXY_PORT = "proxyPort";

    /**
     * Username to access the Proxy Server
     */
    public static final String PROXY_USER = "proxyUser";

    /**
     * Password to access the proxy server. Presently this assumes BASICAUTH.
     */
    public static final String PROXY_PASSWORD = "proxyPassword";

    /******** AUTH ATTRIBUTE CONSTANTS ********/

    /**
     * Param name for username (auth plugin config)
     */
    public static final String AUTH_USERNAME = "username";

    /**
     * Param name for password (auth plugin config)
     */
    public static final String AUTH_PASSWORD = "password";

    /**
     * Param name for scope (auth plugin config)
     */
    public static final String AUTH_SCOPE = "scope";

    /**
     * Param name for client id (auth plugin config)
     */
    public static final String AUTH_CLIENT_ID = "client_id";

    /**
     * Param name for client secret (auth plugin config)
     */
    public static final String AUTH_CLIENT_SECRET = "client_secret";

    /**
     * Param name for client id (auth plugin config)
     */
    public static final String AUTH_CLIENTID = "clientId";

    /**
     * Param name for client secret (auth plugin config)
     */
    public static final String AUTH_CLIENTSECRET = "clientSecret";

    /**
     * Param name for auth server url (auth plugin config)
     */
    public static final String AUTH_AUTH_SERV_URL = "authenticationServerUrl";

    /**
     * Param name for iss (auth plugin config) - JWT Issuer
     */
    public static final String AUTH_JWT_ISSUER = "iss";

    /**
     * Param name for sub (auth plugin config) - JWT Subject
     */
    public static final String AUTH_JWT_SUBJECT = "sub";

    /**
     * Param name for privateKeyLocation (auth plugin config) - JWT Private
     * Key Location
     */
    public static final String AUTH_JWT_PRIVATE_KEY_LOC = "privateKeyLocation";

    /**
     * Param name for nbf (auth plugin config) - JWT Not Before
     */
    public static final String AUTH_JWT_NOT_BEFORE = "nbf";

    /**
     * Param name for jti (auth plugin config) - JWT ID
     */
    public static final String AUTH_JWT_JWT_ID = "jti";

    /**
     * Param name for scope (auth plugin config) - JWT Scope
     */
    public static final String AUTH_JWT_SCOPE = "scope";

    /**
     * Param name for aud (auth plugin config) - JWT Audience
     */
    public static final Object AUTH_JWT_AUDIENCE = "aud";

    /**
     * Param name for token lifespan (auth plugin config) - Token Lifespan
     */
    public static final String AUTH_TOKEN_LIFESPAN = "tokenLifespan";

    /**
     * Param name for Algorithm (auth plugin config) - Signature Algorithm
     */
    public static final String AUTH_JWT_ALGORITHM = "signatureAlgorithm";

    /**
     * Param name for JWT secret (auth plugin config) - Private Key Secret
     */
    public static final String AUTH_JWT_SECRET = "privateKeySecret";

    /**
     * Param name for JWT Private Key Format (auth plugin config) - Private Key Format
     */
    public static final String AUTH_JWT_PRIVATE_KEY_FORMAT = "privateKeyFormat";

    /**
     * Logger category names of the Apache HTTP client, used for header and wire logging.
     */
    public static final String APACHEHTTP_PACKAGE = "org.apache.http.headers";

    public static final String APACHEHTTP_WIREPACKAGE = "org.apache.http.wire";

    /**
     * Each constant holds its HTTP method name, and getValue returns that name.
     */
    public enum HTTPOperationType {

        POST("POST"), PUT("PUT"), PATCH("PATCH"), DELETE("DELETE"), GET("GET");

        String opType;

        private HTTPOperationType(String opType) {
            this.opType = opType;
        }

        public String getValue() {
            return this.opType;
        }
    }

    /**
     * Constant names must equal the keys of ALGORITHM_NAME_MAP, because lookups there use toString
     * of these constants.
     */
    public enum SignatureAlgorithm {
        RS256, RS384, RS512, ES256, ES384, ES512, HS256, HS384, HS512;
    }

    public static final String PASSWORD_MASK = "****";

    /**
     * Password Marker is used to identify any passwords in the payload
     */
    public static final String PASSWORD_MARKER = "##";


    /**
     * Compared with startsWith on the raw response to choose between array and object parsing.
     */
    public static final String LIST_START_CHAR = "[";

    public static final String AUTH_CLIENT_URL = "clientUrl";

    public static final String AUTH_COMPANY_ID = "companyId";

    public static final String AUTH_AUTHORIZATION_URL = "authorizationUrl";

    public static final String PRIVATE_KEY_PARAM = "private_key";
    public static final String USER_ID_PARAM = "user_id";
    public static final String TOKEN_URL_PARAM = "token_url";
    public static final String COMPANY_ID_PARAM = "company_id";

    /**
     * A signature algorithm with no entry here has no JCA name; every SignatureAlgorithm constant
     * is mapped below.
     */
    public static final Map<String, String> ALGORITHM_NAME_MAP;
    static {
        //map the JSON Web Algorithms names (left) to the algorithm names
        //used by the Java Signature and Mac classes (right)
        ALGORITHM_NAME_MAP = new HashMap<>();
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

    public static final String CURLY_BRACE_START = "{";
    public static final String CURLY_BRACE_END = "}";

    /**
     * Settings used for password hashing
     */
    public static final int ITERATIONS = 10000;
    public static final String PSEUDORANDOM_GENERATOR = "SHA1PRNG";
    /**
     * Separator between parts of a stored hash string, which a parser of that string has to split
     * on.
     */
    public static final String HASH_ITERATION_SEPARATOR = "$";
    public static final String DEFAULT_HASH_ALGORITHM = "PBKDF2WithHmacSHA256";
}
