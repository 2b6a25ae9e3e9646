/*
 * Application-level connection handle that shares one physical link with the managed connection
 * that created it. The constructor registers the handle with its managed connection, and close
 * removes it after notifying that connection's listeners. Cleanup on the managed side can strip
 * the physical link through invalidate. Interactions can be created only while the handle is open
 * and still holds a link; transactions and result-set info are not offered.
 */
package com.draleza.cci;

import com.draleza.ra.PhysicalConnection;
import com.draleza.ra.TCAManagedConnection;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

public class TCAConnection implements Connection {

    /**
     * Registration happens here, so a handle sits in its managed connection's set until close, or
     * a move to another managed connection, removes it.
     */
    public TCAConnection(PhysicalConnection phConn,TCAManagedConnection mgConn) throws ResourceException {
        this.managedConnection = mgConn;
        this.physConn = phConn;
        managedConnection.addTCAConnection(this);
    }

    public Interaction createInteraction() throws ResourceException {
        checkClosed();
        checkValid();
        return new TCAInteraction(this);
    }

    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException("Transactions not supported");
    }

    public ConnectionMetaData getMetaData() throws ResourceException {
        return new TCAConnectionMetaData();
    }

    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("Result sets not supported");
    }

    /**
     * A second close throws from checkClosed, so the closed event fires at most once per handle;
     * listeners are told before the handle leaves the managed connection's set.
     */
    public void close() throws ResourceException {
        checkClosed();
        closed = true;
        managedConnection.fireConnectionClosed(this);
        managedConnection.removeTCAConnection(this);
    }

    /**
     * Detaches the handle from the physical link and returns the old link; afterwards checkValid
     * throws, while the closed flag is left unchanged.
     */
    public PhysicalConnection invalidate() throws ResourceException {
        PhysicalConnection p = physConn;
        physConn = null;
        return p;
    }

    public PhysicalConnection getPhysicalConnection() {
        return physConn;
    }

    public PhysicalConnection setPhysicalConnection(PhysicalConnection c) {
        PhysicalConnection oldConn = physConn;
        this.physConn = c;
        return oldConn;
    }

    private void logInfo(String s) {
    }
    private boolean closed = false;
    void checkClosed() throws ResourceException {
        if(closed)
            throw new ResourceException("Connection is closed");
    }

    void checkValid() throws ResourceException {
        if(physConn == null)
            throw new ResourceException("Connection is invalid");    }

    private TCAManagedConnection managedConnection;
    public TCAManagedConnection getManagedConnection() { return managedConnection; }
    /**
     * Moves the handle between managed connections, leaving the old owner's set before joining the
     * new one's, so it needs a non-null current owner.
     */
    public void setManagedConnection(TCAManagedConnection c) { 
        managedConnection.removeTCAConnection(this);
        this.managedConnection = c; 
        managedConnection.addTCAConnection(this);
    }

    private PhysicalConnection physConn;
};
