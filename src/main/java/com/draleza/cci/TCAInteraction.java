/*
 * Runs one named remote service call over a connection handle's physical link, converting CCI
 * records to and from the service's parameters. The service name comes from the interaction spec.
 * Input values are pushed by position or by name, the call is executed, and output parameters plus
 * any result rows are written into the output record. Access to the physical link is serialized by
 * locking on it, because several handles may share one link. Remote failures are reported to the
 * managed connection's listeners as a connection error before being rethrown.
 */
package com.draleza.cci;

import com.draleza.cfa.CFAException;
import com.draleza.cfa.GenericService;
import com.draleza.ra.PhysicalConnection;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

class TCAInteraction implements Interaction {
    public TCAInteraction(TCAConnection con) {
        this.connection = con;
    }

    public Connection getConnection() { return connection; }

    /**
     * Only drops the handle reference; the connection and its physical link stay open.
     */
    public void close() throws ResourceException {
        connection = null;
    }

    /**
     * Validity is checked before the closed flag, so a closed handle whose link was also
     * invalidated reports itself as invalid.
     */
    public boolean execute(InteractionSpec ispec,Record input,Record output) throws ResourceException {
        connection.checkValid();
        connection.checkClosed();
        if(ispec instanceof TCAInteractionSpec)  {
            String svcName = ((TCAInteractionSpec) ispec).getFunctionName();
            PhysicalConnection phys = connection.getPhysicalConnection();
            // The lock is the shared physical link, so two handles on the same link cannot
            // interleave setting parameters, executing and fetching on the cached service objects.
            synchronized(phys) {
                try {
                    GenericService svc = phys.getService(svcName);
                    // Set parameters
                    if(input instanceof IndexedRecord)  {
                        // ordinal list
                        Iterator iter = ((IndexedRecord) input).iterator();
                        // Indexed input maps list position to parameter index: a record [a, b]
                        // sets parameter 0 to a and parameter 1 to b.
                        int i = 0;
                        while(iter.hasNext()) {
                            svc.setInParam(i++,iter.next());
                        }
                    } 
                    else
                     if(input instanceof MappedRecord) {
                        // named list
                        Iterator iter = ((MappedRecord) input).entrySet().iterator();
                        while(iter.hasNext()) {
                            Map.Entry e = (Map.Entry) iter.next();
                            svc.setInParam(e.getKey().toString(),e.getValue());
                        }
                     } else
                        throw new ResourceException("Unsupported input record");
                    svc.execute();
                    // retrieve output parameters
                    if(output instanceof IndexedRecord)  {
                        IndexedRecord outRec = (IndexedRecord) output;
                        // Cleared first so it holds only this call's values: with two output
                        // parameters they land at indexes 0 and 1, and any result set follows at
                        // index 2.
                        outRec.clear();
                        for(int i = 0; i < svc.getOutParamCount(); i++) {
                            outRec.add(svc.getOutParam(i));
                        }
                    } 
                    else
                     if(output instanceof MappedRecord) {
                        MappedRecord mapRec = (MappedRecord) output;
                        mapRec.clear();
                        for(int i = 0; i < svc.getOutParamCount(); i++) {
                            // Names and values are paired by index, so the name array needs at
                            // least getOutParamCount entries.
                            mapRec.put(svc.getOutParamNames()[i],svc.getOutParam(i));
                        }
                    } else 
                        throw new ResourceException("Unsupported output record");
                    // retrieve result set
                    if(svc.getRsetParamCount() > 0) {
                        IndexedRecord results = TCARecordFactory.instance().createIndexedRecord("ResultSet");
                        if(output instanceof IndexedRecord) {
                            while(svc.fetch()) {
                                IndexedRecord res = TCARecordFactory.instance().createIndexedRecord("ResultRow");
                                for(int i = 0; i < svc.getRsetParamCount(); i++) 
                                    res.add(svc.getRsetParam(i));
                                results.add(res);
                            }
                            ((IndexedRecord)output).add(results);
                        }
                        else if(output instanceof MappedRecord) {
                            while(svc.fetch()) {
                                MappedRecord res = TCARecordFactory.instance().createMappedRecord("ResultRow");
                                for(int i = 0; i < svc.getRsetParamCount() ; i++) {
                                    res.put(svc.getRsetParamNames()[i],svc.getRsetParam(i));
                                }
                                results.add(res);
                            }
                            ((MappedRecord)output).put("ResultSet",results);
                        }
                    }
                } catch(CFAException e) {
                    // Listeners get the error before the exception leaves, so the managed
                    // connection learns of the failure even if the caller swallows it; the remote
                    // failure is linked as the cause.
                    connection.getManagedConnection().fireConnectionError(connection);
                    ResourceException re  = new ResourceException("TCA Call failed : "+e);
                    re.setLinkedException(e);
                    throw re;
                }
            }
            return true;
        }
        throw new ResourceException("Unsupported Interaction spec");
    }

    public Record execute(InteractionSpec ispec,Record input) throws ResourceException {
        // Always returns a new indexed record, so output parameters come back by position and
        // result rows as nested indexed records.
        IndexedRecord output = TCARecordFactory.instance().createIndexedRecord("OutputRecord");
        execute(ispec,input,output);
        return output;
    }
    // We do not provide any warnings
    public ResourceWarning getWarnings() throws ResourceException {
        return null;
    }

    public void clearWarnings() throws ResourceException {
    }
    private TCAConnection connection;
};
