/*
 * Tracks the signed-in (UI activated) and terms-accepted flags in the session data store, along
 * with a timer that marks the first activation in a 12-hour window. It also resets session state
 * when the player signs out or switches. Reads always reload from the store and refresh the cache
 * fields. Writes reach the store only when the cache is empty or differs from the new value. First
 * activation and terms acceptance restart posting through the fetch manager.
 */
package com.velteno.crystal;

import com.velteno.crystal.form.FormModelHeap;

import java.util.Date;

public class LoginHandler {

	
	/**
	 * 1000 * 60 * 60 * 12 = 43,200,000 ms.
	 */
	private static final long TimeInterval12Hours = 1000 * 60 * 60 * 12;
	
	private Boolean _activatedUiCache = null;
	private Boolean _tosAcceptedCache = null;
	
	private boolean activatedUiProxy() {
		_activatedUiCache = PrivateSession.sharedInstance().dataStore().uiActivated();
		return _activatedUiCache;		
	}
	
	private void kickOffRetryOnCommsManagers() {
		PrivateSession.sharedInstance().fetchManager().retryAllPosts();
		PrivateSession.sharedInstance().fetchManager().startPosting();
	}
	
	/**
	 * Skips the store write when the cached value already matches.
	 */
	private void setAcivatedUiProxy(boolean activated) {
		/**
		 * Save to Store.
		 */
		
		if ((_activatedUiCache == null) || (_activatedUiCache.booleanValue() != activated) ) {
			_activatedUiCache = activated;
			PrivateSession.sharedInstance().dataStore().setUiActivated(activated);
		}
	}

	private void setTosAcceptedProxy(boolean accepted) {
		// XOR is true when the cached and new values differ. For example, cached true and accepted
		// false gives true, so the new value is stored.
		if ((_tosAcceptedCache == null) || (_tosAcceptedCache ^ accepted) ) {
			_tosAcceptedCache = accepted;
			PrivateSession.sharedInstance().dataStore().setTosAccepted(accepted);			
		}
	}
	
	private boolean tosAcceptedProxy() {
		_tosAcceptedCache = PrivateSession.sharedInstance().dataStore().tosAccepted();
		return _tosAcceptedCache;
	}
	
	public boolean isFirstUiActivationToday() {
		Long timer = PrivateSession.sharedInstance().dataStore().uiActivatedTimer();
		if (timer != null) {
			Date currentTime = new java.util.Date();
			// With a timer of 1000 and a current time of 43,201,001 the difference is 43,200,001,
			// which is greater than 43,200,000, so this returns true. Exactly 12 hours returns
			// false, and with no timer stored it returns true.
			return (currentTime.getTime() - timer) > TimeInterval12Hours;
		}
		else { return true; }
	}
	
	public boolean isUserLoggedIn()
	{
		return activatedUiProxy();
	}
	
	public boolean isUserTOSAccepted()
	{
		return tosAcceptedProxy();
	}
	
	/**
	 * Passing false while still "first today" stamps the current time. Passing true while not
	 * first clears the timer so the next check returns true. All other cases leave the timer
	 * alone.
	 */
	public void setIsFirstUiActivationToday(boolean isFirst) {
		if (!isFirst && isFirstUiActivationToday()) {
			Date currentTime = new java.util.Date();
			PrivateSession.sharedInstance().dataStore().setUiActivatedTimer(currentTime.getTime());
		}
		else if (isFirst && !isFirstUiActivationToday()) {
			PrivateSession.sharedInstance().dataStore().setUiActivatedTimer(null);
		}
	}
	public void tosWereAccepted()
	{
		setTosAcceptedProxy(true);
		kickOffRetryOnCommsManagers();
	}
	
	public void tosWereDeclined()
	{
		setTosAcceptedProxy(false);
	}
	
	public void uiHasBeenActivated()
	{
		// Retries are kicked off only on the first activation, after the activation flag is
		// saved, so the posts held until the player signed in go too.
		if (!activatedUiProxy()) {
			// activatedUiProxy has just loaded false into the cache, so this call always reaches
			// the store.
			setAcivatedUiProxy(true);
			kickOffRetryOnCommsManagers();
		}
	}
	/**
	 * Unlike userWasSwitched, this leaves the activation timer untouched.
	 */
	public void userWasSignedOut()
	{
		
		PrivateSession.sharedInstance().achievementBuffer().clearBuffer(); /** Flush buffer */
		PrivateSession.sharedInstance().crystalLeaderboards().clearBuffer(); /** Flush buffer */
		PrivateSession.sharedInstance().dataStore().setChallengeID(null);
		PrivateSession.sharedInstance().dataStore().setChallengeConfig(null);
		setTosAcceptedProxy(false);
		PrivateSession.sharedInstance().crystalPlayer().updatePlayerInfo();
		PrivateSession.sharedInstance().fetchManager().clearData(true);
		FormModelHeap.instance().clear();
	}
	
	public void userWasSwitched()
	{
		PrivateSession.sharedInstance().achievementBuffer().clearBuffer(); /** Flush buffer */
		PrivateSession.sharedInstance().crystalLeaderboards().clearBuffer(); /** Flush buffer */
		PrivateSession.sharedInstance().dataStore().setChallengeID(null);
		PrivateSession.sharedInstance().dataStore().setChallengeConfig(null);
		setTosAcceptedProxy(false);
		PrivateSession.sharedInstance().crystalPlayer().updatePlayerInfo();
		PrivateSession.sharedInstance().fetchManager().clearData(true);
		FormModelHeap.instance().clear();
		// This stamps the timer if none is active, so the switched player's next 12 hours do not
		// count as a first activation.
		setIsFirstUiActivationToday(false);
	}
}
