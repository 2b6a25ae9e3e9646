/*
 * Reports fixed product name, version and user name strings for a managed connection.
 * getMaxConnections returns 0, which the connector contract reads as no limit or unknown.
 */
package com.draleza.ra;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

class TCAManagedConnectionMetaData implements ManagedConnectionMetaData {

    public String getEISProductName() throws ResourceException {
        return "DralezaTCA";
    }

    public String getEISProductVersion() throws ResourceException {
        return "1.0";
    }

    public String getUserName() throws ResourceException {
        return "somebody";
    }
    
    public int getMaxConnections() throws ResourceException {
        return 0;
    }
}
