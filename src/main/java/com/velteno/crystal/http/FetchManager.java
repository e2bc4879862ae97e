package com.velteno.crystal.http;

import com.velteno.crystal.utils.ServerUtils;
import com.velteno.crystal.DataStore;
import com.velteno.crystal.LoginHandler;
import com.velteno.crystal.NotificationCentre;
import com.velteno.crystal.NotificationReceiver;
import com.velteno.crystal.PersistableCookieStore;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.serverdata.AbstractServerData;
import com.velteno.crystal.serverdata.AbstractServerDataType;
import com.velteno.crystal.serverdata.FetchPriority;
import com.velteno.crystal.serverdata.ImageData;
import com.velteno.crystal.serverdata.UIDescription;
import com.velteno.crystal.ui.theming.Theming;
import com.velteno.crystal.utils.DLog;
import com.velteno.crystal.utils.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.impl.cookie.BrowserCompatSpec;

public class FetchManager implements ServerDataHttpObserver, FetchInterface, NotificationReceiver {

    private static final String TAG = "FetchManager";
    
    private final class WriteToFileTimer implements Runnable {
        @Override
        public void run() {
            doWriteToFile();
        }
    }

    private int                                 _allowedPosters = MAX_ALLOWED_POSTERS;
    // Fetching stuff
    private LinkedList<AbstractServerData>      _fetchQueue = new LinkedList<AbstractServerData>();
    private LinkedList<AbstractServerData>      _temporaryDataCache = new LinkedList<AbstractServerData>();
    private boolean                             _haveClearedOnInitialConnection = false;
    private boolean                             _shouldClearOnInitialConnection;
    private int                                 _cacheHighWaterMark = -1;
    
    //Posting stuff
    private List<AbstractServerData>            _postQueue;
    
    private List<AbstractServerData>            _permanentDataCache;

    
    private WriteToFileTimer _writeToFileTimer;
    
    // Whether the global news has already been seen for the user
    private boolean                     _haveSeenGlobalNews;

    private AsyncHttp                   _asyncHttp;
    private boolean                     _isFetching;
    private boolean                     _isPosting;
    private boolean                     _backgroundThreadRunning;

    private static final int MAX_ALLOWED_POSTERS = 2;
    
    private static final String KChallengeSubstring = "/challenge_start?challengeID=";
    private static final String KBasicControllerUIDescFile = "splash.cuid";
    private static final String KSplashBannerFile = "advert_global.img";
    private static final String KSeenGlobalNewsCuid = "profile.cuid";
    
    // We use these static strings to construct the url for the tabs
    private static final String KTabUrlProfile = "profile.cuid";
    private static final String KTabUrlLeaderboard = "leaderboard.cuid";
    private static final String KTabUrlAchievements = "achievements.cuid";
    private static final String KTabUrlChallenges = "challenges.cuid";
    private static final String KTabUrlGifting = "gifts_and_market.cuid";
    
    // Fetching
    
    private int cacheSize(List<AbstractServerData> cache) {
        int size = 0;
        if (cache != null) {
            size = cache.size();
        }
        return size;
    }
    
    /**
     * @return
     *      The number of items in the temporary cache
     */
    public int temporaryCacheSize() {
        return this.cacheSize(_temporaryDataCache);
    }

    
    /**
     * Remove all items from the cache which are no longer wanted.
     * Cacheable UI descriptions, the splash banner and the basic controller
     * description are kept.
     * @param cache
     *              the cache to check 
     */
    private void clearUnwantedItemsFromCache(List<AbstractServerData> cache) {
        if( (cache == null) || (cache.isEmpty()) ) {
            return;
        }
        
        // The index only advances when nothing is removed, because remove(i) shifts the next item
        // into slot i.
        for (int i = 0; i < cache.size(); ) {
            AbstractServerData toRemove = cache.get(i);
            boolean removeIt = true;
            
            // Keep items which are cacheable UI Descriptions
            if( (toRemove.type() == AbstractServerDataType.UIDescription) &&
                ((UIDescription)toRemove).isCacheControlInitial() ) {
                removeIt = false;
            }
            
            if( toRemove.url() != null ) {
                String url = toRemove.url();
                
                // Do not delete the splash banner or the basic controller description
                int index = url.lastIndexOf(KSplashBannerFile);
                // index > 0 already excludes -1; a url that starts with the file name (index 0) is
                // not kept.
                if( (-1 != index) && (index > 0) ) {
                    removeIt = false;
                } else {
                    index = url.lastIndexOf(KBasicControllerUIDescFile);
                    if( (-1 != index) && (index > 0) ) {
                        removeIt = false;
                    }
                }
            }
            
            if( removeIt ) {
                cache.remove(i);
            } else { // No remove so iterate. Item i will be the next item or length
                ++i;
            }
        }
    }
    
    /**
     * Delete those items which match the given url from the cache passed in
     * @param url
     *          the url to check
     * @param cache
     *          the cache to check 
     */
    private void clearUrlFromCache(String url, List<AbstractServerData> cache) {
        for (int i = 0; i < cache.size(); ) {
            AbstractServerData toRemove = cache.get(i);
            // Every cached item must have a non-null url or this throws.
            if( toRemove.url().equals(url ) ) {
                //Remove this item
                cache.remove(i);
            } else {
                ++i;
            }
        }
    }


    // ServerDataHttpObserver implementation
    @Override
    public void serverDataNetworkOpComplete(AbstractServerData serverData,
                                            ServerDataHttpStatus status) {
        if( DLog.isDebugLoggingEnabled()) {
            DLog.debug(TAG, "FetchManager::serverDataNetworkOpComplete is fetching = " + _isFetching);
        }
        
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - serverDataNetworkOpComplete for serverData with url " +  
                    serverData.url());
        }
        
        // Process the completed operation if necessary. We need to work out which kind
        // of data it is. If it is scheduled for postage, then it goes on the post queue; otherwise
        // it is treated as part of the general fetch process
        if(    _postQueue.contains(serverData) 
            || (PrivateSession.sharedInstance().dataStore().serverDataInPostQueue(serverData.url()))
            ) {
            if( _isPosting ) {
                postOpCompleted(serverData, status);
            }
        } else if( _isFetching ) {
            fetchOpCompleted(serverData, status);
        }
    }
    

    /**
     * The post queue and permanent cache are loaded from the data store here, so a DataStore must
     * be available on the session before construction.
     */
    public FetchManager() {
        
        DataStore store = PrivateSession.sharedInstance().dataStore();
        _haveSeenGlobalNews = store.haveSeenGlobalNews();
        _postQueue = store.allServerDataInPostQueue();
        // Items marked doNotCache are dropped from the in-memory post queue only; they remain in
        // the data store until removed elsewhere.
        removeNoCacheItemsFromPostQueue();
        _permanentDataCache = store.allServerDataFromCache();
        
        // The global-news observer is registered only if the news was not already seen;
        // onNotification removes it once the resource arrives.
        if(!_haveSeenGlobalNews) {
            NotificationCentre.sharedInstance().addObserver(
                    ServerUtils.CRYSTAL_SERVER + "/svc/" + KSeenGlobalNewsCuid,
                    this);
        }
        
        // Listen for changes to the reachability state
        NotificationCentre.sharedInstance().addObserver("Reachability", this);
    }


    /**
     * Sets the http class to do network operations
     * @param asyncHttp
     */
    public void setAsyncHttp(AsyncHttp asyncHttp) {
        _asyncHttp = asyncHttp;
    }

    public void startFetching() {
        _isFetching = true;
        processOutstandingFetches();
    }
    public void startPosting() {
        _isPosting = true;
        processOutstandingData();
    }


    /**
     * Clears pending fetches and any pending timed write; results already in flight are ignored by
     * serverDataNetworkOpComplete because _isFetching is false.
     */
    public void stopFetching() {
        _isFetching = false;
        _fetchQueue.clear();
        cancelWriteToFileTimer();
    }
    
    
    /*
     * Called when posting is no longer required
     */
    public void stopPosting() {
        _isPosting = false;
    }
    
    /**
     * Stop fetching and posting and write the permanent cache to the file system
     */
    public void close() {
        // shutting down so we no longer need to observe
        NotificationCentre.sharedInstance().removeObserver(this);

        // Stop any outstanding request as we are shutting down
        stopFetching();
        stopPosting();
        
        //Force persist on close fetching
        doWriteToFile();
    }


    /* 
     * Persist the permanent cache if it has changed. When not fetching the write is
     * delayed by a timer, otherwise it is written at once unless a timer is already pending
     */
    public void writeToFile() {

        // Change to the cache would have happened - start a timer to persist after a couple of seconds
        // This is to deal with the likely scenario that we are firing lots of requests and we get fresh 
        // server data interspersed between
        if( _permanentDataCache.size() != _cacheHighWaterMark ) {
            // While fetching with no timer pending, the write happens at once. When not fetching
            // and no timer is pending, a 3000 ms delayed write is scheduled. If a timer is already
            // pending, nothing is done and that timer writes.
            if( (_backgroundThreadRunning) || (_isFetching) ) {
                if( !_backgroundThreadRunning ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG, "FetchManager - writing while not fetching");
                    }
                    doWriteToFile();
                }
            } else {
                // We are not currently fetching anything and no timer is running so
                // start a timer to wait before we write to the file
                _backgroundThreadRunning = true;
                _writeToFileTimer = new WriteToFileTimer();
                PrivateSession.sharedInstance().runOnMainThread(_writeToFileTimer, 3000);
            }
        }
    }
        

    /**
     * Rewrites the whole store: everything is removed and then each cached item is added, so the
     * stored cache always mirrors the list at the time of the call.
     */
    private void doWriteToFile() {
        // Write out the contents of the permanent data cache
        // We delete them all and then write them all
        DataStore store = PrivateSession.sharedInstance().dataStore();
        store.removeAllServerDataFromCache();

        int len = _permanentDataCache.size();
        for (AbstractServerData abstractServerData : _permanentDataCache) {
            store.addServerDataToCache(abstractServerData);
        }

        // Record where we are at with this
        _cacheHighWaterMark = len;
        // Clearing the flag lets the next writeToFile() schedule or perform a fresh write.
        _backgroundThreadRunning = false;
    }

    
    /**
     * Clear out the permanent and temporary data caches ready for a fresh set
     * @param clearAll
     *          if true delete all items in the cache. If false then only remove
     *          unwanted entries, i.e. those on the ignore list or previous 
     *          non-initial ui descriptions     
     */
    public void clearData(boolean clearAll) {
        if( clearAll ) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - Clearing all fetch data from the caches");
            }
            _permanentDataCache.clear();
            _temporaryDataCache.clear();
        } else {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - Clearing unwanted fetch data from the caches");
            }
            clearUnwantedItemsFromCache(_permanentDataCache);
            clearUnwantedItemsFromCache(_temporaryDataCache);
        }
        
        // Reset the cache persist high-water-mark, since we have just done the same to the cache
        _cacheHighWaterMark = -1;
    }
    
    /**
     * Set a flag which indicates if data should be cleared from the server data cache
     * after our first successful connection has been made.
     */
    public void clearDataOnFirstConnection() {
    	_shouldClearOnInitialConnection = true;
    }
    
    /**
     * Remove any pending posts from the post queue which have a url containing the passed in string
     * @param partialUrl
     *          the partial url to match
     */
    public void clearPostWithPartialUrl(String partialUrl) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - clearPostWithPartialUrl " + partialUrl);
        }
        PrivateSession.sharedInstance().dataStore().removeServerDataFromPostQueueByPartialUrl(partialUrl);
        // Items with a network operation in progress stay in memory, though the data store entry
        // for them was already removed above.
        for (int i = 0; i < _postQueue.size(); ) {
            boolean remove = false;
            AbstractServerData serverData = _postQueue.get(i);
            
            if( (!serverData.networkOpInProgress()) && (serverData.url().contains(partialUrl)) ) {
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager - Removing pending post "+ serverData.url());
                }
                remove = true;
            }
            
            // Now if we should delete the item then do so
            if( remove ) {
                _postQueue.remove(i);
            } else {
                ++i;
            }
        }
    }
    
    /**
     * Remove any items from the cache which match the url given
     * @param url the url to remove
     */
    public void clearUrlFromCache(String url) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - Removing items with url:\"" + url + 
                    "\" from the fetch caches");
        }
        clearUrlFromCache(url, _permanentDataCache);
        clearUrlFromCache(url, _temporaryDataCache);
        
        // Reset the cache persist high-water-mark, since we have just done the same to the cache
        _cacheHighWaterMark = -1;
    }


    public boolean cookiesDefinedForServer() {
        // Every request of the SDK keeps its cookies in this store.
        boolean cookieDefined = false;
        URI server = URI.create(ServerUtils.CRYSTAL_SERVER);
        CookieOrigin origin = new CookieOrigin(server.getHost(), Math.max(server.getPort(), 0), "/svc/", "https".equals(server.getScheme()));
        
        for (Cookie cookie : PersistableCookieStore.instance().getCookies()) {
            // Find cookies which apply to the defined server(s) in use
            if( new BrowserCompatSpec().match(cookie, origin) ) {
                cookieDefined = true;
                break;
            }
        }

        return cookieDefined;
    }

    private void deleteItemFromCache(List<AbstractServerData> cache, AbstractServerData item) {
        if( cache != null ) {
            // Delete the item from the cache if present
            if( DLog.isDebugLoggingEnabled()) {
                DLog.debug(TAG, "Removing item with url " + item.url() + " from cache");
            }
            cache.remove(item);
        }
    }

    public void deleteItemFromTemporaryCache(AbstractServerData item) {
        deleteItemFromCache(_temporaryDataCache, item);
    }

    private void deleteItemsOfTypeInCache(List<AbstractServerData> cache, 
            Class<? extends AbstractServerData> itemClass) {
        int len = cacheSize(cache);
        List<AbstractServerData> itemsToRemove = new ArrayList<AbstractServerData>();
        
        // build a list of the items of the given type in the cache
        for (int i = 0; i < len; i++)
        {
            AbstractServerData currentItem = cache.get(i);
            if( (itemClass.isInstance(currentItem)) ) {
                itemsToRemove.add(currentItem);
            }
        }
        // Remove this temporary set of items
        for (int i = 0; i < itemsToRemove.size(); i++) {
            cache.remove(itemsToRemove.get(i));
        }
    }


    public void deleteItemsOfTypeFromTemporaryCache(
            Class<? extends AbstractServerData> itemClass) {
        deleteItemsOfTypeInCache(_temporaryDataCache, itemClass);      
    }

    
    // Listens for the global news being received and for reachability changes
    @Override
    public void onNotification(String event, Object data) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - onNotification for event " + event);
        }

        if( event.equals(ServerUtils.CRYSTAL_SERVER + "/svc/" + KSeenGlobalNewsCuid) ) {
            @SuppressWarnings("unchecked")
            FetchManagerResourceStatus status = ((Map<String, FetchManagerResourceStatus>)data).get("status");
            if( status == FetchManagerResourceStatus.ResourceAvailable) {
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager - Global news has been received");
                }
                // Indicate that we have seen the global news
                _haveSeenGlobalNews = true;
                PrivateSession.sharedInstance().dataStore().setHaveSeenGlobalNews(_haveSeenGlobalNews);
                // Only ResourceAvailable stops observing; other statuses keep the observer so a
                // later success is still recorded.
                NotificationCentre.sharedInstance().removeObserver(ServerUtils.CRYSTAL_SERVER + "/svc/" + KSeenGlobalNewsCuid, this);
                // See if we can process any of our outstanding posts now
                processOutstandingData();
            }
        } else if( event.equals("Reachability") ) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - Reachability changed");
            }
            
            // Reset all of the attempt counts back to 0
            for (AbstractServerData sd : _fetchQueue) {
                sd.setNetworkOpAttemptCount(0);
            }
            
            // Now force us to check our various fetch/posting logic
            processOutstandingFetches();
            processOutstandingData();
        }
    }
    
    
    /**
     * Prefetch the tab descriptions. The challenges and gifting tabs are only
     * prefetched if the theme capabilities name them.
     */
    public void attemptToPrefetchTabs() {
    	
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - attemptToPrefetchTabs");
        }
    	
        boolean prefetchChallengesTab = false;
        boolean prefetchGiftingTab = false;
        
        String tabsVisible = Theming.instance().themeCapsString();
        if( null != tabsVisible ){
    	    prefetchChallengesTab = tabsVisible.contains("challengestab");
    	    prefetchGiftingTab = tabsVisible.contains("giftingtab");
        }

        prefetchUrl( ServerUtils.CRYSTAL_SERVER + "/svc/" + KTabUrlProfile);
        prefetchUrl( ServerUtils.CRYSTAL_SERVER + "/svc/" + KTabUrlLeaderboard);
        prefetchUrl( ServerUtils.CRYSTAL_SERVER + "/svc/" + KTabUrlAchievements);
        if( prefetchChallengesTab ) {
        	prefetchUrl( ServerUtils.CRYSTAL_SERVER + "/svc/" + KTabUrlChallenges);
        }
        if( prefetchGiftingTab ) {
        	prefetchUrl( ServerUtils.CRYSTAL_SERVER + "/svc/" + KTabUrlGifting);
        }
    }
    
    public void prefetchUrl(String url) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - prefetchUrl " + url);
        }
        // See if we already have the item in the cache which is NOT fresh - if so then 
        // we need to force a re-fetch from the server for this item
        AbstractServerData serverData = serverDataForUrl(url);
        // A fresh cached or queued item is left as it is and nothing is fetched.
        if( (serverData == null) || (!serverData.fresh()) ) {
            // We do not have an item already in the cache or it is not fresh so we need to fetch it
            if( serverData != null ) {
                // Existing item in the cache - re-queue it
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager - have an existing item - requeue it");
                }
                queueServerData(serverData, FetchPriority.PrefetchPageLinks, 0);
            } else {
                // Item is not in the cache so we need to create a new UI Description to be fetched
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager - adding a new item for fetch");
                }
                UIDescription uiDescription = new UIDescription(url, FetchPriority.PrefetchPageLinks, 0);
                queueServerData(uiDescription, FetchPriority.PrefetchPageLinks, 0);
            }
        } else {
            // We already have a fresh item in the cache - ignore the request to fetch it
        }
    }


    /**
     * Queue a given piece of server data for fetching
     * @param serverData
     * @param priority
     * @param currentPage
     * @return the status of the newly queued resource
     */
    @Override
    public FetchManagerResourceStatus queueServerData(AbstractServerData serverData,
            FetchPriority priority, int currentPage) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - queueServerData url: " + serverData.url());
        }
        // Before we add the new data to the queue, we need to verify if it is already in the queue.
        // If it is then we just need to update it appropriately to get in the correct position.
        // If not, then we need to add it to the queue
        boolean itemFound = false;
        // Queue entries are matched by url, so a second request for the same url updates the
        // existing entry instead of adding a duplicate.
        for (AbstractServerData item : _fetchQueue) {
            if( item.url().equals(serverData.url()) ) {
                // Found! Already in the queue
                itemFound = true;
                // The queued object replaces the argument, so the caller's new object is discarded
                // and the existing one gets the new priority.
                serverData = item;
                break;
            }
        }
        
        // If we found the item in the queue then we need to update it with the new details
        // otherwise we add the item to the queue
        if(!itemFound) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - New item so adding it to the queue");
            }
            // Not found so we just add it on
            serverData.setFetchPriority(priority, currentPage);
            // Reset the attempt count and set the fact that we have no network operation underway
            // yet for this request
            serverData.setNetworkOpAttemptCount(0);
            serverData.setNetworkOpInProgress(false);
            
            _fetchQueue.add(serverData);

        } else { 
            // We have already got the item in the queue so we just need to update its priority
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - Found existing item in queue - reusing it");
            }
            serverData.setFetchPriority(priority, currentPage);
            
            // Reset the attempt count for this existing item
            serverData.setNetworkOpAttemptCount(0);
        }

        processOutstandingFetches();
        
        return statusForUrl(serverData.url());
    }


    public FetchManagerResourceStatus queueServerDataForPost(AbstractServerData serverData) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - queueServerDataForPost url: " + serverData.url());
        }
        serverData.setFetchPriority(FetchPriority.AwaitingDisplay, 0);
        // Reset the attempt count and set the fact that we have no network operation underway
        // yet for this request
        serverData.setNetworkOpAttemptCount(0);
        serverData.setNetworkOpInProgress(false);
        
        // Unlike queueServerData, there is no duplicate check here; the same url can be queued
        // more than once.
        _fetchQueue.add(serverData);
        
        processOutstandingFetches();
        
        return statusForUrl(serverData.url());
    }

    
    public void retryAllPosts() {
    	// Resetting to 0 releases posts parked at the 2-attempt limit.
    	for (AbstractServerData sd : _postQueue) {
    		sd.setNetworkOpAttemptCount(0);
    	}
    	
    	processOutstandingData();
    }
    
    
    /**
     * Schedules a piece of data for posting to the server.
     * If we are currently actively posting data then we process the data
     * @param serverData
     */
    public void scheduleDataForPost(AbstractServerData serverData) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - scheduleDataForPost " + serverData.url());
        }
        // Added to both memory and the data store, so the post survives a restart. It is only
        // processed now if posting has started.
        _postQueue.add(serverData);
        PrivateSession.sharedInstance().dataStore().addServerDataToPostQueue(serverData);
        if(_isPosting) {
            processOutstandingData();
        }
    }

    


    /**
     * looks up the server data for a given url in the caches and the fetch queue
     * @param url
     * @return the server data, or null if it is not found
     */
    @Override
    public AbstractServerData serverDataForUrl(String url) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - serverDataForUrl " + url);
        }
        AbstractServerData serverData = null;
        
            // Look for this item of data through the various caches
            // Check the permanent cache first
            if( serverData == null ) {
                for (AbstractServerData existingServerData : _permanentDataCache) {
                    if(existingServerData.url().equals(url)) {
                        // found the url cached - return it
                        if( DLog.isInfoLoggingEnabled()) {
                            DLog.info(TAG,"FetchManager - cache hit! Permanent");
                        }
                        serverData = existingServerData;
                        break;
                    }
                }
            }
    
            // If we didn't find it yet, let's check the temporary cache
            if( serverData == null ) {
                for (AbstractServerData existingServerData : _temporaryDataCache) {
                    if(existingServerData.url().equals(url)) {
                        // found the url cached - return it
                        if( DLog.isInfoLoggingEnabled()) {
                            DLog.info(TAG,"FetchManager - cache hit! Temporary");
                        }
                        serverData = existingServerData;
                        break;
                    }
                }
            }
            
            // If we didn't find it yet, then let's try the fetch queue
            if( serverData == null ) {
                for (AbstractServerData existingServerData : _fetchQueue) {
                    if(existingServerData.url().equals(url)) {
                        // found the url cached - return it
                        if( DLog.isInfoLoggingEnabled()) {
                            DLog.info(TAG,"FetchManager - cache hit! Fetch Queue");
                        }
                        serverData = existingServerData;
                        break;
                    }
                }
            }
            
            if( (serverData == null) && DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG,"FetchManager - cache miss!");
            }
        return serverData;
    }
    
    
    /**
     * Cached data that is available counts as available, even while a refresh is queued; a url
     * still in the fetch queue is updating until its attempts run out.
     */
    public FetchManagerResourceStatus statusForUrl(String url) {
        for (List<AbstractServerData> cache : Arrays.asList(_permanentDataCache, _temporaryDataCache)) {
            for (AbstractServerData data : cache) {
                if (data.url().equals(url) && data.dataAvailable()) {
                    return FetchManagerResourceStatus.ResourceAvailable;
                }
            }
        }
        for (AbstractServerData data : _fetchQueue) {
            if (data.url().equals(url) && data.networkOpAttemptCount() < AsyncHttp.KMaxAttempts) {
                return FetchManagerResourceStatus.ResourceUpdating;
            }
        }
        return FetchManagerResourceStatus.ResourceUnavailable;
    }


    public AbstractServerData serverDataInTemporaryCache(int index) {
        return serverDataInCache(_temporaryDataCache, index);
    }


    /**
     * Returns null rather than throwing for a null cache or an index outside 0..size-1.
     */
    private AbstractServerData serverDataInCache(List<AbstractServerData> cache, int index) {
        AbstractServerData result = null;
        if( (cache != null) && (index >= 0) && 
            (index < cache.size())) {
            result = cache.get(index);
        }
        return result;
    }


    /* 
     * Try to process any outstanding downloads
     */
    private void processOutstandingFetches() {
        // Before we start, let's cache everything (if it isn't already)
        writeToFile();
        
        // Now process the queued items if there are any
        if( (_fetchQueue == null) || (_fetchQueue.size() == 0) ) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - processOutstandingFetches not bothering as nothing to process");
            }
        } else {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - processOutstandingFetches has items in the fetch queue - processing");
            }
            // Need to sort the results so that we get the highest priority items fetched first.
            Collections.sort(_fetchQueue);
            for (AbstractServerData ssd : _fetchQueue) {
                // now kick off the item for fetching
                _asyncHttp.processData(ssd);
            }
        }
    }
    
    
    /* 
     * Called when a fetch operation has completed on a piece of server data
     * If there is some data then it is added to the appropriate cache
     * We also need to notify any observers of this piece of data that things have changed
     */
    private void fetchOpCompleted(AbstractServerData serverData, ServerDataHttpStatus status) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - fetchOpCompleted for serverData with url " + 
                    serverData.url() + " and status " + status);
        }
        
        if( status == ServerDataHttpStatus.ErrorNone ) {
            String updatedUrl = null;
            
            // See if this a fetch of old data as we should delete out the old data if it is
            if( (_haveClearedOnInitialConnection == false) && (_shouldClearOnInitialConnection) ) {
            	if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager - need to clear old data out");
                }
                clearData(true);
                _haveClearedOnInitialConnection = true;
                _shouldClearOnInitialConnection = false;
            }
            
            if( serverData.updatedDataAvailable()) {
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager - serverData.updatedDataAvailable() return true");
                }
                // Data has been fetched (probably from the network) and it is new or changed. This 
                // needs to be added to the cache
                AbstractServerData updatedServerData = serverData.serverDataFromUpdatedData();
                updatedServerData.setFresh(true);
                updatedServerData.setSourceUrl(serverData.sourceUrl());
                
                
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager.fetchOpCompleted() JSON Data returned for original url " + 
                        updatedServerData.url() + " with redirect url " +
                        updatedServerData.redirectUrl());
                }
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager.fetchOpCompleted() Data body is " + 
                        updatedServerData.JsonRepresentation(false));
                }
                
                // Clear the old data for this url from the caches
                clearUrlFromCache(serverData.url());

                // Add the last updated server data to an appropriate cache. Basically if it is normally global - add to perm, else temp
                if( (updatedServerData.type() == AbstractServerDataType.UIDescription) && !updatedServerData.doNotCache() ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG,"FetchManager - New server data is UIDescription");
                    }
                    // Depending on whether this is an initial ui description type, we add it to the permanent
                    // or temporary data cache
                    if( ((UIDescription)updatedServerData).isCacheControlInitial() ) {
                        if( DLog.isInfoLoggingEnabled()) {
                            DLog.info(TAG,"Adding ui description with url " + serverData.url() + " to permenant cache");
                        }
                        _permanentDataCache.add(updatedServerData);
                    } else {
                        if( DLog.isInfoLoggingEnabled()) {
                            DLog.info(TAG,"Adding ui description with url " + serverData.url() + " to temporary cache");
                        }
                        _temporaryDataCache.add(updatedServerData);
                    }
                    
                } else if( updatedServerData.type() == AbstractServerDataType.ImageData ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG,"FetchManager - New server data is ImageData");
                    }
                    // Only selected image data goes into the permanent cache
                    if( imageDataShouldBeInPermanentCache((ImageData)updatedServerData) ) {
                        _permanentDataCache.add(updatedServerData);
                    } else {
                        _temporaryDataCache.add(updatedServerData);
                    }
                    
                } else if( updatedServerData.type() == AbstractServerDataType.PlayerData ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG,"FetchManager - New server data is PlayerData");
                    }
                    // For now player data goes in the temporary cache only
                    _temporaryDataCache.add(updatedServerData);
                    
                } else if( updatedServerData.type() == AbstractServerDataType.Leaderboard ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG,"FetchManager - New server data is LeaderboardData");
                    }
                    // For now leaderboard data goes in the temporary cache only
                    _temporaryDataCache.add(updatedServerData);
                    
                } else if( updatedServerData.type() == AbstractServerDataType.Achievement ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG,"FetchManager - New server data is AchievementData");
                    }
                    // For now achievement data goes in the temporary cache only
                    _temporaryDataCache.add(updatedServerData);
                    
                } else if( updatedServerData.type() == AbstractServerDataType.PurchaseNonce ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG,"FetchManager - New server data is PurchaseNonce");
                    }
                    // For now purchase nonce data goes in the temporary cache only
                    _temporaryDataCache.add(updatedServerData);
                    
                } else if( updatedServerData.type() == AbstractServerDataType.Affiliate ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG,"FetchManager - New server data is AffiliateData");
                    }
                    // For now affiliate data goes in the temporary cache only
                    _temporaryDataCache.add(updatedServerData);
                }

                updatedUrl = updatedServerData.url();

                // Writing to the file actually deletes all data in the file and then writes the current cached items.
                this.writeToFile();
                
            } else if( serverData.dataAvailable() ) {
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager - serverData.dataAvailable() returned true");
                }
                // Data has been obtained from the cached version as it is fresh and needs adding to be a fresh entity if possible
                serverData.setFresh(true);
                updatedUrl = serverData.url();
                // We need to add the server data to the appropriate cache
                // Depending on whether this is an initial ui description type, we add it to the permanent
                // or temporary data cache respectively
                // There is also a time when what was a permanent UI Description could now become a 
                // temporary one so we anticipate for it now. If it already exists in the permanent cache, 
                // it will be replaced by the one in the temporary cache
                if( serverData instanceof UIDescription ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG,"FetchManager - server data is UIDescription");
                    }
                    
                    clearUrlFromCache(serverData.url());
                   
                    if( ((UIDescription)serverData).isCacheControlInitial()) {
                        _permanentDataCache.add(serverData);
                    } else {
                        _temporaryDataCache.add(serverData);
                    }                        
                    
                } else if( serverData instanceof ImageData ){
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG,"FetchManager - server data is ImageData");
                    }
                    // Image data from this path always goes into the temporary cache
                    _temporaryDataCache.add(serverData);
                } else {
                    if( DLog.isWarningLoggingEnabled()) {
                        DLog.warning(TAG,"FetchManager - New data of wrong type");
                    }
                }
            }
            
            // Now delete it from the queue
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - removing server data with url \"" + serverData.url() + "\" from the fetch queue");
            }
            // Removal happens only on ErrorNone; failed fetches stay queued and are retried by the
            // processOutstandingFetches() at the end.
            _fetchQueue.remove(serverData);
                    
            // raise the appropriate notification - using the url as part of the notification name - first
            // copy the required fields into a new hashmap
            if(updatedUrl != null ) {
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager - sending notification for url: " + updatedUrl);
                }
                Map<String, Object> info = new LinkedHashMap<String, Object>();
                info.put("url", updatedUrl);
                // Now assign the current status into the details
                FetchManagerResourceStatus resourceStatus = statusForUrl(serverData.url());
                info.put("status", resourceStatus);
                
                if( serverData.shouldPost() ) {
                    info.put("waspost", true);
                }
                
                String redirectUrl = serverData.redirectUrl();
                if( !StringUtils.isNullOrEmpty(redirectUrl) ) {
                    info.put("redirecturl", redirectUrl);
                }
                
                // Send out the update for the given url
                NotificationCentre.sharedInstance().raiseNotification(updatedUrl, info);
            }
            
        } else if( status == ServerDataHttpStatus.ErrorNoLongerAvailble ) {
            // If we receive a ServerDataHttpStatus.ErrorNoLongerAvailble response back, then
            // we should remove all entries from the caches and the fetch queue
            
        	// But before then check to see if we have a special case for a challenge server data
        	// as we get a good reason for this and can notify the listener
        	String challengeUrl = "";
        	
        	// The assignment inside the condition captures the url for the notification below.
        	// Challenge-start urls return early: they are not cleared from caches or the fetch
        	// queue and do not trigger processOutstandingFetches().
        	if ( ( (challengeUrl = serverData.url()).lastIndexOf(KChallengeSubstring) ) >= 0 )
			{
				if( DLog.isInfoLoggingEnabled()) {
					DLog.info(TAG, "FetchManager - got no longer available for challenge server data");
				}
				// we may have some updated data - if so then add it to the temporary cache
				if (serverData.updatedDataAvailable())
				{
					if( DLog.isInfoLoggingEnabled()) {
						DLog.info(TAG, "FetchManager - updated data for challenge start " + challengeUrl);
					}
					AbstractServerData updatedServerData = serverData.serverDataFromUpdatedData();
					// The updated challenge data goes in the temporary cache without setFresh or
					// setSourceUrl, unlike the ErrorNone path.
					_temporaryDataCache.add(updatedServerData);
				}
				
				if( DLog.isInfoLoggingEnabled()) {
					DLog.info(TAG, "FetchManager - sending notification for url: " + challengeUrl);
				}
				// Having possibly had some new data we still want to notify with the challenge url and
				// show that the resource is now available
				Map<String, Object> info = new LinkedHashMap<String, Object>();
				info.put("url", challengeUrl);
				info.put("status", FetchManagerResourceStatus.ResourceAvailable);
				
				NotificationCentre.sharedInstance().raiseNotification(challengeUrl, info);
				return;
                
			}            

			if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - got no longer available for \"" + serverData.url() + "\" - removing it from all caches and queues");
            }
            
            // Clear it from the perm and temp caches and the fetch queue
            clearUrlFromCache(serverData.url(), _permanentDataCache);
            clearUrlFromCache(serverData.url(), _temporaryDataCache);
            clearUrlFromCache(serverData.url(), _fetchQueue);
            
            // Reset the cache persist high-water-mark, since we have just done the same to the cache
            _cacheHighWaterMark = -1;
            
        } else if( status == ServerDataHttpStatus.ErrorBadRequest ) {
        	if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - got bad request for: " + serverData.url());
            }
        	// Clean up handled elsewhere - just notify our observers
        	Map<String, Object> info = new LinkedHashMap<String, Object>();
            info.put("url", serverData.url());
            
            // Now assign the current status into the details
            info.put("status", FetchManagerResourceStatus.BadRequest);
            
            NotificationCentre.sharedInstance().raiseNotification(serverData.url(), info);
            // Returns without processOutstandingFetches(), so a bad request does not restart the
            // fetch loop; the item is not removed from the fetch queue here.
            return;
        } else {
            // For anything which isn't a valid response then check for maximum number of attempts made and alert the listener
            if( serverData.networkOpAttemptCount() == AsyncHttp.KMaxAttempts) {
                if( DLog.isInfoLoggingEnabled()) {
                    DLog.info(TAG, "FetchManager - hit max attempts for: " + serverData.url());
                }
                // Here if the data already exists then we don't really need to worry
                // that an attempt to update it has failed but equally - we do like to know that
                // it is /still/ not available as we expected it to be.
                Map<String, Object> info = new LinkedHashMap<String, Object>();
                info.put("url", serverData.url());
                
                // Now assign the current status into the details
                info.put("status", statusForUrl(serverData.url()));
                NotificationCentre.sharedInstance().raiseNotification(serverData.url(), info);
            }
        }
        
        // Try to process any more outstanding fetches
        processOutstandingFetches();        
    }

    /**
     * True when the image asks for the permanent cache, or when its url contains the splash
     * banner file name. Null image data returns false.
     */
    private boolean imageDataShouldBeInPermanentCache(ImageData imageData) {
        boolean shouldAdd = (imageData != null) && imageData.placeInPermanentCache();
        if( (imageData != null) && (!imageData.placeInPermanentCache()) ) {
            String url = imageData.url();
            // Only if we have the file but cannot place in permanent cache
            // then we need to check also that it is the basic splash banner
            // as we do know that we would like to keep that
            int index = url.lastIndexOf(KSplashBannerFile);
            // Unlike clearUnwantedItemsFromCache, an index of 0 counts as a match here.
            if(index >= 0) {
                shouldAdd = true;
            }
        }
        
        return shouldAdd;
    }

    /**
     * Post completions are the only place the posting loop is restarted after a result, so every
     * outcome ends in processOutstandingData(). Statuses not listed leave the item queued with its
     * attempt count unchanged.
     */
    private void postOpCompleted(AbstractServerData serverData, ServerDataHttpStatus status) {
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - postOpCompleted for serverData with url " +
                    serverData.url() + " and status " + status);
        }
        
        // Remove the item from the post queue if (either)....
        if( status == ServerDataHttpStatus.ErrorNone ) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - no error so removing \"" + serverData.url() + "\" from the post queue");
            }
            _postQueue.remove(serverData);
            PrivateSession.sharedInstance().dataStore().removeServerDataFromPostQueue(serverData.url());
            
        // Post returned a not found error so delay it by marking it as having used all its attempts
        } else if( status == ServerDataHttpStatus.ErrorResourceNotFound ) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - not found so delaying until next time we post");
            }
            // An attempt count of KMaxAttempts makes processOutstandingData() skip the item; it
            // stays queued until retryAllPosts() resets the count to 0.
            serverData.setNetworkOpAttemptCount(AsyncHttp.KMaxAttempts);
            
        // Server returned a null redirect  - player needs to log in - so delay this
        // until the player has logged in
        } else if( status == ServerDataHttpStatus.ErrorNullPostRedirect ) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - not Logged in so delaying until next time");
            }
            // Same deferral as the not-found case: the count of KMaxAttempts parks the post until
            // retryAllPosts() clears it.
            serverData.setNetworkOpAttemptCount(AsyncHttp.KMaxAttempts);
            
        // The resource is not available so pull it from the post queue
        } else if( status == ServerDataHttpStatus.ErrorNoLongerAvailble) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - no longer available so removing \"" + serverData.url() + "\" from the post queue");
            }
            removePostDataWithUrl(serverData.url());
        }

        // Reset the number of allowed posters
        if(_allowedPosters > MAX_ALLOWED_POSTERS) {
            _allowedPosters = MAX_ALLOWED_POSTERS;
        }
        
        // Now try the whole re-starting of posting
        processOutstandingData();      
    }


    /**
     * The index advances only when nothing is removed, because remove(i) shifts the next item into
     * slot i.
     */
    private void removeNoCacheItemsFromPostQueue() {
        for (int i = 0; i < _postQueue.size();) {
            AbstractServerData sd = _postQueue.get(i);
            if( sd.doNotCache()) {
                _postQueue.remove(i);
            } else {
                ++i;
            }
        }
    }


    private void removePostDataWithUrl(String url) {
        // The store is cleared first, so the persisted post is dropped even if the in-memory queue
        // is empty.
        PrivateSession.sharedInstance().dataStore().removeServerDataFromPostQueue(url);
        if( (_postQueue != null) && (!_postQueue.isEmpty()) ) {
            for( int i=0; i < _postQueue.size();) {
                AbstractServerData serverData = _postQueue.get(i);
                boolean delete = false;
                if(serverData.url().equals(url)) {
                    delete = true;
                }
                
                if(delete) {
                    _postQueue.remove(i);
                } else {
                    ++i;
                }
            }
        }
        
    }


    private void processOutstandingData() {
        // The item fields of the loop below must be set; the return here also skips the
        // reachability check.
        if( (_postQueue == null) || (_postQueue.isEmpty())) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - processOutstandingData not bothering as nothing to process");
            }
            
            return;
        }
        if( DLog.isInfoLoggingEnabled()) {
            DLog.info(TAG, "FetchManager - processOutstandingData has items in the post queue - processing");
        }
        
        // We will only attempt to run the process outstanding data if we have an active network
        // connection state
        if( PrivateSession.sharedInstance().reachability().status() != ReachabilityStatus.NoConnection ) {
            // We have a connection so we can try posting
            
            LoginHandler loginHandler = PrivateSession.sharedInstance().loginHandler();
            
            // Reset the number of posters allowed for this pass
            _allowedPosters = MAX_ALLOWED_POSTERS;
            for (AbstractServerData serverData : _postQueue) {
                if( DLog.isDebugLoggingEnabled()) {
                    DLog.debug(TAG, "FetchManager - processingOutstandingData _allowedPosters = " + _allowedPosters);
                }
                // Have we reached our limit of posters yet?
                if( _allowedPosters <= 0 ) {
                    if( DLog.isDebugLoggingEnabled()) {
                        DLog.debug(TAG, "FetchManager - processingOutstandingData - no more posters allowed");
                    }
                    return;
                }
                
                // Check if we have hit the maximum number of posting attempts
                if( serverData.networkOpAttemptCount() >= AsyncHttp.KMaxAttempts ) {
                    if( DLog.isDebugLoggingEnabled()) {
                        DLog.debug(TAG, "FetchManager - processingOutstandingData - already at max attempts for : " + serverData.url());
                    }
                    continue;
                }
                
                // if the user is not logged in and the item is a null post then do not attempt to deal with it yet - we need to wait until the player
                // is finally logged in
                if( (serverData.type() == AbstractServerDataType.NullPost) && (loginHandler.isUserLoggedIn() == false) ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG, "FetchManager - User not Logged in - postponing post of achievement/leaderboard data");
                    }
                    continue;
                }
                
                // Do not post analytic data until the TOS is accepted
                if( (serverData.type() == AbstractServerDataType.AnalyticData) && (loginHandler.isUserTOSAccepted() == false) ) {
                    if( DLog.isInfoLoggingEnabled()) {
                        DLog.info(TAG, "FetchManager - Global News not seen - postponing post of analytic data");
                    }
                    continue;
                }

                // Is there a network operation in progress yet on this item?
                if( serverData.networkOpInProgress() ) {
                    if( DLog.isDebugLoggingEnabled()) {
                        DLog.debug(TAG, "FetchManager - processingOutstandingData - item is currently posting");
                    }
                    // Currently processing on this
            
                    // decrement the number of posters available
                    --_allowedPosters;
                       
                } else {            
                    if( DLog.isDebugLoggingEnabled()) {
                        DLog.debug(TAG, "FetchManager - processingOutstandingData - item will now be processed");
                    }
                    // We have not yet got a network post in progress for this item - process it
                    _asyncHttp.processData(serverData);
            
                    // decrement the number of posters available
                    --_allowedPosters;
                }
            }
        }
        else {
            if( DLog.isInfoLoggingEnabled() ) 
            	DLog.info(TAG, "Fetchmanger - processOutstandingData - server not reachable, waiting for updates");
        }
    }
    
    /**
     * Cancelling clears the pending flag, so the next writeToFile() can start a new timer or write
     * at once.
     */
    public void cancelWriteToFileTimer() {
        
        if( _writeToFileTimer != null ) {
            if( DLog.isInfoLoggingEnabled()) {
                DLog.info(TAG, "FetchManager - cancelling writeToFileTimer");
            }
            PrivateSession.sharedInstance().cancelMainThreadItem(_writeToFileTimer);
            
            _writeToFileTimer = null;
            _backgroundThreadRunning = false;
        }
    }
}
