/*
 * Runs one HTTP request on the client's thread pool and keeps its outcome for polling.
 * Constructing the object submits it at once. run executes the request and retries as long as the
 * client's retry handler allows. It then records either the status code, trimmed body and content
 * type, or an error message. state starts at 0 (STATE_HANDLING) and ends at STATE_READY or
 * STATE_ERROR.
 */
package util.http;

import android.util.Log;

import java.io.IOException;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class AsyncHttpRequest implements Runnable {
	
    public static final int STATE_HANDLING = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_ERROR = 2;

    /**
     * Set when the request is submitted and cleared once a result or error is recorded, so
     * cancelling a finished request does nothing.
     */
    protected Future<?> future;

    public static final String TAG = "DrawRace2HTTPRequest";
    
	private AsyncHttpClient client;
	private HttpUriRequest request;
	/**
	 * Volatile because a pool thread writes it while other threads poll it through getState.
	 */
	private volatile int state;
	
	private String errorMessage;
	
	private int httpResponseCode = -1;
	private String httpResponseBody = null;
	private String httpResponseContentType = null;

	public AsyncHttpRequest(AsyncHttpClient client, HttpUriRequest httpRequest) {
		this.client = client;
		this.request = httpRequest;
		this.future = client.threadPool.submit(this);
	}
	
	@Override
	public void run() {
        boolean retry = true;
        int executionCount = 0;

        HttpRequestRetryHandler retryHandler = this.client.httpClient.getHttpRequestRetryHandler();
        // Each request keeps its attributes in its own context, which reads through to the client's.
        HttpContext context = new BasicHttpContext(this.client.httpContext);
       	
        while (retry) {
        	// Counts attempts from 1 and is passed to the retry handler so that it can stop once
        	// its limit is reached.
        	executionCount++;

            // execute request using handler instructions that can cover retries 

        	try {
				HttpResponse response = this.client.httpClient.execute(this.request, context);
				// result is HTTP response ---> set result to application tier logic
				this.setResult(response);
				return;
			} catch (IOException x) {
	    		try {
					retry = retryHandler.retryRequest(x, executionCount, context);
				}
	    		catch (Throwable t) {
	    			// If the handler itself throws, retrying stops instead of looping forever.
	    			retry = false;
				}
	    		
		    	Log.e(TAG, "HTTP request failed; retry " + (retry ? "YES" : "NO") + "; reason IOException: " + x.getMessage());
			} catch (Throwable x) {
	    		try {
					// Failures that are not IOExceptions are wrapped in one, because retryRequest
					// only accepts an IOException.
					retry = retryHandler.retryRequest(new IOException("Error in HttpClient: " + x.getMessage()), executionCount, context);
				}
	    		catch (Throwable t) {
	    			retry = false;
				}
	    		
		    	Log.e(TAG, "HTTP request failed; retry " + (retry ? "YES" : "NO") + "; reason Throwable: " + x.getMessage());
			}
        }

        // out of retries ---> set error to application tier logic
        this.setError(null, "Out of retries");
	}

	private void setError(Throwable t, String msg) {
		this.state = AsyncHttpRequest.STATE_ERROR;
		
		if (msg != null)
			this.errorMessage = msg;
		
		if (t != null) {
			String text = t.getMessage();
			// Joins the label and the cause, e.g. "Exception" and "timed out" give "Exception:
			// timed out".
			this.errorMessage = (this.errorMessage != null ? (this.errorMessage + ": " + text) : text);
		}
		
		this.future = null;
	}
	
	private void setResult(HttpResponse response) {
		try {
			int code = response.getStatusLine().getStatusCode();
			
			String body = null;
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				// The body stays null when the response has no entity.
				body = EntityUtils.toString(entity).trim();
			}

			this.httpResponseCode = code;
			this.httpResponseBody = body;

			// Content type
			final String headerName = "Content-Type";
			if (response.containsHeader(headerName)) {
				// Only the first header is used if there are several.
				this.httpResponseContentType = response.getFirstHeader(headerName).getValue();
			}
			
			// Set after the result fields, so a poller that sees STATE_READY through the volatile
			// write also sees the code and body.
			this.state = AsyncHttpRequest.STATE_READY;
			this.future = null;
			Log.d(TAG, "HTTP request succeeded");
		}
		catch (IOException x) {
			try {
				// Guarded so that nothing recording the error can escape run.
				setError(x, "Exception");
			} catch (Throwable t) {
			}
			
			Log.e(TAG, "HTTP response handling failed; reason IOException: " + x.getMessage());
		}
		catch (Throwable x) {
			try {
				setError(x, "Throwable");
			} catch (Throwable t) {
			}
			
			Log.e(TAG, "HTTP response handling failed; reason Throwable: " + x.getMessage());
		}
	}

	public int getState() {
		return this.state;
	}
	
	public int getResponseCode() {
		return this.httpResponseCode;
	}
	
	public String getResponseBody() {
		return this.httpResponseBody;
	}
	
	public String getContentType() {
		return this.httpResponseContentType;
	}
}
