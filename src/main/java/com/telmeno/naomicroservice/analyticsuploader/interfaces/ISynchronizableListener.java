/*
 * Progress callbacks for a sync run: a notice when it starts, then one outcome that carries the
 * run's message.
 */
package com.telmeno.naomicroservice.analyticsuploader.interfaces;

/**
 * Told of a Synchronizable's runs: success or failure is chosen by its didSuccess.
 */
public interface ISynchronizableListener
{
    void onSynchronizationStarted();
    void onSynchronizationSuccess(final String message);
    void onSynchronizationFailure(final String message);
}
