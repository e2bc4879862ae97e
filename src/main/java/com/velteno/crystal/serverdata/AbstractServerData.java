/*
 * Models records exchanged with a server as a JSON envelope holding a "meta" object (type string
 * and millisecond timestamp), a "data" object and an optional "internal" object (url, priority,
 * no-cache flag). serverDataFromJson parses an envelope, picks a subclass from the type string and
 * fills the shared fields; JsonRepresentation writes the same envelope back. Each instance also
 * carries fetch state: priority, attempt count, in-progress flag, received bytes and redirect
 * target. fetchCompleted stores the downloaded bytes and notifies the session's fetch manager.
 * serverDataFromUpdatedData then turns those bytes into a new object. Sorting uses compareTo,
 * which orders by combined fetch priority.
 */
package com.velteno.crystal.serverdata;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.http.ServerDataHttpObserver;
import com.velteno.crystal.http.ServerDataHttpStatus;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.JSONUtils;
import com.velteno.crystal.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractServerData implements Comparable<AbstractServerData>
{
    private static final String TAG = "AbstractServerData";
    private static final long serialVersionUID = 1L;

    static protected final String KTopLevelKeyMetaData = "meta";
    static protected final String KTopLevelKeyData = "data";
    static protected final String KTopLevelKeyInternal = "internal";
  
    static protected final String KMetaDataKeyType = "type";
    static protected final String KMetaDataTimeStamp = "timestamp";
  
    static protected final String KInternalKeyUrl = "url";
    static protected final String KInternalKeyFetchPriority = "pri";
    static protected final String KInternalKeyDoNotCache = "nocache";

    static protected final int KNumTopLevelElements = 3;
    static protected final int KNumMetaDataElements = 2;
    static protected final int KNumInternalElements = 3;
    
    static protected final String KDataTypePlayerData = "playerdata";
    static protected final String KDataTypeAffiliate = "affiliate";
    
    static protected final String KDataTypeAnalytic = "analytic";
    static protected final String KDataTypeUIDescription = "uidesc";
    static protected final String KDataTypeImage = "image";
    static protected final String KDataTypeDeviceToken = "token";
    static protected final String KDataTypeNullPost = "nullpost";
    static protected final String KDataTypeLeaderboard = "leaderboard";
    static protected final String KDataTypeAchievement = "achievement";
    static protected final String KDataTypePurchaseNonce = "nonce";
    static protected final String KDataTypeUnknown = "unknown";
    
    /**
     * Set only when a redirect is applied; originalUrl() falls back to _url while this is null.
     */
    private String _originalUrl;
    private String _url;
    protected String _redirectUrl;
    protected String _sourceUrl;
    
    /**
     * Stores a priority level; _subPriority holds the offset above that level's Value, and
     * fetchPriority() adds the two back together.
     */
    protected FetchPriority _fetchPriority;
    protected int _subPriority;
    protected boolean _doNotCache;
    protected boolean _freshThisSession;
    
    // Metadata
    protected AbstractServerDataType _type;

    // Advanced control of using POST
    protected byte[] _postData;
        
    /**
     * While this is true, updatedDataAvailable() reports false even if bytes have already been
     * received.
     */
    protected boolean _networkOpInProgress;

    /**
     * Decoded bitmap; imageData() re-encodes it on every call rather than keeping the downloaded
     * bytes.
     */
    protected transient Bitmap _image;
    protected transient WeakReference<ServerDataHttpObserver> _observerRef;

    protected int _networkOpAttemptCount;

    /**
     * Defaults to JSON; each RequestType's toString returns the matching HTTP content-type string.
     */
    private RequestType _currentPostType = RequestType.ApplicationJson;
    public static enum RequestType
    {
        ApplicationJson
        {
            @Override
            public String toString()
            {
                return "application/json";
            }
        },
        UrlEncoded
        {
            @Override
            public String toString()
            {
                return "application/x-www-form-urlencoded";
            }
        };
    }
    
    protected boolean _placeInPermanentCache;
    
    /**
     * Raw bytes from the last fetch; serverDataFromUpdatedData clears them once it has parsed them
     * into a new object.
     */
    protected byte[] _receivedData;
    protected JSONObject _mainDataDictionary;

    protected Date _timeStamp;
    
    // ---- Initialisation ---- //
    protected AbstractServerData()
    {
        // Creation time is the default timestamp; serverDataFromJson replaces it only when the
        // envelope has a readable one.
        _timeStamp = new Date();
    }

    private static AbstractServerDataType dataTypeFromString( String typeString )
    {
        // Matching is exact and case-sensitive; for example "Image" or "images" maps to Unknown.
        // No string maps to Sms.
        return ( typeString.compareTo( KDataTypeAnalytic ) == 0 ) ? AbstractServerDataType.AnalyticData :
            ( typeString.compareTo( KDataTypeUIDescription ) == 0 ) ? AbstractServerDataType.UIDescription :
            ( typeString.compareTo( KDataTypeImage ) == 0 ) ? AbstractServerDataType.ImageData :
            ( typeString.compareTo( KDataTypeDeviceToken ) == 0 ) ? AbstractServerDataType.DeviceToken :
            ( typeString.compareTo( KDataTypeNullPost ) == 0 ) ? AbstractServerDataType.NullPost :
            ( typeString.compareTo( KDataTypeLeaderboard ) == 0 ) ? AbstractServerDataType.Leaderboard :
            ( typeString.compareTo( KDataTypePlayerData ) == 0 ) ? AbstractServerDataType.PlayerData :
            ( typeString.compareTo( KDataTypeAchievement ) == 0 ) ? AbstractServerDataType.Achievement :
            ( typeString.compareTo( KDataTypeAffiliate ) == 0 ) ? AbstractServerDataType.Affiliate :
            ( typeString.compareTo( KDataTypePurchaseNonce ) == 0 ) ? AbstractServerDataType.PurchaseNonce :
            AbstractServerDataType.Unknown;
    }

    public static AbstractServerData serverDataFromJson( String json )
    {
        return serverDataFromJson( json, null );
    }
    
    /**
     * Returns null when the trimmed text is empty, does not parse, has no meta object, has no type
     * string, or has a type with no class (Unknown, Sms). json must be non-null, since trim is
     * called on it directly.
     */
    public static AbstractServerData serverDataFromJson( String json, byte[] imageData )
    {
        AbstractServerData result = null;

        // Trimming first makes whitespace-only input count as empty.
        String trimmedJson = json.trim();
        if ( StringUtils.isNullOrEmpty( trimmedJson ) )
        {

            if (DLog.isInfoLoggingEnabled())
            	DLog.info(TAG, "AbstractServerData - No data available - unable to proceed");

            return result;
        }

        /*@formatter:off*/
		if (DLog.isDebugLoggingEnabled())
			DLog.debug(TAG, "AbstractServerData::serverDataFromJson(), JSON data is "
					+ trimmedJson);
		/*@formatter:on*/

        JSONObject top = JSONUtils.ParseJson(trimmedJson);
        if ( top == null )
        {
			if (DLog.isErrorLoggingEnabled())
				DLog.error(TAG,
						"AbstractServerData - Could not get a valid JSONObject - unable to proceed");
            return result;
        }

        // Check the meta-data and bail if needed
        JSONObject meta = top.optJSONObject( KTopLevelKeyMetaData );
        if ( meta == null )
        {
			if (DLog.isErrorLoggingEnabled())
				DLog.error(TAG,
						"AbstractServerData - No meta data available - unable to proceed");
            return result;
        }

        // Get the data type, and create the object that corresponds to it
        AbstractServerDataType metaType;
        try
        {
            String metaTypeStr = meta.getString( KMetaDataKeyType );
            metaType = dataTypeFromString( metaTypeStr );
        }
        catch ( JSONException e )
        {
			if (DLog.isErrorLoggingEnabled())
			{
				DLog.error(TAG,"AbstractServerData - Type is missing - need to bail.", e);
			}
            return result;
        }

        switch ( metaType )
        {
            case AnalyticData:
                result = new AnalyticData();
                break;
            case UIDescription:
                result = new UIDescription( null, FetchPriority.Unknown, 0 );
                break;
            case ImageData:
                result = new ImageData( null );
                break;
            case NullPost:
                result = new NullPost( null );
                break;
            case PlayerData:
                result = new PlayerData( null );
                break;
            case PurchaseNonce:
                result = new PurchaseNonceData( null );
                break;
            case Affiliate:
                result = new AffiliateData( null );
                break;
            case Leaderboard:
                result = new LeaderboardData( null );
                break;
            case Achievement:
                result = new AchievementData( null );
                break;
            case DeviceToken:
                result = new DeviceToken( null, null );
                break;
            default:
                result = null;
                break;
        }

        // Types without a data class can't be populated
        if ( result == null )
        {
            return result;
        }

        try
        {
            // On a missing or non-numeric timestamp the object keeps its construction time and is
            // still returned.
            long timeInMilliseconds = meta.getLong( KMetaDataTimeStamp );
            Date timeStamp = new Date();
            timeStamp.setTime( timeInMilliseconds );
            result._timeStamp = timeStamp;
        }
        catch ( JSONException e )
        {
			if (DLog.isInfoLoggingEnabled())
			{
				DLog.info(TAG,"AbstractServerData - Failed to read time stamp.", e);
			}
        }
        
        JSONObject internalData = top.optJSONObject( KTopLevelKeyInternal );
        if ( null != internalData )
        {
            // optString gives an empty string rather than null when "url" is absent.
            result.setUrl( internalData.optString( KInternalKeyUrl ) );

            try
            {
                // Storing the level plus the remainder lets fetchPriority() return the raw number:
                // for a stored 37, _subPriority is 37 minus the level's Value, and the sum is 37
                // again. On a JSONException both fields keep their previous values.
                int priority = internalData.getInt( KInternalKeyFetchPriority );
                result._fetchPriority = FetchPriority.fromValue( priority );
                result._subPriority = priority - result._fetchPriority.Value;
            }
            catch ( JSONException e )
            {
				if (DLog.isInfoLoggingEnabled())
				{
					DLog.info(TAG,"AbstractServerData - Failed to read fetch priority", e);
				}
            }
            
            try
            {
                int isDoNotCache = internalData.getInt( KInternalKeyDoNotCache );
                // Any non-zero number counts as true; for example 2 gives true and 0 gives false.
                result._doNotCache = ( isDoNotCache != 0 );
            }
            catch ( JSONException e )
            {
				if (DLog.isInfoLoggingEnabled())
				{
					DLog.info(TAG,"AbstractServerData - Failed to read DoNotCache setting", e);
				}
            }
        }

        try
        {
            // Without a "data" object the dictionary stays null, so dataAvailable() is false, but
            // the object is still returned.
            result._mainDataDictionary = top.getJSONObject( KTopLevelKeyData );
        }
        catch ( JSONException e )
        {
			if (DLog.isErrorLoggingEnabled())
			{
				DLog.error(TAG,"AbstractServerData - Main data is missing", e);
			}
        }
        
        if ( imageData != null )
        {
            // The bytes are used only when the created object reports the ImageData type. If
            // decoding fails and returns null, _image is left as it was.
            if ( result._type == AbstractServerDataType.ImageData )
            {
                Bitmap decodedImage = BitmapFactory.decodeByteArray( imageData, 0, imageData.length );

                if ( decodedImage != null )
                {
                    result._image = decodedImage;
                }
            }
        }
        
        return result;
    }
    
    private static String stringFromDataType( AbstractServerDataType dataType )
    {
        return ( dataType == AbstractServerDataType.AnalyticData ) ? KDataTypeAnalytic :
            ( dataType == AbstractServerDataType.UIDescription ) ? KDataTypeUIDescription :
            ( dataType == AbstractServerDataType.ImageData ) ? KDataTypeImage :
            ( dataType == AbstractServerDataType.DeviceToken ) ? KDataTypeDeviceToken :
            ( dataType == AbstractServerDataType.NullPost ) ? KDataTypeNullPost :
            ( dataType == AbstractServerDataType.Leaderboard ) ? KDataTypeLeaderboard :
            ( dataType == AbstractServerDataType.PlayerData ) ? KDataTypePlayerData :
            ( dataType == AbstractServerDataType.Achievement ) ? KDataTypeAchievement :
            ( dataType == AbstractServerDataType.Affiliate ) ? KDataTypeAffiliate :
            ( dataType == AbstractServerDataType.PurchaseNonce ) ? KDataTypePurchaseNonce :
            KDataTypeUnknown;
    }
    
 // ---- Public Methods ---- //
    // JSON-related
    public String JsonRepresentation()
    {
    	return JsonRepresentation(false);
    }

    /**
     * Meta is always written, data only when present, and internal only on request. Any
     * JSONException makes the method return null instead of a partial string.
     */
    public String JsonRepresentation(boolean will_insert_internal_elements)
    {
    	JSONObject outgoingData = null;
    	
    	try
        {
            // Set up the meta data
            JSONObject meta = new JSONObject();
            meta.put( KMetaDataKeyType, stringFromDataType( _type ) );
            // Written as epoch milliseconds, the same form serverDataFromJson reads back with
            // getLong.
            meta.put( KMetaDataTimeStamp, _timeStamp.getTime() );

            // Add the two primary dictionaries
            outgoingData = new JSONObject();
            outgoingData.put( KTopLevelKeyMetaData, meta );
            
            if (  _mainDataDictionary != null )
            {
                outgoingData.put( KTopLevelKeyData, _mainDataDictionary );
            }
            else
            {
				if (DLog.isDebugLoggingEnabled())
				{
					DLog.debug(TAG,"AbstractServerData::JsonRepresentation - null data dictionary");
				}
            }
            
            // Internal elements are only added when requested
            if ( will_insert_internal_elements )
            {
                JSONObject internalData = new JSONObject();
                if ( url() != null )
                {
                    internalData.put( KInternalKeyUrl, url().toString() );
                }
                // The combined priority is written, so parsing this envelope reproduces the same
                // fetchPriority() value.
                internalData.put( KInternalKeyFetchPriority, fetchPriority() );
                // Written as 1 or 0 to match the read side, which treats any non-zero value as
                // true.
                internalData.put( KInternalKeyDoNotCache, ( _doNotCache ? 1 : 0 ) );
                outgoingData.put( KTopLevelKeyInternal, internalData );
            }
        }
        catch ( JSONException e2 )
        {
			if (DLog.isErrorLoggingEnabled())
			{
				DLog.error(TAG,"AbstractServerData - JsonRepresentation - Failed to insert items into the JSONObject", e2);
			}
            return null;
        }

        return outgoingData.toString();
    }
    
    @Override
    public int compareTo( AbstractServerData another )
    {
        // Lower combined priority sorts first; for example, 10 compared with 25 gives -15.
        return this.fetchPriority() - another.fetchPriority();
    }
    
    public RequestType currentPostType()
    {
        return _currentPostType;
    }
    
    public boolean dataAvailable()
    {
        return ( _mainDataDictionary != null );
    }
    
    public boolean doNotCache()
    {
        return _doNotCache;
    }
    
    public void fetchCompleted( ServerDataHttpStatus status, byte[] data, String charset )
    {
    	if (DLog.isInfoLoggingEnabled())
		{
			DLog.info(TAG,"AbstractServerData - fetchCompleted with status " + status + " for url \"" + url() + "\"");
		}
        // The bytes are stored before the observer is notified, so the observer can already read
        // them.
        _receivedData = data;
        
        if ( networkOpCompletedObserver() != null )
        {
          	if (DLog.isInfoLoggingEnabled())
        	{
        		DLog.info(TAG,"Has an observer");
        	}
            networkOpCompletedObserver().serverDataNetworkOpComplete( this, status );
        }
        else
        {
          	if (DLog.isInfoLoggingEnabled())
        	{
        		DLog.info(TAG,"No observer");
        	}
        }

        // Handle the server having redirected us to a different URL
        if ( _redirectUrl != null && PrivateSession.sharedInstance().sessionInitialised() )
        {
           	if (DLog.isInfoLoggingEnabled())
        	{
        		DLog.info(TAG,"AbstractServerData - was redirected from \"" + url() + "\" to \"" + _redirectUrl + "\"");
        	}
            // Clear the redirect URL from the fetch manager's cache
            PrivateSession.sharedInstance().fetchManager().clearUrlFromCache( _redirectUrl );
            
            // Re-assign the new URL to this data
            setOriginalUrl(url());
            setUrl(redirectUrl());
            setRedirectUrl( null );
        }
    }
    
    public int fetchPriority()
    {
        // The level's Value plus the offset gives back the raw priority read from or written to
        // the envelope.
        return _fetchPriority.Value + _subPriority;
    }
    
    public boolean fresh()
    {
        return _freshThisSession;
    }

    public byte[] getPostData()
    {
        byte[] data;
        
        if ( _postData != null )
        {
            data = _postData;
        }
        else
        {
            try
            {
                // Without explicit post bytes, the body is the UTF-8 encoded envelope without its
                // internal section.
                data = JsonRepresentation().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
				if (DLog.isErrorLoggingEnabled())
				{
					DLog.error(TAG,"AbstractServerData - getPostData - UTF-8 is missing!", e);
				}
                data = null;
            }
        }
        
        return data;
    }
    
    public byte[] imageData()
    {
        byte[] data = null;
	
        if ( _image != null )
        {
        	ByteArrayOutputStream stream = new ByteArrayOutputStream();
        	// JPEG at quality 100 is a fresh encoding of the decoded bitmap, not the bytes
        	// originally received.
        	_image.compress(Bitmap.CompressFormat.JPEG, 100, stream);			
        	data = stream.toByteArray();
        }
        
        return data;
    }
    
    public int networkOpAttemptCount()
    {
        return _networkOpAttemptCount;
    }
    
    public ServerDataHttpObserver networkOpCompletedObserver()
    {
        // Completion is always reported to the session's fetch manager.
        return PrivateSession.sharedInstance().fetchManager();
    }
    
    public boolean networkOpInProgress()
    {
        return _networkOpInProgress;
    }
    
    public String originalUrl()
    {
    	return _originalUrl != null ? _originalUrl : _url;
    }
    
    public boolean placeInPermanentCache()
    {
        return _placeInPermanentCache;
    }
    
    public String redirectUrl()
    {
        return _redirectUrl;
    }
    
    /**
     * Call only when updatedDataAvailable() is true, because the non-image path builds a String
     * from _receivedData. Image data is converted in place and the method returns this. Other
     * types are parsed into a new object, and this is returned if parsing yields nothing.
     */
    public AbstractServerData serverDataFromUpdatedData()
    {
        AbstractServerData newObject = null;
        
        if ( _type == AbstractServerDataType.ImageData )
        {
            ImageData imageData = (ImageData)this;
            
            // Will set the data to _image if possible
            imageData.convertToImageIfPossible();
            newObject = this;
        }
        else
        {
            try
            {
                newObject = AbstractServerData.serverDataFromJson( new String( _receivedData, "UTF-8" ) );
                // Cleared whenever decoding succeeds, even if parsing then returned null, so the
                // same bytes are not parsed twice.
                _receivedData = null;
            }
            catch (UnsupportedEncodingException e)
            {
				if (DLog.isErrorLoggingEnabled())
				{
					DLog.error(TAG,"AbstractServerData - serverDataFromUpdatedData - UTF-8 is missing!", e);
				}
            }

            if ( newObject != null )
            {
                // The URL this object was fetched from replaces any URL read from the new
                // envelope's internal section.
                newObject.setUrl( this.url() );
            }
        }
        
        return ( newObject != null ) ? newObject : this;
    }

    protected void setDoNotCache( boolean doNotCache )
    {
        _doNotCache = doNotCache;
    }
    
    public void setFetchPriority( FetchPriority priority, int subPriority )
    {
        _fetchPriority = priority;
        _subPriority = subPriority;
    }
    
    public void setFresh( boolean fresh )
    {
        _freshThisSession = fresh;
    }
    
    public void setNetworkOpAttemptCount( int attemptCount )
    {
        _networkOpAttemptCount = attemptCount;
    }
    
    public void setNetworkOpInProgress( boolean networkOpInProgress )
    {
        _networkOpInProgress = networkOpInProgress;
    }
    
    public void setOriginalUrl(String newUrl)
    {
    	_originalUrl = newUrl;
    }
    
    public void setPlaceInPermanentCache( boolean permanentCache )
    {
        _placeInPermanentCache = permanentCache;
    }
    
    public void setPostData( byte[] postData )
    {
        _postData = postData;
    }
    
    public void setPostType( RequestType postType )
    {
        _currentPostType = postType;
    }
    
    public void setRedirectUrl( String redirectUrl )
    {
        _redirectUrl = redirectUrl;
    }
    
    public void setSourceUrl( String sourceUrl )
    {
        _sourceUrl = sourceUrl;
    }
    
    public void setUrl(String url)
    {
        _url = url;
    }

    public boolean shouldPost()
    {
        return ( _postData != null );
    }
    
    public String sourceUrl()
    {
        return _sourceUrl;
    }
    
    public AbstractServerDataType type()
    {
        return _type;
    }
    
    public boolean updatedDataAvailable()
    {
        // Both conditions are needed: at least one received byte and no network operation still
        // running.
        return ( ( _receivedData != null && _receivedData.length > 0 ) && !_networkOpInProgress );
    }
    
    public String url()
    {
        return _url;
    }
}
