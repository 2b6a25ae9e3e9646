/*
 * Stand-in for the TCA client library (com.draleza.cfa), which is not in this repo: the checked
 * exception every remote call throws. It wraps the SQLException of the HSQLDB server that plays
 * the remote application server, keeping its message.
 */
package com.draleza.cfa;

public class CFAException extends Exception {
    public CFAException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
