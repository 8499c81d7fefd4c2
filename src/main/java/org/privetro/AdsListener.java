package org.privetro;

/**
 * Listener handed to AdsHelper.attachListeners; it has no callbacks of its own.
 */
public interface AdsListener {
}
