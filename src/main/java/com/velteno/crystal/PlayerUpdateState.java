package com.velteno.crystal;

/**
 * The PlayerUpdateState enumerator indicates the status of a player profile.  
 * The status represents local state or its relationship with the servers state held
 * within the Crystal Platform.
 *
 */
public enum PlayerUpdateState {

    /**
     * Indicates that the <code>PlayerUpdateStatus</code> has not yet been set 
     * to a meaningful value.
     */
    Undefined,
    
    /**
     * Indicates the player profile has been unable to sync with Crystal, so the 
     * state held within it represents the locally cached data.
     */
    Unavailable,

    /**
     * Indicates the player profile is in the process of being synced with Crystal.
     */
    Updating,
    
    /**
     * Indicates the player profile is fully sync'd with Crystal. At this point local 
     * and remote state will match. 
     */
    Updated,
    
    /**
     * Indicates the player profile is out of sync with the version stored within Crystal.
     */
    OutOfDate
    
}
