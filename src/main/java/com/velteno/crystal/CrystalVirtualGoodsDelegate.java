package com.velteno.crystal;

import java.util.Map;

/**
 * This delegate is for use in handling the Virtual Goods accounts for a game.
 * 
 *
 */
public interface CrystalVirtualGoodsDelegate {

    /**
     * This method is called on updating the PlayerVirtualGoodsInfo is finished updating
     * 
     * @param success A boolean indicating if crystal successfully fetched and updating the info
     * @param goods A Dictionary of all virtual goods the player holds keyed against the good ID
     * @param balances A Dictionary of all virtual currency the player holds keyed against the currency ID
     */
	public void crystalVirtualGoodsInfoUpdated(boolean success, Map<String, Double> goods, Map<String, Double> balances);
}
