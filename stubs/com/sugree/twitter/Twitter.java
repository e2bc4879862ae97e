package com.sugree.twitter;

/**
 * Stand-in for the Twitter sign-in client (a sign-in service that is not here).
 */
public class Twitter {
}
