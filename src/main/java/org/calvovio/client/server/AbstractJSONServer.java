/*
 * Base for servers that speak JSON over XMLHttpRequest. A caller builds a JSONRequest, sets its
 * method, parameters, parser and an optional last-modified time, then calls send. send builds the
 * URL or form body, issues the request, parses a 200 body with the parser and reports to an
 * AsyncCallback. The server also holds the host URL and the connection status, and a localStorage
 * string cache whose entries are read back through a parser. The parser must be set before a
 * non-empty 200 response arrives, or the resulting exception goes to onFailure.
 */
package org.calvovio.client.server;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.TimeZone;
import com.google.gwt.json.client.JSONValue;
import com.google.gwt.storage.client.Storage;
import com.google.gwt.xhr.client.ReadyStateChangeHandler;
import com.google.gwt.xhr.client.XMLHttpRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.calvovio.client.parser.JSONParser;
import org.calvovio.logger.Log;

abstract public class AbstractJSONServer implements JSONServer {

    /**
     * Holds one request's settings; setParameter calls build requestData, which becomes the form
     * body for a POST and a query string for every other method.
     */
    protected class JSONRequest<U> {
        /**
         * Milliseconds since the epoch for If-Modified-Since; 0 means the header is left out.
         */
        protected long modified = 0;
        protected Request.Method httpMethod = Request.Method.POST;
        protected String url = null;
        protected JSONParser<U> parser = null;
        protected StringBuffer requestData = null;
        /**
         * Every send that has a nonzero modified value overwrites this same Date.
         */
        protected final Date modifiedDate = new Date();

        public JSONRequest(String path) {
            url = path;
        }

        public void send(final AsyncCallback<U> callback) {

            String requestURL = url;
            // Every method other than POST carries its parameters in the URL, so
            // setParameter("a","1") then ("b","2") gives url?a=1&b=2.
            if (httpMethod != Request.Method.POST && requestData != null) {
                requestURL = url + "?" + requestData;
            }

            final XMLHttpRequest xmlHttpRequest = XMLHttpRequest.create();
            xmlHttpRequest.open(httpMethod.name(), requestURL);
            // A form content type is set only for a POST with parameters; a POST without
            // parameters gets text/plain and an empty body.
            if (httpMethod == Request.Method.POST && requestData != null) {
                Log.info("Request: " + requestURL);
                // Logs the body decoded back into readable name=value pairs.
                Log.info("Request: " + URL.decodeQueryString(requestData.toString()));
                xmlHttpRequest.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            }
            else {
                Log.info("Request: " + requestURL);
                xmlHttpRequest.setRequestHeader("Content-Type", "text/plain; charset=utf-8");
            }

            // The time is formatted with the shared HTTP date pattern in the UTC zone.
            if (modified != 0) {
                modifiedDate.setTime(modified);
                xmlHttpRequest.setRequestHeader("If-Modified-Since", format.format(modifiedDate, UTC));
            }

            xmlHttpRequest.setOnReadyStateChange(new ReadyStateChangeHandler() {
                public void onReadyStateChange(XMLHttpRequest xhr) {
                    if (xhr.getReadyState() == XMLHttpRequest.DONE) {
                        // Detaches the handler once the request is DONE.
                        xhr.clearOnReadyStateChange();
                        // This is checked before the status, so status 0, 404 and an empty body
                        // all fail here, even alongside a 200; only an empty 304 does not.
                        String errorMsg = getBrowserSpecificFailure(xhr);
                        if (errorMsg != null) {
                            Throwable exception = new RuntimeException(errorMsg);
                            callback.onFailure(exception);
                        } else if (xmlHttpRequest.getStatus() == 200) {
                            // Errors from parseStrict, from the item parser, from onSuccess, and
                            // from callback.onSuccess itself are all caught and sent to onFailure.
                            try {
                                if (xmlHttpRequest.getResponseText() != null && !xmlHttpRequest.getResponseText().isEmpty()) {
                                    final JSONValue value = com.google.gwt.json.client.JSONParser.parseStrict(xmlHttpRequest.getResponseText());
                                    U response = parser.parse(value);
                                    // The hook runs before the callback, so a subclass sees the
                                    // raw text and the parsed value before the caller does.
                                    onSuccess(xmlHttpRequest.getResponseText(), response);
                                    Log.info("Response: " + xmlHttpRequest.getResponseText());
                                    callback.onSuccess(response);
                                }
                                else {
                                    Log.info("Response: " + xmlHttpRequest.getResponseText());
                                    callback.onSuccess(null);
                                }
                            } catch (Exception e) {
                                callback.onFailure(e);
                            }
                        } else if (xmlHttpRequest.getStatus() == 304) {
                            // A 304 calls neither onSuccess nor onFailure, so the caller gets no
                            // notification.
                            Log.info("Response: Not Modified");
                        } else {
                            Log.error("Response " + xmlHttpRequest.getStatus() + ": " + xmlHttpRequest.getStatusText());
                            // Any other status, such as 500, fails with an HTTPException that
                            // carries the status code and its text.
                            callback.onFailure(new HTTPException(xmlHttpRequest.getStatus(), xmlHttpRequest.getStatusText()));
                        }
                    }
                }

            });

            // Errors that send throws at once are passed to onFailure rather than thrown to the
            // caller.
            try {
                if (httpMethod == Request.Method.POST && requestData != null) {
                    xmlHttpRequest.send(requestData.toString());
                } else {
                    xmlHttpRequest.send();
                }
            } catch (JavaScriptException e) {
                callback.onFailure(e);
            }
        }

        /**
         * Subclass hook, called only after a non-empty 200 body has parsed; it does nothing by
         * default.
         */
        protected void onSuccess(String responseText, U value) {
        }

        public void setLastModified(long modified) {
            this.modified = modified;
        }

        public void setLastModified(Date modified) {
            // A null Date resets the value to 0, which drops the If-Modified-Since header.
            setLastModified(modified == null ? 0 : modified.getTime());
        }

        public void setMethod(Request.Method method) {
            this.httpMethod = method;
        }

        public void setParameter(String name, String value) {
            // A null name or value is skipped, so it adds neither a separator nor a pair.
            if (name == null || value == null)
                return;

            // The first parameter starts the buffer; each later one is prefixed with &.
            if (requestData == null) {
                requestData = new StringBuffer();
            }
            else {
                requestData.append("&");
            }
            requestData.append(name);
            requestData.append("=");
            // Only the value is URL-encoded; the name is appended as given.
            requestData.append(URL.encodeQueryString(value));
        }

        public void setParser(JSONParser<U> parser) {
            this.parser = parser;
        }
    }
    private final Map<Integer, Date> calltimes = new HashMap<Integer, Date>();
    /**
     * HTTP date pattern shared by every request for If-Modified-Since.
     */
    private static final DateTimeFormat format = DateTimeFormat.getFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
    /**
     * Zero-offset zone, so the header time is written in UTC whatever the browser's zone.
     */
    private static final TimeZone UTC = TimeZone.createTimeZone(0);

    /**
     * Null when the browser lacks localStorage; cache then does nothing and getCached returns
     * null.
     */
    private static final Storage cache = Storage.getLocalStorageIfSupported();

    private boolean offline = false;
    private String hostURL;
    private ConnectionStatus status;
    @Override
    public void setConnectionStatus(ConnectionStatus status) {
        this.status = status;
    }

    @Override
    public String getHostURL() {
        return hostURL;
    }

    @Override
    public void setHostURL(String hostURL) {
        if (hostURL.contains(GWT.getModuleName() + "/")) {
            this.hostURL = hostURL.replace(GWT.getModuleName() + "/", "");
        }
        else {
            this.hostURL = hostURL;
        }
    }

    /**
     * Stores the string as given under key, and does nothing when storage is unavailable.
     */
    public void cache(String key, String value) {
        if (cache != null) {
            cache.setItem(key, value);
        }
    }

    /**
     * Parses the stored text as strict JSON, then through parser.
     */
    public <T> T getCached(String key, JSONParser<T> parser) {
        if (cache != null) {
            String result = cache.getItem(key);
            if (result != null) {
                try {
                    return parser.parse(com.google.gwt.json.client.JSONParser.parseStrict(result));
                }
                catch (Exception e) {
                    Log.error(e);
                    return null;
                }
            }
        }
        // Missing storage, a missing key and a logged parse failure all return null, so callers
        // cannot tell them apart.
        return null;
    }

    /**
     * Browsers fail in different ways with different requests when offline.
     * FF fails with 0 status or blank response. Chrome fails with 200 OK and blank response.
     * IE fails completely on request.
     */
    private native String getBrowserSpecificFailure(XMLHttpRequest xhr) /*-{
        if (xhr.status == 0 || (xhr.responseText == "" && xhr.status != 304))
            return "Server did not respond.";
        else if (xhr.status == 404)
            return "Page not found.";
        return null;
    }-*/;
}
