/*
 * Holds web-layer constants: fixed parameter names, JSP and CSS paths, and values read from
 * AppConfig when the class is initialized. Static initializers run in textual order, so a field
 * that a later static block reads must be declared above that block. Three static CacheControl
 * objects are configured once from the cache expiration setting, and a semicolon-separated header
 * setting is parsed into a name-to-value map. Because the class extends JstlConstants, each
 * instance is a read-only map from every non-private final field name to that field's value.
 */
package com.esri.commons.web.rest;

import com.esri.commons.web.data.AppConfig;
import com.esri.commons.web.data.util.WebUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.ws.rs.core.CacheControl;

/**
 * Raw supertype, so the map's keys and values are untyped; the superclass constructor fills the
 * map from this class's fields.
 */
public class JspConstants extends JstlConstants {
	private static final long serialVersionUID       = 1L;
	private static final Logger LOGGER = Logger.getLogger( JspConstants.class.getName() );

	// Some Constants
	public static final String RECORDS_DELIMITER     = ";";
	public static final String FIELDS_DELIMITER      = ",";
	public static final String URL_SEPARATOR         = "/";
	
	// Request attribute
	public static final String REQUEST_ATTR_NAME     = "it";
	
	public static final String TITLE_BAR_KEY         = "titlebar";
	public static final String HEADER_LEFT_KEY       = "headerLeft";
	public static final String HEADER_RIGHT_KEY      = "headerRight";
	public static final String SECURITY_KEY          = "security";
	
    // Default request parameters
	public static final String FORMAT_PARAM          = "f";
	public static final String PRETTY_PARAM          = "pretty";
	public static final String CALLBACK_PARAM        = "callback";
	public static final String TOKEN_PARAM           = "token";
	/**
	 * Read once at class initialization; changing the property later does not change this value.
	 */
	public static final String TOKEN_COOKIE_PARAM    = AppConfig.getProperty( "token.cookie.name" );
	public static final String REDIRECT_PARAM        = "redirect";
	
	// JSP pages
    private static final String COMMON_PAGE_LOCATION = "/www/commons";
	/**
	 * Resolves to "/www/commons/header.jsp"; the other page paths follow the same pattern.
	 */
	public static final String HEADER_PAGE        = COMMON_PAGE_LOCATION+"/header.jsp";
	public static final String BREADCRUMBS_PAGE   = COMMON_PAGE_LOCATION+"/breadcrumbs.jsp";
	public static final String ERROR_PAGE         = COMMON_PAGE_LOCATION+"/error.jsp";
	public static final String GENERIC_ERROR_PAGE = COMMON_PAGE_LOCATION+"/generic-error.jsp";
	public static final String MESSAGE_PAGE       = COMMON_PAGE_LOCATION+"/message.jsp";
	public static final String LOGIN_PAGE         = COMMON_PAGE_LOCATION+"/login.jsp";
	public static final String GENERATE_TOKEN_PAGE= COMMON_PAGE_LOCATION+"/generate-token.jsp";
	/**
	 * Blank final, assigned in the static block below.
	 */
	public static final boolean GENERATE_TOKEN_PAGE_ENABLE;
	
	// CSS files
	public static final String CSS_FILE_KEY       = "cssFile";
	public static final String CSS_FILE_NAME      = "esri-rest.css";
	public static final String CSS_PATH           = "/www/css";
	public static final String CSS_PAGE           = CSS_PATH+URL_SEPARATOR+CSS_FILE_NAME;
	
	// Static path
	public static final String STATIC_PATH         = "static";
	/**
	 * Resolves to "/static/esri-rest.css", while CSS_PAGE is "/www/css/esri-rest.css".
	 */
	public static final String STATIC_CSS_PATH         = URL_SEPARATOR+STATIC_PATH+URL_SEPARATOR+CSS_FILE_NAME;
	
	// 'login', and 'logout' paths
	public static final String LOGIN_PATH         = "login";
	public static final String LOGOUT_PATH        = "logout";
	public static final String GENERATE_TOKEN_PATH= "generateToken";
	
	public static final String CROSS_DOMAIN_PAGE     = "crossdomain.xml";
	public static final String FAV_ICON_FILE         = "favicon.ico";
	
	public static final String TOKEN_FROM_COOKIE = "tokenFromCookie";
	public static final String SECURITY_TOKEN_KEY = AppConfig.getProperty( "security.token.key" );

	public static final String SECURITY_HANDLER_DEFAULT_IMPL 	  = "security.handler.impl.class";
	public static final String SECURITY_HANDLER_DEFAULT_IMPL_LOG_MESSAGE 	  = AppConfig.getProperty("security.handler.impl.log");
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case; a missing or any other value
	 * gives false.
	 */
	public static final boolean DEFAULT_TOKEN_GENERATION_CLIENT 				  = Boolean.parseBoolean(AppConfig.getProperty("token.client.ip"));
	
	//application id
	public static final String  APPLICATION_ID                 = AppConfig.getProperty( "app.id" );
	/**
	 * Kept as text and parsed in the cache static block, which reads it and so needs this
	 * declaration above it.
	 */
	public static final String  CACHE_EXPIRATION_TIME                 = AppConfig.getProperty( "cache.expiration.time" );
    public static final String  DEFAULT_PAGE   					          = AppConfig.getProperty( "default.uri" );
    static {
    	// Defaults to true when the property is blank or reading it throws; any non-blank value
    	// other than "true" in any case disables it.
    	boolean enable = true;
    	try {
    		String value = AppConfig.getProperty( "generate.token.enable" );
    		
    		if( !WebUtil.isBlank( value ) ){
    			enable = Boolean.parseBoolean( value );
    		}
    	}catch( Exception e ) {
    		enable = true;
    	}
    	
    	GENERATE_TOKEN_PAGE_ENABLE = enable;
    }

    /**
     * A blank setting becomes "1"; the trimmed value must be an integer, because a
     * NumberFormatException here fails class initialization.
     */
    public static final int     ERROR_RESPONSE_TYPE            = Integer.parseInt( getErrorResponseType() );

    // Breadcrumb and application labels
    public static final String  BREADCRUMBS_SEPARATOR          = AppConfig.getProperty( "bread.crumbs.separator" );
    public static final String  SEPARATOR                      = AppConfig.getProperty( "separator" );
    public static final String  APPLICATION_TITLE_BAR          = AppConfig.getProperty( "app.titlebar" );
    public static final String  APPLICATION_TITLE              = AppConfig.getProperty( "app.title" );
    public static final String  APPLICATION_HOME_LABEL         = AppConfig.getProperty( "app.home.label" );
    public static final String  APPLICATION_LOGGEDIN_LABEL     = AppConfig.getProperty( "app.loggedin.label" );
    public static final String  APPLICATION_LOGIN_LABEL        = AppConfig.getProperty( "app.login.label" );
	public static final String  APPLICATION_LOGOUT_LABEL       = AppConfig.getProperty( "app.logout.label" );
	public static final String  GENERATE_TOKEN_LABEL       = AppConfig.getProperty( "app.generatetoken.label" );
	
	// App Base URL
	public static final String APP_BASE_URL                    = AppConfig.getProperty("app.base.url");
	
	 // API reference label
	public static final String API_REFERENCE_LABEL             = AppConfig.getProperty( "app.help.label" );
	
	/**
	 * Left as the raw property string; no splitting happens here.
	 */
	public static final String  STATIC_PAGE_DIRS                    = AppConfig.getProperty("static.page.dirs");


	// HTTP Authorization parameters
	public static final String HTTP_AUTHORIZATION_SCHEME_TYPE = "Bearer";
	public static final String HTTP_ESRI_AUTHORIZATION_REQUEST_HEADER = "X-Esri-Authorization"; 
	
	// Cache Control
	public static final CacheControl RESPONSE_NO_CACHE       = new CacheControl();
	/**
	 * A second name for the same instance, so configuring one configures both.
	 */
	public static final CacheControl REPONSE_NO_CACHE		 = RESPONSE_NO_CACHE;
	public static final CacheControl RESPONSE_PRIVATE_CACHE  = new CacheControl();
	public static final CacheControl RESPONSE_PUBLIC_CACHE   = new CacheControl();
	
	
	
	private static String getErrorResponseType(){
    	String value = AppConfig.getProperty( "http.status.code.errorresponse" );
    	
    	if( WebUtil.isBlank( value ) ){
    		value = "1";
    	}
    	
    	return value.trim();
    }
	
	static {
		
		// Together these settings forbid any cache from storing or reusing the response.
		RESPONSE_NO_CACHE.setPrivate( true );
		RESPONSE_NO_CACHE.setMustRevalidate( true );
		RESPONSE_NO_CACHE.setNoStore( true );
		RESPONSE_NO_CACHE.setMaxAge( 0 );
		RESPONSE_NO_CACHE.setNoCache( true );
		
		RESPONSE_PRIVATE_CACHE.setPrivate( true );
		try{
			// A missing or non-numeric cache.expiration.time makes parseInt throw, and max-age
			// falls back to 0; for example, "3600" gives max-age 3600.
			RESPONSE_PRIVATE_CACHE.setMaxAge( Integer.parseInt( CACHE_EXPIRATION_TIME ) );
		}catch(Exception e){
			LOGGER.severe("The specified expiration time in the config file (Key: cache.expiration.time) is not a valid number"+
								"(Value: "+CACHE_EXPIRATION_TIME+"), setting cache max-age to zero.");
			RESPONSE_PRIVATE_CACHE.setPrivate( true );
			RESPONSE_PRIVATE_CACHE.setMaxAge( 0 );
		}
		
		
		try{
			// Same parse as above, but without the private flag.
			RESPONSE_PUBLIC_CACHE.setMaxAge( Integer.parseInt( CACHE_EXPIRATION_TIME ) );
		}catch(Exception e){
			LOGGER.severe("The specified expiration time in the config file (Key: cache.expiration.time) is not a valid number"+
								"(Value: "+CACHE_EXPIRATION_TIME+"), setting cache max-age to zero.");
			RESPONSE_PUBLIC_CACHE.setMaxAge( 0 );
		}
		
		// Same defaulting rule as the token page flag: true unless a non-blank value other than
		// "true" is set.
		boolean actualJsonContentType = true;
		
		try{
			String value = AppConfig.getProperty( "actual.json.content.type" );
			
			if( !WebUtil.isBlank( value ) ){
				actualJsonContentType = Boolean.parseBoolean( value );
			}
		}catch( Exception e ) {
			actualJsonContentType = true;
		}
		
		// ACTUAL_JSON_CONTENT_TYPE and COMMON_HEADERS are declared below this block; Java allows
		// assigning a later-declared static final here but not reading it.
		ACTUAL_JSON_CONTENT_TYPE = actualJsonContentType;
		
		// Entries are separated by ";" and split at the first ",", so "X-A, 1;X-B,2,3;bad" gives
		// {X-A=1, X-B=2,3}.
		String headers = AppConfig.getProperty("common.headers");
		Map<String, String> headersMap = null;
		if(!WebUtil.isBlank(headers)){
			StringTokenizer tokens = new StringTokenizer(headers,";");
			int index = -1;
			String token = null;
			headersMap = new HashMap<String, String>();
			while(tokens.hasMoreTokens()){
				token = tokens.nextToken();
				// Requiring an index above zero skips entries with no comma or with an empty name
				// before it; a repeated name keeps its last value.
				if(!WebUtil.isBlank(token) && (index = token.indexOf(",")) > 0){
					headersMap.put(token.substring(0,index).trim(), token.substring(index+1).trim());
				}
			}
		}
		
		// Null, not an empty map, when the property is blank.
		COMMON_HEADERS = headersMap;
	}
	
	// Common headers key-value pairs
	public static final Map<String, String> COMMON_HEADERS;
	
	
	
    // Whether the actual JSON content type is used
	public static final boolean ACTUAL_JSON_CONTENT_TYPE;
}
