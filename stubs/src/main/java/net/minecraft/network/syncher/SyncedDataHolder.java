// Stand-in of the host's API for this project: not the real host.
package net.minecraft.network.syncher;

/** What owns a {@link SynchedEntityData} and hears of its changes. */
public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
