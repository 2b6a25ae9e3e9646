/*
 * Reports fixed product name, version and user name strings for a connection; no value depends on
 * the connection or its credentials.
 */
package com.draleza.cci;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionMetaData;

class TCAConnectionMetaData implements ConnectionMetaData {
    public String getEISProductName() throws ResourceException {
        return "Draleza TCA";
    }

    public String getEISProductVersion() throws ResourceException {
        return "1.0";
    }

    public String getUserName() throws ResourceException {
        return "none";
    }
}
