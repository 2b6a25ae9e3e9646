/*
 * Holds the server address and credentials configured for the adapter, creates managed connections
 * for that address, and builds client connection factories bound to a connection manager. When no
 * manager is supplied, DefaultManager creates a new managed connection for every request, with no
 * pooling or matching. matchManagedConnections returns the first candidate whose matches accepts
 * the request, or null so the caller creates a new one.
 */
package com.draleza.ra;

import com.draleza.cci.TCAConnectionFactory;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

public class TCAManagedConnectionFactory implements ManagedConnectionFactory, Serializable {
    // Used when no container connection manager is supplied
    class DefaultManager implements ConnectionManager {
        /**
         * Each call opens its own managed connection and physical link, since nothing here keeps
         * the created connection for reuse.
         */
        public Object allocateConnection(ManagedConnectionFactory mcf,ConnectionRequestInfo cxReq)  throws ResourceException {
            ManagedConnection mc = mcf.createManagedConnection(null,cxReq);
            return mc.getConnection(null,cxReq);
        }
    }

    public Object createConnectionFactory(ConnectionManager cxManager) throws ResourceException {
        return new TCAConnectionFactory(cxManager,this);
    }

    public Object createConnectionFactory() throws ResourceException {
        return createConnectionFactory(new DefaultManager());
    }

    public ManagedConnection createManagedConnection(Subject subject,ConnectionRequestInfo cxRequestInfo) throws ResourceException {
        logInfo("TCAManagedConnectionFactory:createManagedConnection");
        // Only the configured host and port are passed on; the subject, user name and password are
        // not.
        return new TCAManagedConnection(serverName,portNumber,cxRequestInfo);
    }

    public ManagedConnection matchManagedConnections(Set connectionSet,Subject subject,ConnectionRequestInfo info) throws ResourceException {
        logInfo("TCAManagedConnectionFactory:matchManagedConnections (size="+connectionSet.size());
        Iterator it = connectionSet.iterator();
        while(it.hasNext()) {
            // The cast assumes the set holds only managed connections from this factory; any other
            // type throws ClassCastException.
            TCAManagedConnection mc = (TCAManagedConnection) it.next();
            if(mc.matches(info))
                return mc;
        }
        return null;
    }

    public void setLogWriter(PrintWriter out) throws ResourceException { 
        this.logWriter = out;
    }

    public PrintWriter getLogWriter() throws ResourceException {
        return logWriter;
    }

    public void setServerName(String svrname) {
        serverName = svrname;
    }
    
    public String getServerName() {
        return serverName;
    }
    /**
     * The port arrives as text and is parsed at once, so non-numeric input such as "80a" throws
     * NumberFormatException and leaves the previous value in place.
     */
    public void setPortNumber(String p) {
        portNumber = Integer.parseInt(p);
    }
    public String getPortNumber() {
        return Integer.toString(portNumber);
    }
    public void setUserName(String s) {
        this.userName = s;
    }
    public String getUserName() {
        return userName;
    }
    public void setPassword(String s) {
        this.password = s;
    }
    public String getPassword() {
        return password;
    }

    private void logInfo(String s) {
    }

    private String serverName;
    private int portNumber;
    private String userName;
    private String password;
    private PrintWriter logWriter;
}
