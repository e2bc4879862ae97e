/*
 * Callback reporting whether a player profile update succeeded.
 */
package com.velteno.crystal;

public interface CrystalPlayerDelegate {
    void crystalPlayerInfoUpdated(boolean success, CrystalPlayer sender);
}
