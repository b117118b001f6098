/*
 * Checks that NetworkChangeHandler tracks connectivity in connectedStatus and calls its registered
 * callback only when the network returns after a loss, not on the first availability.
 */
package com.alvolor.hcframework.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvolor.hcframework.UnityHost;

import org.junit.Test;

public class NetworkChangeHandlerTest extends UnityHost {
    @Test
    public void followsTheNetworkAndCallsTheListenerOnReconnect() {
        // A one-element array lets the lambda bump a count, because a captured local must be
        // effectively final.
        int[] reconnects = {0};
        NetworkChangeHandler handler = NetworkChangeHandler.getInstance();
        handler.registerNetworkCallback(() -> reconnects[0]++);

        networkAvailable();
        assertTrue(handler.connectedStatus);
        assertEquals(0, reconnects[0]);

        networkLost();
        assertFalse(handler.connectedStatus);

        networkAvailable();
        assertTrue(handler.connectedStatus);
        assertEquals(1, reconnects[0]);
    }
}
