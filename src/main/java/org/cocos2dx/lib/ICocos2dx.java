/*
 * Holds one mutable static File that serves as a shared slot for the asset directory.
 */
package org.cocos2dx.lib;

import java.io.File;

public class ICocos2dx {
	public static File assetPath;
}
