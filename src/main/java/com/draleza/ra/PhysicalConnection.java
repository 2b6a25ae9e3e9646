/*
 * Wraps one network link to a remote application at a host and port, together with a cache of
 * service objects looked up on it. connect opens the link, getService resolves services through
 * it, and disconnect drops each cached service before closing the link.
 */
package com.draleza.ra;

import com.draleza.cfa.ApplicationProxy;
import com.draleza.cfa.CFAException;
import com.draleza.cfa.GenericApplication;
import com.draleza.cfa.GenericService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.resource.ResourceException;

public class PhysicalConnection {

    public PhysicalConnection(String host,int port) {
        this.host = host;
        this.port = port;
        this.connected = false;
    }

    public boolean isConnected() { 
        return connected; 
    }
    
    public void connect() throws CFAException {
        if(connected)
            disconnect();
        app = new GenericApplication();
        app.connect(host,port);
        connected = true;
    }
    
    public void disconnect() throws CFAException { 
        try {
            Iterator i = svcs.entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                ((GenericService) e.getValue()).drop();
            }
        } finally {
            svcs.clear();
            ((ApplicationProxy) app).disconnect();
            connected = false;
        }
    }

    public GenericApplication getApplication() {
        return app;
    }

    /**
     * Cache keys are lower-cased, so lookups ignore case: asking for Orders after ORDERS returns
     * the cached object, while a miss looks the name up remotely as given. A null service result
     * becomes a ResourceException and is not cached.
     */
    public GenericService getService(String svcName) throws CFAException, ResourceException {
        String svcNameLC = svcName.toLowerCase();
        if(svcs.containsKey(svcNameLC))
            return (GenericService) svcs.get(svcNameLC);
        else {
            GenericService svc = app.getService(svcName);
            if(svc == null)
                throw new ResourceException("TCA Service "+svcName+" not found");
            svcs.put(svcNameLC,svc);
            return svc;
        }
    }
    Map svcs = new HashMap();
    String host;
    int port;
    boolean connected;
    GenericApplication app;
};
