package org.teltarex.restcommon.auth.impl;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.teltarex.common.StringUtil;
import org.teltarex.common.logging.Log;
import org.teltarex.framework.common.exceptions.ConnectorException;
import org.teltarex.restcommon.ClientHandler;
import org.teltarex.restcommon.auth.spi.AuthenticationPlugin;
import org.teltarex.restcommon.parser.impl.JSONParser;
import org.teltarex.restcommon.utils.MessageLocalizer;
import org.teltarex.restcommon.utils.RESTCommonConstants;
import org.teltarex.restcommon.utils.RESTCommonUtils;

/**
 * Provides the implementation of the OAuth 2.0 (JWT Bearer) authentication plugin.
 *
 * <p>
 * A JWT encoded representation consists of a 'header' and a 'Claim Set' part
 * followed by a 'signature' part. Each of these is base64 URL-safe encoded
 * before serializing to the corresponding JWT string format. JWT string is
 * generated as %Enc(header).%Enc(Claim Set).%Enc(Signature) format.
 * </p>
 * <p>
 * The JWT is signed with a private key loaded from a key store, using the
 * configured signature algorithm, key store format and key store password.
 * The signed JWT is sent as assertion to the audience URL to retrieve the
 * access token.
 * </p>
 * <p>
 * The claim set contains iss, aud and sub, and optionally scope, exp, iat,
 * nbf and jti.
 * </p>
 */
public class OAuthJWT implements AuthenticationPlugin {

  /**
   * Logger.
   */
  private static final Log log = Log.getLog(OAuthJWT.class);

  /**
   * The proxy host.
   */
  private String proxyHost;

  /**
   * The proxy port.
   */
  private String proxyPort;

  /**
   * The proxy user.
   */
  private String proxyUser;

  /**
   * The proxy password.
   */
  private String proxyPassword;

  /**
   * The 'iss' key. It should be present in the claim set of the JWT in
   * compliance with the JWT specification.
   */
  private String iss;

  /**
   * The 'sub' key. It should be present in the claim set of the JWT.
   */
  private String sub;

  /**
   * The 'aud' key, also used as the URL the token is requested from.
   */
  private String aud;

  /**
   * The 'exp' expiration time in seconds since the epoch.
   */
  private String exp;

  /**
   * The 'iat' time at which the JWT has been issued.
   */
  private String iat;

  /**
   * The 'nbf' value to defend against cross-JWT confusion.
   */
  private String nbf;

  /**
   * The 'jti' JWT ID that offers a unique ID for this request.
   */
  private String jti;

  /**
   * The JSON header of the JWT.
   */
  private String jwtHeader;

  /**
   * The 'scope' key for holding the role/group of the user.
   */
  private String scope;

  /**
   * The private key location which is used to sign the payload .
   */
  private String privateKeyLocation;

  /**
   * The private key secret/password for accessing the private key.
   */
  private String privateKeySecret;

  /**
   * The signature algorithm for signing the payload of the claim set for JWT.
   */
  private String signatureAlgorithm;

  /**
   * The private key format for specifying the key store type such as
   * PKCS12 or JKS.
   */
  private String privateKeyFormat;
  
  /**
   * The Custom Authentication Headers.
   */
  private Map<String,String> customAuthHeaders;



  /**
   * The method initializes the instance variables for OAuthJWT.
   * @param authParams
   *
   */
  public void initialize(Map<String, Object> authParams) {

    /*
     * Set parameter values needed to request access token from the
     * specified authentication server.
     */
    if (authParams.containsKey("iss")) {
      // Fields are only overwritten when their key is present, so values from an earlier call on
      // the same instance carry over.
      this.iss = String.valueOf(authParams.get("iss"));
    }
    if (authParams.containsKey("sub")) {
      this.sub = String.valueOf(authParams.get("sub"));
    }
    if (authParams.containsKey(RESTCommonConstants.AUTH_JWT_AUDIENCE)) {
      this.aud = String.valueOf(authParams.get(RESTCommonConstants.AUTH_JWT_AUDIENCE));
    }
    if (authParams.containsKey("privateKeyLocation")) {
      this.privateKeyLocation = String.valueOf(authParams.get("privateKeyLocation"));
    }
    // iat is the current time
    Calendar currentDate = Calendar.getInstance();
    // iat must be computed before exp, because getJwtExpTime advances this same Calendar in place.
    this.iat = this.getJwtIssuedTime(currentDate);

    if (authParams.containsKey("tokenLifespan")) {
      // tokenLifespan must be an int number of seconds, otherwise NumberFormatException is thrown
      // from here; for example iat 1700000000 with lifespan 300 gives exp 1700000300.
      this.exp = getJwtExpTime(String
              .valueOf(authParams.get("tokenLifespan")), currentDate);
    }

    if (authParams.containsKey("nbf")) {
      this.nbf = String.valueOf(authParams.get("nbf"));
    }

    if (authParams.containsKey("jti")) {
      this.jti = String.valueOf(authParams.get("jti"));
    }

    if (authParams.containsKey("scope")) {
      this.scope = String.valueOf(authParams.get("scope"));
    }

    if (authParams.containsKey("proxyHost")) {
      this.proxyHost = String.valueOf(authParams.get("proxyHost"));
    }
    if (authParams.containsKey("proxyPort")) {
      this.proxyPort = String.valueOf(authParams.get("proxyPort"));
    }
    if (authParams.containsKey("proxyUser")) {
      this.proxyUser = String.valueOf(authParams.get("proxyUser"));
    }
    if (authParams.containsKey("proxyPassword")) {
      this.proxyPassword = String.valueOf(authParams.get("proxyPassword"));
    }
    if (authParams.containsKey("signatureAlgorithm")) {
      // The header is built only when signatureAlgorithm is given, and the name is inserted as is;
      // RS256, for example, gives {"alg":"RS256","typ":"JWT"}.
      this.jwtHeader = getJwtHeader(String.valueOf(authParams.get("signatureAlgorithm")));
    }

    if (authParams.containsKey("privateKeySecret")) {
      this.privateKeySecret = String.valueOf(authParams.get("privateKeySecret"));
    }
    if (authParams.containsKey("signatureAlgorithm")) {
      // Kept separately from the header because getSignedPayload looks it up in ALGORITHM_NAME_MAP
      // to pick the signing algorithm.
      this.signatureAlgorithm = String.valueOf(authParams.get("signatureAlgorithm"));
    }   
    if (authParams.containsKey("privateKeyFormat")) {
      this.privateKeyFormat = String.valueOf(authParams.get("privateKeyFormat"));
    } 
    if(authParams.containsKey("customAuthHeaders")) {       
      this.customAuthHeaders = (Map<String, String>)authParams.get("customAuthHeaders");
    }
  }

  /**
   * Get the Jwt Header for the claim set request.
   * @param algorithm signature algorithm type.
   *
   */
  private String getJwtHeader(String algorithm) {
    // The word algorithm appears only once in the template, as the alg value, so replace changes
    // just that value.
    String jwtHeader = "{\"alg\":\"algorithm\",\"typ\":\"JWT\"}";
    return jwtHeader.replace("algorithm", algorithm);
  }

  /**
   * Get the JWT iat time based on the current date.
   * @param currentDate
   *
   */
  private String getJwtIssuedTime(Calendar currentDate) {
    // Whole seconds since the epoch, truncated; 1700000000999 ms becomes "1700000000".
    return Long.toString((currentDate.getTimeInMillis() / 1000));
  }

  /**
   * Get the JWT expiration time based on the life span parameter of token.
   * First converts the life span into expiration time need to be accompanied
   * in claimset of the request token.
   * @param lifeSpanInSeconds life span to be used for the request token
   * @param currentDate current time instance
   *
   */
  private String getJwtExpTime(String lifeSpanInSeconds, Calendar currentDate) {
    // Changes the caller's Calendar, so any later reads of currentDate see the advanced time.
    currentDate.add(Calendar.SECOND, Integer.parseInt(lifeSpanInSeconds));
    return Long.toString((currentDate.getTimeInMillis() / 1000));
  }

  /**
   * Provides Bearer authentication header for OAuth 2.0 (JWT Bearer) REST
   * service calls.
   * @param authParams key-vaue based key-value pairs for authParams setup
   * @return key-value containing OAUth authentication header
   * @see AuthenticationPlugin#getAuthHeaders(Map)
   */
  @Override
  public Map<String, String> getAuthHeaders(Map<String, Object> authParams) {
    
    //Initialise all the class properties
    this.initialize(authParams);
    // Declare new map for authentication headers.
    final Map<String, String> authHeaders = new HashMap<>();    
    // A new builder per call, so the proxy and custom headers apply only to this token request.
    HttpClientBuilder clientBuilder = HttpClients.custom();   
    // Set the proxies, if specified.
    RESTCommonUtils.setProxy(clientBuilder, this.proxyHost, this.proxyPort,
            this.proxyUser, this.proxyPassword);

    // Set the Custom Auth headers, if specified
    if(customAuthHeaders != null){      
        RESTCommonUtils.setCustomAuthHeaders(customAuthHeaders, clientBuilder);
    }
    
    HttpEntity entity = null;
    List<BasicNameValuePair> parametersBody = null;
    String jsonResp = null;
    
     /*
     * Setup the parameter map with assertion representing JWT Bearer token
     */
    parametersBody = this.getAccessTokenRequest();

    // Encode the parameters' names and values.
    entity = new UrlEncodedFormEntity(parametersBody,
            RESTCommonConstants.DEFAULT_CHARSET);
    
    /*
     * Retrieve the access token (response) from the authentication server
     * and get the access token and its expiry time if it's returned.
     */
    jsonResp = ClientHandler.executeRequest(clientBuilder.build(), 
            this.aud,
            RESTCommonConstants.HTTPOperationType.POST, null, entity);

    JSONParser parser = new JSONParser();
    Map<String, Object> jsonResponseMap = parser.convertJsonToMap(jsonResp);
    String accessToken = (String) jsonResponseMap
            .get("access_token");

    /*
     * Construct the header value of access token precedeed with the Bearer
     * type.
     */
    authHeaders.put("Authorization", "Bearer "
            + accessToken);

    /*
     * Retrieve the expiry time (if it is returned).
     */
    if (jsonResponseMap
            .containsKey("expires_in")) {
      authHeaders.put("accessTokenValidity",
              String.valueOf(jsonResponseMap
                      .get("expires_in")));
    }

    log.info("Access Token Validity: {0}. ", authHeaders
            .get("accessTokenValidity"));

    return authHeaders;
  }

  /**
   * Sets up the Jwt parameter values for request token.
   * @return list containing the JWT bearer request parameters
   */
  private List<BasicNameValuePair> getAccessTokenRequest() {
    List<BasicNameValuePair> parametersBody = new ArrayList<>();

    // Add JWT bearer grant parameters.
    parametersBody.add(new BasicNameValuePair("grant_type",
            "urn:ietf:params:oauth:grant-type:jwt-bearer"));
    // The assertion is the compact header.claims.signature string, built fresh on each call with
    // the claims set by initialize.
    parametersBody.add(new BasicNameValuePair("assertion", getJWTRequestToken()));

    return parametersBody;
  }

  /**
   * Generate JWT Request token for the Oauth JWT authorization request.
   *
   * @return jwt request token based on the JWT built with the supported
   *         signature algorithms
   */
  private String getJWTRequestToken() {
    // The signature covers exactly the encoded header, the dot and the encoded claims, so it is
    // computed before the second dot is appended.
    StringBuffer token = new StringBuffer();
    token.append(getEncodedString(jwtHeader));
    token.append(".");

    token.append(getEncodedString(getClaim()));
    String signedPayload = getSignedPayload(token);
    token.append(".");
    token.append(signedPayload);
    return token.toString();
  }

  /**
   * Generates Base64 URL safe encode as per JWS standard for data passed as
   * argument.
   *
   * @param data
   *          Data that needs to be encoded.
   *
   * @return the encoded string.
   */
  private String getEncodedString(String data) {
    // URL-safe Base64 without padding, as the JWS compact form uses; the bytes of "ab" encode to
    // "YWI" rather than "YWI=".
    return Base64.encodeBase64URLSafeString(data
            .getBytes(RESTCommonConstants.DEFAULT_CHARSET));
  }

  /**
   * Encodes the claim parameters with respect to oauth JWT claim set for
   * request.
   *
   * @return Sets up the oAuth request claim set parameters with respect to
   *         claim templates.
   */
  private String getClaim() {

    String claimTemplate = getClaimTemplate();
    // Indexes match the {n} placeholders in getClaimTemplate; slots left null are never
    // referenced, because both methods apply the same isNotBlank tests.
    String[] claimArray = new String[8];
    claimArray[0] = iss;
    claimArray[1] = aud;
    claimArray[2] = sub;

    // Optional field claim is scope.
    if (StringUtil.isNotBlank(scope)) {
      claimArray[3] = scope;
    }
    // Optional field claim is expiration time.
    if (StringUtil.isNotBlank(exp)) {
      claimArray[4] = exp;
    }
    // Optional field claim is issue of time.
    if (StringUtil.isNotBlank(iat)) {
      claimArray[5] = iat;
    }
    // Optional field claim is not before time.
    if (StringUtil.isNotBlank(nbf)) {
      claimArray[6] = nbf;
    }
    // Optional field claim JWT ID that offers a unique ID for this request.
    if (StringUtil.isNotBlank(jti)) {
      claimArray[7] = jti;
    }

    // The arguments are Strings, so MessageFormat inserts them as is, without number grouping such
    // as 1,700,000,000.
    MessageFormat claims = new MessageFormat(claimTemplate);
    return claims.format(claimArray);
  }

  /**
   * Checks the optional parameters of token and makes the optional fields
   * part of the claim set signature.
   *
   * @return oAuth JWT claim set template.
   */
  private String getClaimTemplate() {
    // '{' and '}' are quoted so that MessageFormat outputs literal braces; the result looks like
    // {"iss": "a", "aud": "b", "sub": "c", "exp": 1700000300}, with exp and iat as JSON numbers.
    StringBuilder claimTemplate = new StringBuilder(
            "'{'\"iss\": \"{0}\", \"aud\": \"{1}\", \"sub\": \"{2}\"");

    // Optional field claim is scope.
    if (StringUtil.isNotBlank(scope)) {
      // Each condition here must match the one in getClaim, or a placeholder would render without
      // its value.
      claimTemplate.append(", \"scope\": \"{3}\"");
    }
    // Optional field claim is expiration time.
    if (StringUtil.isNotBlank(exp)) {
      claimTemplate.append(", \"exp\": {4}");
    }
    // Optional field claim is issue of time.
    if (StringUtil.isNotBlank(iat)) {
      claimTemplate.append(", \"iat\": {5}");
    }
    // Optional field claim is not before time.
    if (StringUtil.isNotBlank(nbf)) {
      claimTemplate.append(", \"nbf\": \"{6}\"");
    }
    // Optional field claim JWT ID that offers a unique ID for this request.
    if (StringUtil.isNotBlank(jti)) {
      claimTemplate.append(", \"jti\": \"{7}\"");
    }

    claimTemplate.append("'}'");

    return claimTemplate.toString();
  }

  /**
   * Signs the given payload using specified private key and algorithm.
   *
   * @param token
   *          payload.
   *
   * @return an encoded string reflecting a signed string.
   *
   * @throws ConnectorException if signing fails
   */
  private String getSignedPayload(StringBuffer token) {

    KeyStore keyStore = null;

    try {
      // privateKeyFormat names the KeyStore type, such as PKCS12 or JKS; any failure in loading,
      // key lookup or signing is wrapped in one ConnectorException.
      keyStore = KeyStore.getInstance(privateKeyFormat);
      return getSignedPayload(token, keyStore, privateKeyLocation);

    } catch (Exception e) {
      log.error(e, "Failed while Signing Payload for OAuth 2.0 JWT.");
      throw new ConnectorException(
              MessageLocalizer.getMessage(
                      "ex.payloadSigning",
                      "Failed while Signing Payload for OAuth 2.0 JWT."), e);
    }
  }

  /**
   * Signs the given payload using specified private key and algorithm.
   *
   * @param token
   *          payload.
   * @param keyStore
   *          key store from which privateKey is populated.
   * @param privateKeyLocation
   *          privateKey store location.
   * @return an encoded string reflecting a signed string.
   *
   * @throws Exception
   */
  private String getSignedPayload(StringBuffer token, KeyStore keyStore,
          String privateKeyLocation) throws Exception {

    /*
     * Load the private key store passing the key location and password used
     * to get the private key.
     */
    try (FileInputStream keyStoreStream = new FileInputStream(privateKeyLocation)) {
      keyStore.load(keyStoreStream, privateKeySecret.toCharArray());
    }

    // The key is read under the fixed alias privatekey with the store password, so the store must
    // hold it under that alias with that same password.
    PrivateKey pk = null;

    // Get the private key from the key store.
    pk = (PrivateKey) keyStore.getKey(
            "privatekey",
            privateKeySecret.toCharArray());

    // signatureAlgorithm holds the JWT alg name; ALGORITHM_NAME_MAP turns it into the name
    // Signature.getInstance expects.
    Signature signature = null;

    // Generate signature for the algorithm requested for JWT.
    signature = Signature.getInstance(RESTCommonConstants.ALGORITHM_NAME_MAP.get(signatureAlgorithm));
    // Signing needs the private key loaded above; a non-private entry fails at the cast and is
    // wrapped by the caller.
    signature.initSign(pk);
    signature.update(token.toString().getBytes(
            RESTCommonConstants.DEFAULT_CHARSET));

    // Generate byte from signed data and encode it to string for JWT
    // composition.
    return Base64.encodeBase64URLSafeString(signature.sign());
  }

}
