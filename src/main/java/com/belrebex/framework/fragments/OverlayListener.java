/*
 * Implemented by whatever must react when the overlay's visibility changes.
 */
package com.belrebex.framework.fragments;

/**
 * Told when the overlay opens (true) or closes (false).
 */
public interface OverlayListener
{
    void notifyOverlayUpdated(boolean overlayEnabled);
}
