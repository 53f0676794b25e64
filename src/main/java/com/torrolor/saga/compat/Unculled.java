package com.torrolor.saga.compat;

/**
 * Marker interface opting an implementor out of culling.
 */
public interface Unculled {
}
