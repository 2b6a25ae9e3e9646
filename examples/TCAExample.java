/*
 * The start: does a JCA container's part for the adapter and calls one remote service through it.
 * Usage: TCAExample host port user password service [value ...]
 * Plain values make an indexed input record, name=value pairs a mapped one; the output record is
 * of the same kind.
 */
import com.draleza.cci.TCAInteractionSpec;
import com.draleza.ra.TCAManagedConnectionFactory;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.RecordFactory;

public class TCAExample {
    public static void main(String[] args) {
        // With no application server in use, the example builds and configures the managed
        // connection factory itself. Fewer than four arguments end in
        // ArrayIndexOutOfBoundsException before any connection is tried.
        TCAManagedConnectionFactory mcf = new TCAManagedConnectionFactory();
        mcf.setServerName(args[0]);
        mcf.setPortNumber(args[1]);
        mcf.setUserName(args[2]);
        mcf.setPassword(args[3]);
        try {
            // The no-argument form asks the adapter for a factory backed by its own default
            // connection manager, as JCA defines for unmanaged use.
            ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory();
            RecordFactory rf = cf.getRecordFactory();
            // The record kind follows the first value only. With `add_numbers 2 3` it is indexed;
            // with `add_numbers a=2 b=3` it is mapped. With no values at all it is an empty
            // indexed record.
            boolean named = args.length > 5 && args[5].contains("=");
            Record input;
            Record output;
            if(named) {
                MappedRecord in = rf.createMappedRecord("Input");
                for(int i = 5; i < args.length; i++) {
                    // The split limit of 2 keeps any later '=' inside the value, so "a=b=c" gives
                    // name "a" and value "b=c". Every value after a first name=value one must also
                    // contain '='.
                    String[] pair = args[i].split("=", 2);
                    in.put(pair[0], pair[1]);
                }
                input = in;
                output = rf.createMappedRecord("Output");
            } else {
                IndexedRecord in = rf.createIndexedRecord("Input");
                for(int i = 5; i < args.length; i++)
                    in.add(args[i]);
                input = in;
                output = rf.createIndexedRecord("Output");
            }
            // The connection is only needed from here on: the EIS metadata printed below is read
            // from it.
            Connection con = cf.getConnection();
            System.out.println("Adapter: " + cf.getMetaData().getAdapterName() + " "
                    + cf.getMetaData().getAdapterVersion() + " (" + cf.getMetaData().getAdapterVendorName()
                    + ", spec " + cf.getMetaData().getSpecVersion() + ")");
            System.out.println("EIS: " + con.getMetaData().getEISProductName() + " "
                    + con.getMetaData().getEISProductVersion() + ", user " + con.getMetaData().getUserName());
            Interaction ia = con.createInteraction();
            // This execute form fills the output record passed in and returns nothing, so the
            // result is printed from that record.
            ia.execute(new TCAInteractionSpec(args[4]), input, output);
            System.out.println(args[4] + " -> " + output);
            ia.close();
            con.close();
        } catch(ResourceException e) {
            // The ResourceException message may not carry the underlying client error, so the
            // linked exception is printed as well, and exit status 1 marks the failure.
            System.err.println(e.getMessage());
            if(e.getLinkedException() != null)
                System.err.println("Linked: " + e.getLinkedException());
            System.exit(1);
        }
    }
}
