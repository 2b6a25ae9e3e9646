/*
 * Carries an opaque context object that serves both as the client's connection spec and as the
 * request info the connection manager passes to the managed connection factory. Either constructor
 * or setContextInfo may supply the object, and it may be null.
 */
package com.draleza.cci;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

public class TCAConnectionSpec implements ConnectionSpec, ConnectionRequestInfo {
    Object authInfo;

    public TCAConnectionSpec(Object authInfo) {
        this.authInfo = authInfo;
    }
    public TCAConnectionSpec() {
    }

    public void setContextInfo(Object o) { 
        this.authInfo = o; 
    }
    public Object getContextInfo() { return authInfo; }

    public boolean equals(Object o) {
        if(!(o instanceof TCAConnectionSpec))
            return false;
        o = ((TCAConnectionSpec) o).authInfo;
        if(o == null && authInfo == null)
            return true;
        if(o == null && authInfo != null || o != null && authInfo == null)
            return false;
        return authInfo.equals(o);
    }

    public int hashCode() { return authInfo == null ? 0 : authInfo.hashCode(); }
};
