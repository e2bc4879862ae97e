/*
 * Builds the JSON body of an analytics post from the shared PrivateSession, Android build fields,
 * the default locale and GameSession data. populateWithCurrentData fills _mainDataDictionary in a
 * fixed order. Partway through it calls populateExtraSessionData, which fills the separate
 * _extraSessionDataDictionary field, and the nested object is attached only if that call left the
 * field non-null. A JSONException in the main fill is logged and stops the fill, leaving whatever
 * keys were already written. shouldPost returns true unconditionally, so every instance is marked
 * for posting.
 */
package com.velteno.crystal.serverdata;

import android.os.Build;

import com.velteno.crystal.GameSession;
import com.velteno.crystal.PrivateSession;
import com.velteno.crystal.utils.DLog;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticData extends AbstractServerData {
	/**
	 * Written under KAnalyticsVersion once the fill reaches that step.
	 */
	public static final int CurrentAnalyticsVersion = 2;

	public final static String KMinsSinceLastSession = "minssincelast";
	public final static String KLastSessionLength = "lastsessionlength";
	public final static String KCurrentSessionMins = "currentsessionmins";
	public final static String KPreferredLanguage = "preferredlang";
	public final static String KExtraSessionData = "extrasessiondata";
	public final static String KAnalyticsVersion = "analyticsversion";
	
	public final static String KOSVersion = "osversion";
	public final static String KDeviceModel = "devicemodel";
	public final static String KDeviceUname = "deviceuname";
	public final static String KConnectionType = "connection";
	public final static String KAppId = "appid";
	public final static String KAppVersion = "appversion";
	
	public final static String KUsageData = "usage";
	public final static String KClientSessionId = "clientsessionid";
	public final static String KGameSession = "gamesession";
    public static final String KGameUsageData = "gameusage";
	public final static String KImpressionData = "impression";
	
	/**
	 * Keys of the nested extra-session object; each value is read from the matching PrivateSession
	 * accessor.
	 */
	public final static String KExtraSessionPostIndex = "clientSessionPostIndex";
	public final static String KExtraSessionTimestamp = "clientSessionTimestamp";
	public final static String KExtraSessionCurrentSessLength = "currentSessionDuration";
	public final static String KExtraSessionMinsSincePosted = "minsSinceLastSessionDataPosted";
	public final static String KExtraSessionStartTimestamp = "clientSessionStartTimestamp";
	public final static String KExtraSessionMinsSinceStart = "minsSinceClientSessionStart";
	public final static String KExtraSessionIsFinalPost = "clientSessionFinalPost";
	
	public AnalyticData() {
		_type = AbstractServerDataType.AnalyticData;
		_mainDataDictionary = new JSONObject();
		_extraSessionDataDictionary = new JSONObject();

		// Uses the AchievementData priority, value 600.
		_fetchPriority = FetchPriority.AchievementData;
	}

	/**
	 * Creates the nested object if it is missing, for example after an earlier failed call, then
	 * overwrites its seven keys. On any JSONException the field is set to null, so a half-filled
	 * object is never attached by the caller.
	 */
	private void populateExtraSessionData(PrivateSession session) {
		try {
			if (_extraSessionDataDictionary == null) {
				_extraSessionDataDictionary = new JSONObject();
			}
			_extraSessionDataDictionary.put(KExtraSessionPostIndex, session.currentSessionPostIndex());
			_extraSessionDataDictionary.put(KExtraSessionTimestamp, session.currentSessionTimeStamp());
			_extraSessionDataDictionary.put(KExtraSessionCurrentSessLength, session.currentSessionDuration());
			_extraSessionDataDictionary.put(KExtraSessionMinsSincePosted, session.minutesSinceLastSessionData());
			_extraSessionDataDictionary.put(KExtraSessionStartTimestamp, session.currentSessionStartTimestamp());
			_extraSessionDataDictionary.put(KExtraSessionMinsSinceStart, session.sessionMinsSinceStart());
			_extraSessionDataDictionary.put(KExtraSessionIsFinalPost, session.isFinalSessionPost());
		} catch (JSONException e) {
			if (DLog.isErrorLoggingEnabled()) {
				DLog.error("Crystal", "AnalyticData - Failed to add item to ExtraSessionData", e);
			}
			_extraSessionDataDictionary = null;
		}
	}
	
	public void populateWithCurrentData() {
		PrivateSession session = PrivateSession.sharedInstance();
		try {
			// Each stored usage row is parsed as a JSON array string and nested in usageData. A
			// malformed row throws before any key is put, so the dictionary is left unchanged for
			// this call.
			List<String> usageArray = session.dataStore().readyToGoUsageData();
			JSONArray usageData = new JSONArray();
			for (String usageRow : usageArray) {
				usageData.put(new JSONArray(usageRow));
			}

			// Language and country codes, e.g. "en-GB"
			Locale defaultLocale = Locale.getDefault();
			String twoLetterISOLangCode = defaultLocale.getLanguage();
			String twoLetterISOCountryCode = defaultLocale.getCountry();
			// A locale with no country gives an empty country code, so the result ends in a bare
			// hyphen, for example "en-".
			String preferredLanguage = twoLetterISOLangCode + '-' + twoLetterISOCountryCode;
			
			_mainDataDictionary.put(KClientSessionId, session.sessionId());
			_mainDataDictionary.put(KUsageData, usageData);
			_mainDataDictionary.put(KOSVersion, Build.VERSION.RELEASE);
			_mainDataDictionary.put(KDeviceModel, Build.MODEL);
			_mainDataDictionary.put(KDeviceUname, Build.PRODUCT);
			_mainDataDictionary.put(KConnectionType, session.reachability().status().connectionType());
			_mainDataDictionary.put(KAppId, session.appId());
			_mainDataDictionary.put(KAppVersion, session.appVersion());
			_mainDataDictionary.put(KMinsSinceLastSession, session.minutesSinceLastSession());
			_mainDataDictionary.put(KLastSessionLength, session.lastSessionMinutes());
			_mainDataDictionary.put(KPreferredLanguage, preferredLanguage);
			
		    populateExtraSessionData(session);
			
			// A null here means the extra-session fill threw, so the KExtraSessionData key is left
			// out.
			if (_extraSessionDataDictionary != null) {
				_mainDataDictionary.put(KExtraSessionData, _extraSessionDataDictionary);
			}
			_mainDataDictionary.put(KClientSessionId, session.sessionId());
            _mainDataDictionary.put(KAnalyticsVersion, CurrentAnalyticsVersion);
			
			// Get the GameSession Data
			JSONObject gameSessionData = GameSession.sharedInstance().gameSessionAnalytics();
			// Game-session data and game usage data are each added only when present; otherwise
			// their keys are absent.
			if (gameSessionData != null) {
				_mainDataDictionary.put(KGameSession, gameSessionData);
			}

            JSONArray gameUsageData = GameSession.sharedInstance().readyToGoGameUsageData();
            if (gameUsageData != null) {
                _mainDataDictionary.put(KGameUsageData, gameUsageData);
            }

            
            // Get the Impression Data
            JSONArray impressionData = session.getImpressionData();
            // JSONObject.put with a null value removes the key, so a null impression array leaves
            // the field absent.
            _mainDataDictionary.put(KImpressionData, impressionData);

			if (DLog.isInfoLoggingEnabled()) {
				DLog.info("Crystal","AnalyticData - created data with: " + _mainDataDictionary.toString());
			}
							
			
		} catch (JSONException e) {
			if (DLog.isErrorLoggingEnabled()) {
				DLog.error("Crystal", "AnalyticData - Failed to add item to a JSONObject", e);
			}
		}
	}
	
	/**
	 * Kept across calls; each populateExtraSessionData call reuses and overwrites it.
	 */
	protected JSONObject _extraSessionDataDictionary;

	@Override
	public boolean shouldPost() {
		return true;
	}
}
