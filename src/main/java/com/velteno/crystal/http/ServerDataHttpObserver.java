/*
 * Callback for the final status of a server data network operation.
 */
package com.velteno.crystal.http;

import com.velteno.crystal.serverdata.AbstractServerData;

public interface ServerDataHttpObserver 
{
    public void serverDataNetworkOpComplete(AbstractServerData serverData, ServerDataHttpStatus finalState);
}
