/*
 * Affiliate server data; marketUrl() reads the payload's "url" string, giving null when the
 * payload or key is missing.
 */
package com.velteno.crystal.serverdata;

// ---- Affiliate Data ---- //
public class AffiliateData extends AbstractServerData
{
	public AffiliateData( String url )
    {
        _type = AbstractServerDataType.Affiliate;
        setUrl( url );
    }
	
	public String marketUrl()
	{
		return ( _mainDataDictionary != null ) ? _mainDataDictionary.optString( "url", null) : null;
	}
}
