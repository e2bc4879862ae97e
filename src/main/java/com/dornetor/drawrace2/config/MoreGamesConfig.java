/*
 * Holds one constant: the web address of the cross-promotion games page.
 */
package com.dornetor.drawrace2.config;

public class MoreGamesConfig {

	public static final String MORE_GAMES_URL = "http://crosspromotion.studio.example/moregames/moregames_android_drawrace2.html";
}
