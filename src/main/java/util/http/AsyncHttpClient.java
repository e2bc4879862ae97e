package util.http;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

/*
    AsyncHttpClient is a wrapper for Apache HttpClient to do HttpGet and HttpPost requests in a
    dedicated thread pool.

    Instructions:

    1. To create a GET HTTP request, use AsyncHttpClient.getInstance().httpGet(url_string); to create
    a POST HTTP request, use AsyncHttpClient.getInstance().httpPost(url_string, body_string).
    These calls return an integer identifier for the request.

    2. Use the identifier to check the request status, using getStatus(request_id) or isReady(request_id)
    or isFailed(request_id). isReady(request_id) returns true when the request succeeded and
    isFailed(request_id) when it failed, whereas getStatus(request_id) tells the current status.

    3. Use getResponseCode(request_id)to get the request result.
    -1 means the request is still pending.
    2xx / 3xx mean success, 4xx / 5xx mean failure, -1 means request failed in a
    non-HTTP reason (see logs).
    Popular code example is 200 for success in HttpClient (et al.).

    4. Use getResponseBody(request_id) to get the request response body.

    5. Use getContentType(request_id) to get the content type of the response. This may be
    null if the response did not declare it.

    6. When you have no further interest in the request, call finishRequest(request_id) to
    dispose all memory used for the request.

 */
public class AsyncHttpClient {
    /**
     * Created lazily by getInstance(). Request ids live in the per-instance map and only mean
     * something to the instance that issued them.
     */
    private static AsyncHttpClient theInstance = null;

    protected HttpContext httpContext;
    protected DefaultHttpClient httpClient;
    protected ThreadPoolExecutor threadPool;
	
	private int nextRequestId;
	private Map<Integer, AsyncHttpRequest> requests;
	
    public AsyncHttpClient() {
    	// At most five connections, total and per host. The cached pool may run many threads, but
    	// only five transfers at once; the rest wait for a connection.
    	int maxTotalConnections = 5;
    	int timeoutMillis = 15000;

        BasicHttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxTotalConnections));
        ConnManagerParams.setMaxTotalConnections(params, maxTotalConnections);
        // Allows 15 s each for waiting on a pooled connection, connecting, and reading.
        ConnManagerParams.setTimeout(params, timeoutMillis);
        HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
        HttpConnectionParams.setSoTimeout(params, timeoutMillis);
        HttpConnectionParams.setTcpNoDelay(params, true);

        SchemeRegistry schreg = new SchemeRegistry();
        schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schreg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ThreadSafeClientConnManager conman = new ThreadSafeClientConnManager(params, schreg);
        this.httpClient = new DefaultHttpClient(conman, params);
        // Three retries after an IOException, even for requests already sent, so a POST may reach
        // the server more than once. AsyncHttpRequest consults this same handler in its own loop.
        httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));

        // The parent of every request's own context; the synchronized wrapper allows concurrent
        // reads from pool threads.
        this.httpContext = new SyncBasicHttpContext(new BasicHttpContext());

        this.threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();

		this.requests = new HashMap<Integer,AsyncHttpRequest>();
    }

    public static synchronized AsyncHttpClient getInstance() {
   		if (theInstance == null)
   			theInstance = new AsyncHttpClient();
    	
    	return theInstance;
    }

    public synchronized int httpGet(String url) {
    	HttpGet httpGet = new HttpGet(url);
    	
    	return this.createRequest(httpGet);
    }

    public synchronized int httpPost(String url, String content) throws UnsupportedEncodingException {
	    HttpPost httpPost = new HttpPost(url);
	    // The body is sent as given, in UTF-8, under a form-urlencoded type, so callers must pass
	    // it already form-encoded.
	    StringEntity entity = new StringEntity(content, "UTF-8");
	    BasicHeader basicHeader = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
	    entity.setContentType(basicHeader);
	    httpPost.setEntity(entity);
    	
    	return this.createRequest(httpPost);
    }
    
    protected int createRequest(HttpUriRequest httpRequest) {
        // Ids start at 1 and increase, and this is always called from synchronized methods. The
        // request is submitted to the pool before its id is stored.
        int id = ++this.nextRequestId;
        AsyncHttpRequest request = new AsyncHttpRequest(this, httpRequest);
        this.requests.put(id, request);
        
        return id;
    }
    
    public synchronized int getStatus(int id) {
    	// Unknown or finished ids report STATE_ERROR, so isFailed() is also true after
    	// finishRequest().
    	AsyncHttpRequest request = this.requests.get(id);
    	return (request != null) ? request.getState() : AsyncHttpRequest.STATE_ERROR;
    }
    
    public synchronized boolean isReady(int id) {
    	return (this.getStatus(id) == AsyncHttpRequest.STATE_READY);
    }

    public synchronized boolean isFailed(int id) {
    	return (this.getStatus(id) == AsyncHttpRequest.STATE_ERROR);
    }
    
    public synchronized int getResponseCode(int id) {
    	AsyncHttpRequest request = this.requests.get(id);
    	// Returns -1 both for unknown ids and for requests that have no response yet.
    	return (request != null) ? request.getResponseCode() : -1;
    }

    public synchronized String getResponseBody(int id) {
    	AsyncHttpRequest request = this.requests.get(id);
    	return (request != null) ? request.getResponseBody() : null;
    }
    
    public synchronized String getContentType(int id) {
    	AsyncHttpRequest request = this.requests.get(id);
    	return (request != null) ? request.getContentType() : null;
    }
    
    public synchronized void finishRequest(int id) {
    	// Cancels first, so a running request is interrupted before its entry is dropped.
    	this.cancel(id);
    	this.requests.remove(id);
    }

    public synchronized void cancel(int id) {
    	AsyncHttpRequest request = this.requests.get(id);
    	// future is null once the request has finished, so this then does nothing. Cancelling does
    	// not itself change the request's state.
    	if (request != null && request.future != null)
    		request.future.cancel(true);
    }
}
