/*
 * Carries an opaque context object that serves both as the client's connection spec and as the
 * request info the connection manager passes to the managed connection factory. Either constructor
 * or setContextInfo may supply the object, and it may be null.
 */
package com.draleza.cci;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

public class TCAConnectionSpec implements ConnectionSpec, ConnectionRequestInfo {
    Object contextInfo;

    public TCAConnectionSpec(Object contextInfo) {
        this.contextInfo = contextInfo;
    }
    public TCAConnectionSpec() {
    }

    public void setContextInfo(Object o) { 
        this.contextInfo = o; 
    }
    public Object getContextInfo() { return contextInfo; }

    public boolean equals(Object o) {
        if(!(o instanceof TCAConnectionSpec))
            return false;
        o = ((TCAConnectionSpec) o).contextInfo;
        if(o == null && contextInfo == null)
            return true;
        if(o == null && contextInfo != null || o != null && contextInfo == null)
            return false;
        return contextInfo.equals(o);
    }

    public int hashCode() { return contextInfo == null ? 0 : contextInfo.hashCode(); }
};
