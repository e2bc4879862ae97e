package com.facebook.android;

/**
 * Stand-in for the Facebook sign-in client (a sign-in service that is not here): holds the app id.
 */
public class Facebook {
    private final String appId;

    /**
     * A null appId is kept here, unlike Facebook's, which throws.
     */
    public Facebook(String appId) {
        this.appId = appId;
    }
}
