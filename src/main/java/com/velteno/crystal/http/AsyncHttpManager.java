/*
 * Runs HTTP requests for AbstractServerData items on background AsyncTasks and hands each outcome
 * back to the item on the UI thread. processData gates an item through canProcessData, bumps its
 * attempt count, marks it in progress and posts the launch through the active layout; runRequest
 * then starts an AsyncHelper and tracks it in _helpers. Each helper builds its own client with
 * timeouts, hostname verification, the shared cookie store and a space-encoding redirect handler.
 * It maps the response to a ServerDataHttpStatus, and in onPostExecute clears the in-progress
 * flag, calls fetchCompleted and removes itself from _helpers.
 */
package com.velteno.crystal.http;

import android.os.AsyncTask;

import com.velteno.crystal.PersistableCookieStore;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.AbstractServerDataType;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.utils.DLog;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedList;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AsyncHttpManager implements AsyncHttp 
{
    /**
     * Concurrency cap checked against _helpers.size(); items whose priority value is at or below
     * AwaitingDisplay skip it, so more than six can run.
     */
    private static final int KAllowedSimultaneousOps = 6;

    /**
     * One store shared by every request this manager runs, so cookies set by one response go out
     * with later requests.
     */
    CookieStore _cookieStore;
    /**
     * Running helpers, added in runRequest and removed in helperFinished; its size is the count
     * the cap is compared with.
     */
    LinkedList<AsyncHelper> _helpers;
    
    public AsyncHttpManager()
    {
        _cookieStore = PersistableCookieStore.instance();
        _helpers = new LinkedList<AsyncHelper>();
    }

    /**
     * Checks run in a fixed order and the first match decides. Example: an item with two attempts
     * is refused even at display priority, while a display-priority item is accepted with six
     * helpers already running; an item already in progress is refused before anything else is
     * looked at.
     */
    private boolean canProcessData(AbstractServerData data)
    {
        boolean canProcess = false;
        
        if (data.networkOpInProgress()) 
        {
            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("Crystal", "AsyncHttp - Network op is already in progress for " + data.url());
            }
        }
        else if (data.networkOpAttemptCount() >= KMaxAttempts) 
        {
            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("Crystal", "AsyncHttp - Already at max attempts for " + data.url());
            }
        }
        else if (data.fetchPriority() <= FetchPriority.AwaitingDisplay.Value)
        {
            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("Crystal", "AsyncHttp - Display priority for " + data.url());
            }
            canProcess = true;
        }
        else if (_helpers.size() >= KAllowedSimultaneousOps)
        {
            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("Crystal", "AsyncHttp - Too many network ops in progress. Can't do " + data.url());
            }
        }
        else
        {
            canProcess = true;
        }
        
        return canProcess;
    }
    
    /**
     * Frees the helper's slot so the next canProcessData capacity check sees one fewer running
     * request.
     */
    private void helperFinished(AsyncHelper helper)
    {
        _helpers.remove(helper);
    }

    /**
     * A new task is made per request because an AsyncTask instance can be executed only once.
     */
    private void runRequest(final AbstractServerData data)
    {
        AsyncHelper runner = new AsyncHelper();
        runner.execute(data);        
        _helpers.add(runner);
    }
    
    /**
     * Refused items are dropped without any callback. The attempt count and in-progress flag are
     * set here, before the request launches, so a repeat call for the same item in the meantime is
     * refused as in progress.
     */
    public void processData(final AbstractServerData data)
    {
        if (canProcessData(data))
        {
            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("Crystal", "AsyncHttp - OK to proceed with request for " + data.url().toString());
            }
            data.setNetworkOpAttemptCount(data.networkOpAttemptCount() + 1);
            data.setNetworkOpInProgress(true);
            
            // The launch is deferred through a Runnable posted to the active layout, so the helper
            // joins _helpers only when that Runnable runs.
            PrivateSession.sharedInstance().activeLayout().post(new Runnable()
            {
                @Override
                public void run() 
                {
                    runRequest(data);
                }
            });
        }
    }
    
    /**
     * One request per instance: doInBackground does the network work and leaves the result in
     * _statusCode, and onPostExecute reports both to the data object.
     */
    private class AsyncHelper extends AsyncTask<AbstractServerData, Void, byte[]>
     {
        private AbstractServerData _data;
        private ServerDataHttpStatus _statusCode;
        String _responseUrl;
        
        @Override
        protected byte[] doInBackground(AbstractServerData... params) 
        {
            // Stays null on every error path, and also for non-success statuses such as 404,
            // because the body is read only when the status maps to ErrorNone.
            byte[] responseData = null;
            _data = params[0];
            _responseUrl = null;
            
            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("Crystal", "AsyncHttp - Starting request for " + _data.url());
            }
            
            // Setup the client
            HttpParams httpParameters = new BasicHttpParams();
            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 20000;
            // A connect or read timeout surfaces as an IOException from execute and ends as
            // ErrorUnreachable.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 40000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            
            // Verify that the certificate matches the host name
            X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
            factory.setHostnameVerifier(hostnameVerifier);
            registry.register(new Scheme("https", factory, 443));
            
            // Client and single-connection manager are built per task, so nothing is pooled
            // between requests.
            SingleClientConnManager manager = new SingleClientConnManager(httpParameters, registry);
            DefaultHttpClient httpclient = new DefaultHttpClient(manager, httpParameters);
            
            // Encode spaces in redirect locations
            httpclient.setRedirectHandler(new EncodingRedirectHandler());
            
            try 
            {
                // A malformed string fails here with MalformedURLException, and one that is not a
                // valid URI, such as one containing a raw space, fails in toURI; both end as
                // ErrorBadRequest.
                URL url = new URL(_data.url());
                HttpUriRequest request = null;
                // POST sends the raw bytes of getPostData as the body; GET sends none but still
                // gets the content-type header below.
                if (_data.shouldPost())
                {
                    request = new HttpPost(url.toURI());
                    HttpPost postRequest = (HttpPost) request;
                    ByteArrayEntity byteEntity = new ByteArrayEntity(_data.getPostData());
                    postRequest.setEntity(byteEntity);
                }
                else
                {
                    request = new HttpGet(url.toURI());
                }
                
                request.setHeader("content-type", _data.currentPostType().toString());
                PrivateSession.sharedInstance().addHeadersToUrlRequest((HttpRequestBase) request);
    
                // Cookie handling
                HttpResponse response = null;
                HttpContext localContext = new BasicHttpContext(); 
                // The context links the client to the shared cookie store and, after execute,
                // holds the final request and host once redirects are followed.
                localContext.setAttribute(ClientContext.COOKIE_STORE, AsyncHttpManager.this._cookieStore);
                      
                // Any failure while executing, including timeouts and protocol errors, returns at
                // once with null data and ErrorUnreachable.
                try 
                {
                    response = httpclient.execute(request, localContext);
                } 
                catch (ClientProtocolException e) 
                {
                    if (DLog.isErrorLoggingEnabled())
                    {
                        DLog.error("Crystal", "AsyncHttp - ClientProtocolException while attempting to execute the HTTP request", e);
                    }
                    _statusCode = ServerDataHttpStatus.ErrorUnreachable;
                    return responseData;
                } 
                catch (IOException e) 
                {
                    if (DLog.isErrorLoggingEnabled())
                    {
                        DLog.error("Crystal", "AsyncHttp - IOException while attempting to execute HTTP request", e);
                    }
                    _statusCode = ServerDataHttpStatus.ErrorUnreachable;
                    
                    return responseData;
                }
                catch (Exception e)
                {
                        if (DLog.isErrorLoggingEnabled())
                        {
                            DLog.error("Crystal", "AsyncHttp - Exception while attempting to execute HTTP request", e);
                        }
                        _statusCode = ServerDataHttpStatus.ErrorUnreachable;
                   
                    return responseData;
                }
                
                StatusLine status = response.getStatusLine();
                if (DLog.isInfoLoggingEnabled())
                {
                    DLog.info("Crystal", "AsyncHttp - Request finished for " + _data.url() + " with HTTP status " + status.getStatusCode());
                }
                // For example 200 gives ErrorNone, 404 gives ErrorResourceNotFound and 500 gives
                // ErrorConnectionFailed.
                _statusCode = ServerDataHttpStatus.fromHttpStatus(status.getStatusCode());
    
                // Check we didn't get redirect to a null page if we were doing a null post
                HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
                // currentUrl joins the final host's URI with the final request's URI and is
                // compared as an exact string with the URL that was requested.
                HttpHost currentHost = (HttpHost) localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                String currentUrl = currentHost.toURI() + currentReq.getURI();
                
                // A NullPost that ended at a different URL is forced to ErrorNullPostRedirect
                // whatever status the response carried, and no body is kept.
                if (_data.type() == AbstractServerDataType.NullPost &&
                    !_data.url().equals(currentUrl))
                {
                    // Force an error state.
                    if (DLog.isInfoLoggingEnabled())
                    {
                        DLog.info("Crystal", "AsyncHttp - Redirected on a null post");
                    }
                    _statusCode = ServerDataHttpStatus.ErrorNullPostRedirect;
                    responseData = null;
                    
                }
                else if (_statusCode == ServerDataHttpStatus.ErrorNone)
                {
                    if (DLog.isInfoLoggingEnabled())
                    {
                        DLog.info("Crystal", "AsyncHttp - Request completed successfully.");
                    }
                    responseData = EntityUtils.toByteArray(response.getEntity());
                    // A UIDescription that ended at a different URL records the final URL as its
                    // redirect URL.
                    if (_data.type() == AbstractServerDataType.UIDescription &&
                        !_data.url().equals(currentUrl))
                    {
                        _data.setRedirectUrl(currentUrl);
                    }
                }
            } 
            catch (URISyntaxException e) 
            {
                if (DLog.isErrorLoggingEnabled())
                {
                    DLog.error("Crystal", "AsyncHttp - Request URL \"" + _data.url() + "\" failed to convert to URI", e);
                }
                _statusCode = ServerDataHttpStatus.ErrorBadRequest;
            } 
            catch (MalformedURLException e) 
            {
                if (DLog.isErrorLoggingEnabled())
                {
                    DLog.error("Crystal", "AsyncHttp - Failed to create URL \"" + _data.url() + "\" for request", e);
                }
                // MalformedURLException extends IOException, so its handler must precede the
                // IOException one; other IOExceptions here, such as a failed body read, become
                // ErrorServerError.
                _statusCode = ServerDataHttpStatus.ErrorBadRequest;
            } 
            catch (IOException e) 
            {
                if (DLog.isErrorLoggingEnabled())
                {
                    DLog.error("Crystal", "AsyncHttp - Error while extracting data from response", e);
                }
                _statusCode = ServerDataHttpStatus.ErrorServerError;
            }
            catch (Exception e)
            {
                if (DLog.isErrorLoggingEnabled())
                {
                    DLog.error("Crystal", "AsyncHttp - Exception while extracting data from response", e);
                }
                _statusCode = ServerDataHttpStatus.ErrorServerError;
            }
            return responseData;        
        }
        
        @Override
        protected void onPostExecute(byte[] result) 
        {
            // Runs on the UI thread. The in-progress flag is cleared before fetchCompleted, so a
            // processData call made from within it is not refused as already in progress.
            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("Crystal", "AsyncHttp Back on ui thread");
            }
            _data.setNetworkOpInProgress(false);
            _data.fetchCompleted(_statusCode, result, _responseUrl);

            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("AsyncHttpManager", "JSON Data returned for original url " + _data.url() + " with redirect url " + _data.redirectUrl());
            }
            if (DLog.isInfoLoggingEnabled())
            {
                DLog.info("AsyncHttpManager", "Data body is " + _data.JsonRepresentation(true));
            }

            // Done last, so the helper still counts toward the cap while fetchCompleted runs.
            helperFinished(this);
        }
    }
    
    /**
     * Spaces in a Location header are rewritten as %20 before the default handler parses the
     * header as a URI, which would otherwise fail. Example: /a b/c becomes /a%20b/c; no other
     * character is changed.
     */
    private static class EncodingRedirectHandler extends DefaultRedirectHandler
    {
        @Override
        public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException 
        {
            if (response != null)
            {
                Header locationHeader = response.getFirstHeader("location");
                if (locationHeader != null) 
                {
                    String header=locationHeader.getValue();
                    String encoded=header.replace(" ","%20");
                    // Only the first Location header is read, and setHeader replaces every
                    // Location header with the encoded value.
                    response.setHeader("location", encoded);
                }    
            }
            return super.getLocationURI(response, context);
        }
    }
}
