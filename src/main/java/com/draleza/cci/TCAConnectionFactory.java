/*
 * Client-facing factory that turns connection requests into calls on a connection manager, which
 * in turn asks the managed connection factory for a handle. It also exposes the shared record
 * factory and adapter metadata, and stores a naming reference for directory binding.
 */
package com.draleza.cci;

import com.draleza.ra.TCAManagedConnectionFactory;

import javax.naming.Reference;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

public class TCAConnectionFactory implements ConnectionFactory {

    public TCAConnectionFactory() {
    }

    public TCAConnectionFactory(ConnectionManager cxMgr,TCAManagedConnectionFactory mcf) {
        
        this.cxMgr = cxMgr;
        this.mcf = mcf;
    }

    public Connection getConnection() throws ResourceException {
        return getConnection(null);
    }

    /**
     * Only a null spec or a TCAConnectionSpec is accepted, and the spec doubles as the request
     * info passed to the manager; any other ConnectionSpec type is rejected before the manager is
     * called.
     */
    public Connection getConnection(ConnectionSpec properties) throws ResourceException {
        if(properties == null || properties instanceof TCAConnectionSpec)
            return (Connection) cxMgr.allocateConnection(mcf,(TCAConnectionSpec) properties);
        else 
            throw new ResourceException("Unsupported ConnectionSpec class");
    }

    public RecordFactory getRecordFactory() throws ResourceException {
        return TCARecordFactory.instance();
    }

    public ResourceAdapterMetaData getMetaData() throws ResourceException {
        return new TCAResourceAdapterMetaData();
    }

    public void setReference(Reference ref) { reference = ref; }

    public Reference getReference() { return reference; }

    private Reference reference;
    private ConnectionManager cxMgr;
    private ManagedConnectionFactory mcf;
};
