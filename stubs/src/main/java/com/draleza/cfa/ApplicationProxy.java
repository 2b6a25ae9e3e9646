/*
 * Stand-in for the TCA client library (com.draleza.cfa): the link to a remote application that
 * PhysicalConnection closes through disconnect.
 */
package com.draleza.cfa;

public interface ApplicationProxy {
    void disconnect() throws CFAException;
}
