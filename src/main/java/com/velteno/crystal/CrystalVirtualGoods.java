package com.velteno.crystal;

import com.velteno.crystal.serverdata.PlayerData;

import java.util.Map;
import java.util.Set;

/**
 * This class is for use in handling the Virtual Goods accounts for a game.
 * 
 *
 */
public class CrystalVirtualGoods
{
	/**
	 * The delegate is static, so one listener is shared by every CrystalVirtualGoods instance.
	 * Both setUnityDelegate and setDelegate replace it.
	 */
	private static CrystalVirtualGoodsDelegate _delegate;

    /**
     * Sets the shared delegate that is notified of virtual goods updates.
     * 
     * @param delegate A delegate obeying the CrystalVirtualGoodsDelegate protocol
     */
	public static void setUnityDelegate(CrystalVirtualGoodsDelegate delegate)
	{
		_delegate = delegate;
	}

    /**
     * Conveniences method will return a list of all the virtual currencies held against the player
     * For currencies not already owned it will return no value.
     *
     * @return All currencies, and their quantities, held against the player
     */
	public Map<String, Double> balances()
    {
		PlayerData playerData = PrivateSession.sharedInstance().crystalPlayer().playerData();
		// This returns null, not an empty map, until player data has been loaded.
		return (playerData != null) ? playerData.balances() : null ;
    }

	/**
	 * Called after a player update finishes. The goods and balances are read fresh at this point,
	 * so they may be null when no player data exists.
	 */
	protected void crystalPlayerUpdateFinished(boolean success) 
	{
		if (_delegate != null)
		{
			_delegate.crystalVirtualGoodsInfoUpdated(success, this.goods(), this.balances());
		}
	}

    /**
     * Conveniences method will return a list of all virtual goods the player has against the
     * player. For items not already owned it will return no value.
     *
     * @return All goods, and their quantities, that are held against the player
     */
	public Map<String, Double> goods()
    {
		PlayerData playerData = PrivateSession.sharedInstance().crystalPlayer().playerData();
		return (playerData != null) ? playerData.goods() : null ;
    }

    /**
     * Convenience method will indicate whether the player has just been updated
     *
     * @return Whether the update method is upto date
     */
	public boolean infoIsUptoDate()
    {
		// The result is true only in the Updated state; every other update state counts as not up
		// to date.
		return (PrivateSession.sharedInstance().crystalPlayer().updateState() == PlayerUpdateState.Updated);
    }

    /**
     * Posts a particular balance state to your accleerator server.
     * @param balances A Dictionary of the currency balances you wish to post
     */
	public void postBalances(Map<String, Double> balances)
    {
		postGoodsAndBalances(null, balances);
    }

    /**
     * Posts a particular goods list to your accelerator server.
     *
     * @param goods A Dictionary of the good quantities you wish to post
     */
	public void postGoods(Map<String, Double> goods)
    {
		postGoodsAndBalances(goods, null);
    }

    /**
     * Posts a particular goods and balance state to your server
     * 
     * @param goods A Dictionary of the goods quantities to post
     * @param balances A Dictionary of the currency balances to post
     */
	public void postGoodsAndBalances(Map<String, Double> goods, Map<String, Double> balances)
    {
		// A null map is not set, so the posted PlayerData leaves that part out instead of sending
		// it empty.
		PlayerData playerData = new PlayerData(null);
		if (goods != null) playerData.setGoods(goods);
		if (balances != null) playerData.setBalances(balances);
		PrivateSession.sharedInstance().crystalPlayer().postPlayerData(playerData);
    }

    /**
     * Sets the delegate that method calls will be heard and responded to if they exist
     * 
     * @param delegate A delegate obeying the CrystalVirtualGoodsDelegate protocol
     */
	public void setDelegate(CrystalVirtualGoodsDelegate delegate)
    {
		_delegate = delegate;
    }

    /**
     * Determines which goods are exclusively available to the player identified by
     * the given playerIdentifier. Any goods that are specifically excluded will be
     * filtered out of the final fetched product list.
     *
     * For any goods not mentioned in the list of goods, including those that are new
     * it will display the goods to all players.
     *
     * This method is best used after you have retrieving the list of products on the
     * CrystalVirtualGoods fetch products list. These can then be added to the
     * GoodsXML for purchase in the app
     *
     * @param goods A Set of good IDs that are locked against the current player
     */
	public void setLockedGoods(Set<String> goods)
    {
		PrivateSession.sharedInstance().dataStore().setLockedGoods(goods);
    }

    /**
     * Starts the updating cycle for retrieving the player information
     */
	public void startUpdating() {
		PrivateSession.sharedInstance().crystalPlayer().startUpdating();
	}
	
    /**
     * Forces a new info fetch which will notify it's delegate of any changes that occurred.
     * It will go through the standard updating process, which can take up to one minute, manual setup
     * is not required during normal game play.
     */
	public void updateNow()
    {
		PrivateSession.sharedInstance().crystalPlayer().updatePlayerInfo();
    }
}
