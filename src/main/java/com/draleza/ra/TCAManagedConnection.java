/*
 * Pooled unit that owns at most one physical link and hands out lightweight connection handles
 * that share it. The link is opened on the first handle request, handles register themselves in
 * conns, and listeners registered by the pool are told when a handle closes or a call fails.
 * cleanup invalidates and forgets the registered handles so the object can be reused, while
 * destroy closes the link. After destroy, getConnection and cleanup throw.
 */
package com.draleza.ra;

import com.draleza.cci.TCAConnection;
import com.draleza.cfa.CFAException;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.LocalTransaction;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionMetaData;
import javax.security.auth.Subject;
import javax.transaction.xa.XAResource;

public class TCAManagedConnection implements ManagedConnection {

    public TCAManagedConnection(String host, int port,ConnectionRequestInfo cxReq) throws ResourceException {
        logInfo("TCAManagedConnection:<constructor>");
        this.host = host;
        this.port = port;
        this.cxReqInfo = cxReq;
    }

    boolean matches(ConnectionRequestInfo cxReq) {
        // TODO: check up-on context
        return true;
    }

    protected void finalize() {
        logInfo("TCAManagedConnection:finalize()");
    }

    public ConnectionRequestInfo getCxReqInfo() { return cxReqInfo; }

    /**
     * The subject and request info are ignored; each call returns a fresh handle on the shared
     * link.
     */
    public Object getConnection(Subject subject,ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        logInfo("TCAManagedConnection:getConnection (...)");
        checkIfDestroyed();
        return createConnectionHandle();
    }

    /**
     * A failed connect is reported to listeners with a null handle, then rethrown with the remote
     * error linked.
     */
    private TCAConnection createConnectionHandle() throws ResourceException {
        if(physConn == null) {
            physConn = new PhysicalConnection(host,port);
            try {
                logInfo("TCAManagedConnection:<actually connecting>");
                physConn.connect();
            } catch(CFAException e) {
                physConn = null;
                fireConnectionError(null);
                ResourceException re = new ResourceException("TCA Connection Failed : "+e.toString());
                re.setLinkedException(e);
                throw re;
            }
        }
        // Create new virtual TCA connection and return it
        return new TCAConnection(physConn,this);
    }

    /**
     * Idempotent: the flag is set before disconnecting, so a second call returns at once even if
     * the first disconnect threw.
     */
    public void destroy() throws ResourceException {
        logInfo("TCAManagedConnection:destroy");
        if(destroyed)
            return;
        destroyed = true;
        doDisconnect();
    }

    /**
     * physConn is cleared only after a successful disconnect, so a failed one leaves it set.
     */
    private void doDisconnect() throws ResourceException {
        if(physConn == null)
            return;
        try {
            physConn.disconnect();
            physConn = null;
        } catch(CFAException e) {
            ResourceException re = new ResourceException("TCA Disconnect Failed: "+e.toString());
            re.setLinkedException(e);
            throw re;
        }
    }
    // Issued during container pooling, returns connection to free pool
    public void cleanup() throws ResourceException {
        logInfo("TCAManagedConnection:cleanup");
        checkIfDestroyed();
        Iterator i = conns.iterator();
        while(i.hasNext()) {
            TCAConnection conn = (TCAConnection) i.next();
            conn.invalidate();
        }
        conns.clear();
        if(alwaysDisconnect)
            doDisconnect();
    }

    public void addConnectionEventListener(ConnectionEventListener l) {
        logInfo("TCAManagedConnection:addConnectionEventListener");
        listeners.add(l);
    }
    public void removeConnectionEventListener(ConnectionEventListener l) {
        logInfo("TCAManagedConnection:removeConnectionEventListener");
        listeners.remove(l);
    }
    /**
     * Rebinds a handle from another managed connection to this one: it leaves the old owner's set,
     * joins conns, and takes this object's physical link, which is null if none has been opened.
     */
    public void associateConnection(Object connection) throws ResourceException {
        logInfo("TCAManagedConnection:associateConnection");
        TCAConnection c = (TCAConnection) connection;
        c.setManagedConnection(this);
        c.setPhysicalConnection(physConn);
    }

    public XAResource getXAResource() throws ResourceException {
        throw new NotSupportedException("XA resources not supported");
    }
    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException("Local transactions not supported");
    }
    public ManagedConnectionMetaData getMetaData() throws ResourceException {
        return new TCAManagedConnectionMetaData();
    }
    public void setLogWriter(PrintWriter out) throws ResourceException {
        logWriter = out;
    }
    public PrintWriter getLogWriter() throws ResourceException {
        return logWriter;
    }
    public void addTCAConnection(TCAConnection tcaCon) {
        logInfo("TCAManagedConnection:addTCAConnection");
        conns.add(tcaCon);
    }
    public void removeTCAConnection(TCAConnection tcaCon) {
        logInfo("TCAManagedConnection:removeTCAConnection");
        conns.remove(tcaCon);
    }
    /**
     * The event is built only when the first listener is reached, so nothing is allocated if none
     * are registered, and every listener receives the same event object.
     */
    public void fireConnectionClosed(Object connHandle) {
        Iterator i = listeners.iterator();
        ConnectionEvent evt = null;
        while (i.hasNext()) {
            if (evt == null) {
                evt = new ConnectionEvent(this,ConnectionEvent.CONNECTION_CLOSED);
                evt.setConnectionHandle(connHandle);
            }
            ConnectionEventListener l = (ConnectionEventListener)i.next();
            l.connectionClosed(evt);
        }
    }
    /**
     * Same pattern as fireConnectionClosed; the handle is null when the failure happened before
     * any handle existed.
     */
    public void fireConnectionError(Object connHandle) {
        Iterator i = listeners.iterator();
        ConnectionEvent evt = null;
        while (i.hasNext()) {
            if (evt == null) {
                evt = new ConnectionEvent(this,ConnectionEvent.CONNECTION_ERROR_OCCURRED);
                evt.setConnectionHandle(connHandle);
            }
            ConnectionEventListener l = (ConnectionEventListener)i.next();
            l.connectionErrorOccurred(evt);
        }
    }

    private void logInfo(String s) {
    }

    private void checkIfDestroyed() throws ResourceException {
        if(destroyed)
            throw new ResourceException("Managed connection is closed");
    }

    private String host;
    private int port;
    private PrintWriter logWriter = null;
    private boolean destroyed = false;
    /**
     * Because both are HashSets, a listener or handle added twice is stored once.
     */
    private HashSet listeners = new HashSet();
    private HashSet conns = new HashSet();
    private PhysicalConnection physConn = null;
    private ConnectionRequestInfo cxReqInfo;
    /**
     * No method here sets it, so cleanup keeps the physical link open for the next handle.
     */
    private boolean alwaysDisconnect = false;
};
