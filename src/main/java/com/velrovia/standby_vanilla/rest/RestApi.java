package com.velrovia.standby_vanilla.rest;

import com.velrovia.standby_vanilla.events.RequestInformationGetEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.util.AESUtils;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.StandByJacksonConverter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.ErrorHandler;
import retrofit.Profiler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.JacksonConverter;

public class RestApi {

    /**
     * Singleton instance
     */
    private static RestApi _instance;

    /** Endpoint for REST communication with the server */
    private String _endpoint = "http://foobar.com"; // Default
    /** Login location (coordinates and accuracy) */
    private String _location = null;
    /** Username for the logged in user */
    private String _username;
    /**
     * Used for auth token authentication.
     */
    private String _username_cacheKey;
    /** Password used for login */
    private String _password;
    /** Domain id */
    private String _domainId;
    /**
     * Used for auth token authentication.
     */
    private String _domainId_cacheKey;
    /** Session token for the logged in user */
    private String _sessionToken;
    /** Server side user id for the logged in user */
    private String _serversideUuid;

    /** Setup vars for StandByService */
    /** Service that provides access to standby API calls */
    StandByRestService _service;
    /** Adapter */
    private RestAdapter _restAdapter = null;
    /** Converted using jackson (parsing JSON to Java object) */
    private JacksonConverter _converter = new StandByJacksonConverter(new ObjectMapper());
    /** Log level of the REST adapter */
    RestAdapter.LogLevel _logLevel = RestAdapter.LogLevel.BASIC;
    /** Error handling */
    ErrorHandler _errorHandler = new ErrorHandler() {

        @Override
        public Throwable handleError(RetrofitError cause) {
            return processError(cause);
        }

    };
    /** Setup okHttpClient (for timeout) */
    private OkHttpClient _okHttpClient = new OkHttpClient();
    /** Setup HttpClient Client */
    private OkClient _okClient = new OkClient(_okHttpClient);
    /** Intercept requests (NOTE: this is a doozy) */
    RequestInterceptor _authenticatedRequestInterceptor = new RequestInterceptor() {

        @Override
        public void intercept(RequestFacade request) {

            // Add default headers to all requests
            request.addHeader("X-SESSION_ID", _sessionToken);
            request.addEncodedQueryParam("X-uuid", _username);
            request.addHeader("X-uuid", _username);
            /**
             * Used for auth token authentication.
             */
            request.addHeader("X-uuid-cache-key", _username_cacheKey);

            // In case of domainId also add it to the call
            if(_domainId != null){
                request.addEncodedQueryParam("X-domain", _domainId);
                request.addHeader("X-domain", _domainId);
                /**
                 * Used for auth token authentication.
                 */
                request.addHeader("X-domain-cache-key", _domainId_cacheKey);
            }

            // For calls that will be redirected to another (internal) service
            // we add the session id as query parameter
            request.addEncodedQueryParam("sid", _sessionToken);

        }

    };
    /** Profile and store request details */
    Profiler _profiler = new Profiler() {

        @Override
        public void afterCall(Profiler.RequestInformation requestInfo, long timeTaken, int statusCode, Object o) {

            debug("Running " + requestInfo.getMethod() + " " + requestInfo.getRelativePath() + " [" + statusCode + "] took " + timeTaken + "ms");
            BusProvider.getBus().post(new RequestInformationGetEvent(requestInfo, statusCode, timeTaken));

        }

        @Override
        public Object beforeCall() {

            return null;

        }

    };

    protected RestApi () {

        debug("Initialize RestApi object");
        TimeUnit connectTimeoutUnit = RestConfig.HTTP_CONNECTION_TIMEOUT_TIME_UNIT;
        debug("Set HTTP Clients connection timeout to: 25000 " + connectTimeoutUnit);
        TimeUnit readTimeoutUnit = RestConfig.HTTP_READ_TIMEOUT_TIME_UNIT;
        debug("Set HTTP Clients read timeout to: 25000 " + readTimeoutUnit);
        _okHttpClient.setConnectTimeout(25000L, connectTimeoutUnit);
        _okHttpClient.setReadTimeout(25000L, readTimeoutUnit);

        setupDefaultAdapterAndService();

    }

    private void setupDefaultAdapterAndService () {

        // Create new REST adapter and set up correct HttpClient
        debug("Setup default adapter and service");
        _restAdapter = new RestAdapter.Builder()
                .setEndpoint(_endpoint)
                .setConverter(_converter)
                .setClient(_okClient)
                .setErrorHandler(_errorHandler)
                .setLogLevel(_logLevel)
                .setProfiler(_profiler)
                .build();
        _service = _restAdapter.create(StandByRestService.class);

    }

    /**
     * Singleton for the REST API
     * @return RestApi
     */
    public static RestApi getInstance () {

        if (_instance == null) {

            _instance = new RestApi();

        }

        return _instance;

    }

    /**
     * Retrieve a list of maps with information about the backend servers
     */
    public ArrayList<HashMap<String, Object>> getBackendServers() throws IOException {

        return getBackendServers(null);

    }


    /**
     * Retrieve a list of maps with information about the backend servers
     * Optionally, the tag parameter can be used to filter the servers on a specific tag
     */
    public ArrayList<HashMap<String, Object>> getBackendServers(String tag) throws IOException {

        // Set up url
        String url = RestConfig.BACKEND_SERVERS_URL;
        if (tag != null) {

            url += "?tag=" + tag;

        }

        // Set up OkHttp connection
        Request request = new Request.Builder().url(url).build();
        Response response = _okHttpClient.newCall(request).execute();
        if (!response.isSuccessful()) {

            response.body().close();
            throw new IOException("Unexpected code " + response);

        }

        // Get resonse body and jsonize into ArrayList<HashMap<String, Object>>
        String responseBody = response.body().string();
        ObjectMapper mapper = JOM.getInstance();
        return mapper.readValue(responseBody, new TypeReference<ArrayList<HashMap<String, Object>>>(){});

    }

    /**
     * Request and store a sessionToken based on provided login credentials, using the current endpoint and location
     * @param username String
     * @param password String
     */
    public void login (String username, String password) throws Exception {

        login(username, password, _endpoint, _location);

    }

    /**
     * Request and store a sessionToken based on provided login credentials and endpoint, using the current location
     * @param username String
     * @param password String
     * @param endpoint String
     * @return user id String
     */
    public String login (String username, String password, String endpoint) throws Exception {

        return login(username, password, endpoint, _location);

    }

    /**
     * Request and store a sessionToken based on provided login credentials and endpoint
     * @param username String
     * @param password String
     * @param endpoint String
     * @param location String
     * @return user id String
     */
    public String login (String username, String password, String endpoint, String location) throws Exception {

        // Set the used user name, password, endpoint and location
        _username = username;
        _password = password;
        _endpoint = endpoint;
        _location = location;

        // Instantiate REST adapter and client (with coorect HttpClient)
        setupDefaultAdapterAndService();

        // Log in on this endpoint
        debug("Login user " + _username + " on server " + _endpoint);

        // Call a regular login pass in the correct parameters
        try {

            // Set up login call parameters
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("user", _username);
            params.put("password", _password);
            params.put("location", _location);
            params.put("platform", "mobile");
            params.put("os", "android");

            // Call login API method and retrieve sessionID and userId
            _service = _restAdapter.create(StandByRestService.class);
            Map<String, String> authParams = _service.loginExtended(params);
            _sessionToken = authParams.get("X-SESSION_ID");
            _serversideUuid = authParams.get("userId");
            if (authParams.containsKey("domainId")) {
                _domainId = authParams.get("domainId");
            }
            _username = _serversideUuid;
            /**
             * Cache keys used for auth token authentication.
             */
            try {
                _username_cacheKey = AESUtils.encrypt(_username + "/" + _domainId + "/" + endpoint);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                _domainId_cacheKey = AESUtils.encrypt(_domainId + "/" + endpoint);
            } catch (Exception e) {
                e.printStackTrace();
            }
            

            debug("New session token retrieved for user " + _username);
            debug(authParams.keySet());

            // Create new REST adapter for all other calls, using the session token, by adding an intercept to the calls
            OkHttpClient httpClient = new OkHttpClient();
            _restAdapter = new RestAdapter.Builder()
                    .setEndpoint(_endpoint)
                    .setConverter(_converter)
                    .setClient(_okClient)
                    .setErrorHandler(_errorHandler)
                    .setLogLevel(_logLevel)
                    .setProfiler(_profiler)
                    .setRequestInterceptor(_authenticatedRequestInterceptor)
                    .build();
            _service = _restAdapter.create(StandByRestService.class);

        } catch (RetrofitError e) {

            // Reset service and session token, so there is no valid session yet
            _service = null;
            _sessionToken = null;

            // Throw error to be handled by external method (e.g. AsyncTask doInBackground), also
            // a client-side error such as timeout, exception etc
            throw e;

        } catch (Exception e) {

            e.printStackTrace();

            // No valid session either, e.g. when the answer held no session
            _service = null;
            _sessionToken = null;
            throw e;

        }

        return _username;

    }

    /**
     * Set location after login
     *
     * @param loginLocation String
     */
    public List<Boolean> setLoginLocation (String loginLocation) {
        this._location = loginLocation;

        return _service.setLocation(loginLocation);
    }

    public String getLocationLogin() {
        return _location;
    }

    /**
     * Attempt to reconnect a user to the current endpoint, using the same username and password
     */
    public void reconnect () {

        debug("Reconnecting user " + _username);

        // Reset REST adapter and client (with correct HttpClient)
        setupDefaultAdapterAndService();

        // Try logging in again
        if (_username != null && _password != null) {

            debug("Reconnect: Start new login");

            try {

                login(_username, _password);

            } catch (Exception e) {

                // TODO: would be better when there is some kind of "failed reconnect, come back later" event here...
                e.printStackTrace();

            }

        } else {

            debug("Reconnect: No username and/or password provided");

        }

    }

    /**
     * Invalidate API client, so any further calls will result in error response
     */
    public void logout () {

        // Debug output
        debug("Logging out user " + _username);

        // Unset session token from server
        try {
            _service.logout("mobile", "android");
        } catch (Exception e) {
            // Let's ignore this
            e.printStackTrace();
        }

        // Reset service and session token
        _service = null;
        _sessionToken = null;

        // Reset singleton
        _instance = new RestApi();

    }

    /**
     * Used for direct access to all StandByAPI methods
     * @return StandByService instance
     */
    public StandByRestService getStandByApi () {

        if (_service == null) {

            System.out.println("API issue: _service is null");
            setupDefaultAdapterAndService();

        }

        return _service;

    }

    /**
     * Make responses from server easier to parse
     * @param cause RetrofitError
     * @return processed RetrofitError
     */
    protected RetrofitError processError (RetrofitError cause) {

        RetrofitError error = cause;

        System.out.println("- - - - - - - - - - - - - - - -");
        cause.printStackTrace();
        System.out.println("- - - - - - - - - - - - - - - -");

        if (cause.isNetworkError()) {

            System.out.println("[REST API] Local network error");

        }

        try {

            if (cause.getResponse() != null && cause.getMessage() != null) {

                // Error messages from the server

            } else if (cause.getResponse() != null) {

                // We have a response, but without the user interpretable error message
                error = cause.unexpectedError(
                        "",
                        new Throwable("Server error: The StandBy server is currently unable to process your request. Try again. [Code: "+ cause.getResponse().getStatus() +"]")
                );

            } else if (cause.getMessage() == null) {

                // No error message and no response objects, so our client has run into an exception
                // update it with a customer error message, and pass that through to error handler
                if (cause.getCause().getClass().equals(SocketTimeoutException.class)) {

                    error = cause.unexpectedError(
                            "",
                            new Throwable("Server responds too slowly. Try again later")
                    );

                } else {

                    error = cause.unexpectedError(
                            "",
                            new Throwable("Server is currently not responding. Try again later")
                    );

                }


            } else {

                // Local error, so try pulling an error out nice'n'easy to handle
                error = cause.unexpectedError(
                        "",
                        new Throwable("Internet error message: The StandBy application is not receiving a response from the StandBy server. Check your internet connection")
                );

            }

        } catch (Exception ex) {

            if (ex.getMessage() == null) {

                error = cause.unexpectedError(
                        "",
                        new Throwable("Server is currently not responding. Try again later")
                );

            } else {

                error = cause.unexpectedError(
                        "",
                        new Throwable(ex.getMessage())
                );

            }

        }

        return error;

    }

    private void debug (Object message) {

        System.out.println("[REST API] " + message.toString());

    }

    public String getPhotoUrl(String uid, String photoId, int width, int height) {

        return _endpoint + "/user/avatar/" + uid + "/photo?width=" + width + "&height=" + height + "&sid=" + _sessionToken + "&id=" + photoId;

    }

    public String getSessionToken() {

        return _sessionToken;

    }

    public String getEndpoint() {

        return _endpoint;

    }

}
