/*
 * Sends HTTP requests to the wallet API through Volley and reports each outcome to a
 * StatusCallback, together with the caller's tag. Each constructor picks a URL form and an HTTP
 * method, then queues one request right away. Volley parses the response, which stores any
 * JSESSIONID cookie in SessionStore, and then delivers it as onMessage on success or
 * onStatusUpdate on failure. SessionRequest adds the stored session id as a Cookie header to later
 * requests. Static state is shared by all requests: the last successful body, and currentActivity,
 * which must be a BaseActivity for error dialogs and the 503 redirect to work.
 */
package app.api;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import app.auth.StatusCallback;
import org.apache.commons.lang3.StringUtils;
import app.session.SessionStore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import mpay.apps.mpaywallet.R;
import mpay.apps.mpaywallet.activities.BaseActivity;
import mpay.apps.mpaywallet.application.WalletApplication;

public class ApiRequests {

    /**
     * The callback this request was made with. Each request keeps its own, and its listeners
     * read it when the response arrives.
     */
    public StatusCallback callback;




    /**
     * Sends a POST to the API domain plus methodName; the request is queued before the constructor
     * returns.
     */
    public ApiRequests(final StatusCallback myCallback,HashMap<String, String> params,String methodName,final String tag, Request.Priority priority){
        callback=myCallback;
        sendRequest(params,methodName,tag,priority, Request.Method.POST);

    }

    /**
     * Same as above, but the HTTP method is given as a Request.Method constant.
     */
    public ApiRequests(final StatusCallback myCallback, HashMap<String, String> params, String methodName, final String tag, Request.Priority priority, int method){
        callback=myCallback;
        sendRequest(params,methodName,tag,priority,method);

    }

    /**
     * With fullURL true, methodName is used as the whole URL instead of being appended to the API
     * domain.
     */
    public ApiRequests(final StatusCallback myCallback, HashMap<String, String> params, String methodName, final String tag, Request.Priority priority, int method, boolean fullURL){
        callback = myCallback;
        sendRequestWithUrl(params,methodName,tag,priority,method,fullURL);
    }

    /**
     * StringRequest used for every request this class builds; it carries the session cookie in its
     * headers and the caller's params as form data.
     */
    public static class SessionRequest extends StringRequest {

        public HashMap<String, String> params = new HashMap<String, String>();

        public SessionRequest(HashMap<String, String> params, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Request.Priority priority) {
            super(method, url, listener, errorListener);
            this.params = params;

        }

        @Override
        public Map<String, String> getHeaders()
        {
            // A new map is built on each call, so the Cookie header is the only header added here;
            // with no session id yet, the map is empty.
            Map<String, String> params = new HashMap<String, String>();

            // check if existing cookie, if so add to header...
            String sessionId = SessionStore.sessionId;
            if (sessionId != null) {
                Log.i("Session", "session cookie attached");
                // Example: a stored id of abc123 sends the header Cookie: JSESSIONID=abc123.
                params.put("Cookie", "JSESSIONID=".concat(SessionStore.sessionId));
            }
            return params;
        }

        /**
         * Volley form-encodes this map into the body of POST and PUT requests. A GET sends no
         * body, which is why sendRequest also puts GET parameters in the query string.
         */
        @Override
        public Map<String, String> getParams() {
            return this.params;
        }

    };


    // setter and getter for the last response
    public static String lastResponse= "";

    /**
     * Shared by all instances: each successful response overwrites it, and an empty body is stored
     * as an empty string, never null.
     */
    public static String getLastResponse() {
        return lastResponse;
    }

    /**
     * Returns the value it stores, so a caller can set and read it in one expression.
     */
    public static String setLastResponse(String lastResponse) {
        ApiRequests.lastResponse = lastResponse;
        return lastResponse;
    }

    /**
     * Shared handler for the connection-error dialog. Only the positive button acts, sending the
     * user to the landing screen through currentActivity, which must be a BaseActivity at that
     * moment.
     */
    public static DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == dialog.BUTTON_POSITIVE) {
                ((BaseActivity) ApiRequests.currentActivity).navigateToLanding();
            }
        }
    };

    /**
     * Must hold a BaseActivity before any request fails, because the error listeners and
     * logoutListener cast it in order to show dialogs and navigate.
     */
    public static Context currentActivity;

    public static DialogInterface.OnClickListener getLogoutListener(){
        return logoutListener;
    }

    /**
     * Runs on each parsed response before its body is delivered, so later requests already send
     * the new session. Only a Set-Cookie value that starts with JSESSIONID is used. The text
     * before the first ';' is split at the first '=', and the rest becomes the session id.
     * Example: JSESSIONID=abc123; Path=/ gives abc123. Any other cookie leaves the stored id
     * unchanged.
     */
    public static void storeSessionCookie(Map<String, String> headerStr) {
        Log.i("header", "" + headerStr.keySet().toString());
        //if responses has cookie store JSESSIONID
        if (headerStr.containsKey("Set-Cookie") && headerStr.get("Set-Cookie").startsWith("JSESSIONID")) {
            String cookie = headerStr.get("Set-Cookie");
            if (cookie.length() > 0) {
                String[] splitCookie = cookie.split(";");
                // The limit of 2 keeps any '=' inside the value. A first segment with no '='
                // throws here, and parseNetworkResponse turns that into a ParseError.
                String[] splitSessionId = splitCookie[0].split("=", 2);
                cookie = splitSessionId[1];
                SessionStore.sessionId = cookie;
            }
        }


    }

    /**
     * Turns params into a URL query: '?' before the first pair, '&' between the others, and each
     * key and value URL-encoded as UTF-8. Example: {q: a b} gives ?q=a+b. Pair order follows
     * HashMap iteration, not insertion order, and an empty map gives an empty string.
     */
    public static String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException{
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first) {
                first = false;
                result.append("?");
            }
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    /**
     * Builds the URL from the api_domain string resource plus methodName. It wraps the URL in a
     * SessionRequest whose listeners report to this instance's callback with the given tag, then
     * queues it. Results come back only through the callback.
     */
    public void sendRequest(HashMap<String, String> params, final String methodName, final String tag, Request.Priority priority, int method) {
        String apiDomain = WalletApplication.getInstance().getString(R.string.api_domain);
        String url = apiDomain.concat(methodName);
        Log.i("url", "" + url);

        // Only GET puts params in the URL; other methods send them as the body through getParams.
        // If building the query fails, the error is printed and the bare URL is used.
        if(method == Request.Method.GET){
            try {
                if (params.size() > 0) url = url + buildQuery(params);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        StringRequest sendRequest = new SessionRequest(params, method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // An empty body arrives here as null from parseNetworkResponse and is passed
                    // on as an empty string, so onMessage always gets a non-null value. The body
                    // is stored first, so the callback can also read it through getLastResponse.
                    if (response != null) {
                        setLastResponse(response);
                        callback.onMessage(getLastResponse(), tag);
                    } else {
                        setLastResponse("");
                        callback.onMessage(getLastResponse(), tag);
                    }

                } catch (Exception e) {
                    // Exceptions thrown by the callback are printed and swallowed, so they never
                    // reach Volley.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Null when no HTTP response came back, as with a connection failure or a timeout.
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = null;
                try {
                    // Only network errors show a dialog. The other messages go to the callback below.
                    if (error instanceof NetworkError) {
                        errorMessage = "Cannot connect to Internet...Please check your connection!";


                        ((BaseActivity) currentActivity).showAlertDialogWithNeutral("", "Cannot connect to Internet...Please check your connection!",
                                true, WalletApplication.getInstance().getResources().getString(R.string.defaultDialogButton_OK), false,
                                "", false, false, "",
                                ApiRequests.getLogoutListener());
                    } else if (error instanceof ServerError) {
                        errorMessage = "The server could not be found. Please try again after some time!!";
                    } else if (error instanceof ParseError) {
                        errorMessage = "Parsing error! Please try again after some time!!";
                    } else if (error instanceof TimeoutError) {
                        errorMessage = "Connection TimeOut! Please check your internet connection.";
                    }

                    // An error of any other type that has no response data reaches the callback
                    // below as status 0 with a null message.
                    Log.i("Error Type", "" + error.toString());
                    Log.i("Error Response Message:", "" + errorMessage);

                    try {
                        // An error with response data reaches the callback with its status. A
                        // timeout or an error raised during parsing reaches it as status 0 with
                        // the message above; a connection failure has its own dialog.
                        if (networkResponse != null && networkResponse.data!=null) {
                            int statusCode = networkResponse.statusCode;
                            String errorString = new String(networkResponse.data);
                            // A 503 first sends the user to the landing screen, and its body is
                            // still reported to the callback.
                            if (statusCode == 503)
                                ((BaseActivity)currentActivity).navigateToLanding();
                            Log.i("Error Response :", "" + statusCode);
                            callback.onStatusUpdate(tag, networkResponse.statusCode, errorString);

                        } else if (!(error instanceof NetworkError)) {
                            callback.onStatusUpdate(tag, 0, errorMessage);
                        }
                    }

                    catch (Exception e){
                        e.printStackTrace();
                    }


                } catch (Exception e1) {
                    e1.printStackTrace();

                }

            }

        }, priority) {

            // Volley calls this off the main thread only for responses it accepts as successful.
            // It stores any session cookie, then decodes the body as UTF-8. An empty body succeeds
            // with null, which onResponse turns into an empty string, and the cache headers are
            // kept with the result.
            @Override
            public Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    //Check if session has arrived
                    storeSessionCookie(response.headers);

                    String responseBody = new String(response.data, "UTF-8");

                    if (StringUtils.isEmpty(responseBody)) {

                        Log.i("Error Response :", "");
                        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        Map<String, String> headerStr = response.headers;
                        return Response.success(responseBody, HttpHeaderParser.parseCacheHeaders(response));
                    }
                } catch (Exception e) {

                    // This ParseError has no networkResponse, so the callback gets it as status 0.
                    return Response.error(new ParseError(e));
                }

            }

            // Delegates to SessionRequest, so the session cookie header is still added.
            @Override
            public Map<String, String> getHeaders() {

                return super.getHeaders();
            }

            // Delegates to SessionRequest, so the params passed in still form the body.
            @Override
            public Map<String, String> getParams() {
                return super.getParams();
            }
        };

        //sets the time out period to 90 seconds so that the server have enough time to respond
        sendRequest.setRetryPolicy(new DefaultRetryPolicy(
                90000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queue up the request
        WalletApplication.getInstance().addToRequestQueue(sendRequest, tag);

    }


    /**
     * Works like sendRequest except in how the URL is built. fullURL true uses methodName as the
     * complete URL, and false prefixes it with the api_domain resource. Example: methodName login
     * with fullURL false gives the API domain followed by login. Params, cookie, listeners,
     * parsing and retry policy all match sendRequest.
     */
    public void sendRequestWithUrl(HashMap<String, String> params, final String methodName, final String tag, Request.Priority priority, int method, boolean fullURL) {
        String url = null;

        if (fullURL)
            url = methodName;
        else
            url = WalletApplication.getInstance().getString(R.string.api_domain).concat(methodName);

        Log.i("url", "" + url);

        try {
            // GET parameters go into the query string; a failure here leaves the URL without one.
            if (method == Request.Method.GET) {
                if (params.size() > 0) url = url + buildQuery(params);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        StringRequest sendRequest = new SessionRequest(params, method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    // As in sendRequest, the null that an empty body produces is passed on as an
                    // empty string.
                    if (response != null) {
                        setLastResponse(response);
                        callback.onMessage(getLastResponse(), tag);
                    } else {
                        setLastResponse("");
                        callback.onMessage(getLastResponse(), tag);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                String errorMessage = null;
                try {
                    // Only a connection failure shows the dialog, whose OK button uses
                    // logoutListener.
                    if (error instanceof NetworkError) {
                        errorMessage = "Cannot connect to Internet...Please check your connection!";

                        ((BaseActivity) currentActivity).showAlertDialogWithNeutral("", "Cannot connect to Internet...Please check your connection!",
                                true, WalletApplication.getInstance().getResources().getString(R.string.defaultDialogButton_OK), false,
                                "", false, false, "",
                                ApiRequests.getLogoutListener());
                    } else if (error instanceof ServerError) {
                        errorMessage = "The server could not be found. Please try again after some time!!";
                    } else if (error instanceof ParseError) {
                        errorMessage = "Parsing error! Please try again after some time!!";
                    } else if (error instanceof TimeoutError) {
                        errorMessage = "Connection TimeOut! Please check your internet connection.";
                    }

                    Log.i("Error Type", "" + error.toString());
                    Log.i("Error Response Message:", "" + errorMessage);

                    try {
                        // As in sendRequest: response data gives its status, a timeout or parse
                        // error status 0.
                        if (networkResponse != null && networkResponse.data != null) {
                            int statusCode = networkResponse.statusCode;
                            String errorString = new String(networkResponse.data);
                            // A 503 sends the user to the landing screen before the status is
                            // reported.
                            if (statusCode == 503)
                                ((BaseActivity) currentActivity).navigateToLanding();
                            Log.i("Error Response :", "" + statusCode);
                            callback.onStatusUpdate(tag, networkResponse.statusCode, errorString);

                        } else if (!(error instanceof NetworkError)) {
                            callback.onStatusUpdate(tag, 0, errorMessage);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (Exception e1) {
                    e1.printStackTrace();

                }

            }

        }, priority) {

            // As in sendRequest, the cookie is stored before the body is decoded, and an empty
            // body succeeds with null.
            @Override
            public Response<String> parseNetworkResponse(NetworkResponse response) {


                try {
                    //Check if session has arrived
                    storeSessionCookie(response.headers);

                    String responseBody = new String(response.data, "UTF-8");

                    if (StringUtils.isEmpty(responseBody)) {

                        Log.i("Error Response :", "");
                        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        Map<String, String> headerStr = response.headers;
                        return Response.success(responseBody, HttpHeaderParser.parseCacheHeaders(response));
                    }
                } catch (Exception e) {

                    // Without a networkResponse, this error reaches the callback as status 0.
                    return Response.error(new ParseError(e));
                }

            }

            // Delegates to SessionRequest so the session cookie header is kept.
            @Override
            public Map<String, String> getHeaders() {

                return super.getHeaders();
            }

            // Delegates to SessionRequest so the given params remain the body.
            @Override
            public Map<String, String> getParams() {

                return super.getParams();

            }
        };

        //sets the time out period to 90 seconds so that the server have enough time to respond
        sendRequest.setRetryPolicy(new DefaultRetryPolicy(
                90000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queue up the request
        WalletApplication.getInstance().addToRequestQueue(sendRequest, tag);

    }


}
