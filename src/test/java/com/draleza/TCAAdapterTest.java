/*
 * Exercises the resource adapter end to end against a single in-memory HSQLDB network server that
 * startServer brings up once, and that every test in the class shares. Each test gets its
 * factories from mcf, either unmanaged through defaultFactory or behind a Geronimo
 * GenericConnectionManager built by pool, which the test stops at its end. Events collects the
 * handles carried by close and error events, so tests can compare which handles the adapter
 * reported. The cases cover connection specs, indexed and mapped records, error reporting, pooling
 * and reuse, destroy, moving handles, and operations the adapter refuses.
 */
package com.draleza;

import static org.junit.Assert.*;

import com.draleza.cci.TCAConnection;
import com.draleza.cci.TCAConnectionSpec;
import com.draleza.cci.TCAInteractionSpec;
import com.draleza.cfa.CFAException;
import com.draleza.cfa.GenericApplication;
import com.draleza.ra.PhysicalConnection;
import com.draleza.ra.TCAManagedConnection;
import com.draleza.ra.TCAManagedConnectionFactory;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.RecordFactory;
import javax.resource.spi.ConnectionEvent;
import javax.resource.spi.ConnectionEventListener;

import org.apache.geronimo.connector.outbound.GenericConnectionManager;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.NoTransactions;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.PartitionedPool;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.PoolingSupport;
import org.apache.geronimo.connector.outbound.connectionmanagerconfig.SinglePool;
import org.apache.geronimo.transaction.manager.GeronimoTransactionManager;
import org.hsqldb.cmdline.SqlFile;
import org.hsqldb.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the adapter as a container and an application do, against the HSQLDB server that plays
 * the TCA application server, started here on a free loopback port with stubs/services.sql.
 */
public class TCAAdapterTest {
    /**
     * Set once before all tests and stopped after them; port is also what defaultFactory connects
     * to.
     */
    static Server server;
    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        port = freePort();
        server = new Server();
        // A null log writer and silent mode keep server output out of the test log. The mem: path
        // means the data lives only as long as the server does, so each run starts from the
        // script.
        server.setLogWriter(null);
        server.setSilent(true);
        server.setAddress("127.0.0.1");
        server.setPort(port);
        server.setDatabaseName(0, "tca");
        server.setDatabasePath(0, "mem:tca");
        server.start();
        // The script runs over the same network URL the adapter uses, as SA with an empty
        // password, so the services exist before any test connects.
        java.sql.Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + port + "/tca", "SA", "");
        SqlFile sql = new SqlFile(new File("stubs/services.sql"));
        sql.setConnection(c);
        sql.execute();
        c.close();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Binds port 0 so the system picks a free loopback port, then releases it.
     * remoteErrorsAreReported also uses it to get a port where nothing listens.
     */
    static int freePort() throws Exception {
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int p = s.getLocalPort();
        s.close();
        return p;
    }

    /**
     * The port is passed as a string because that is the setter's type; the credentials match the
     * account the setup script used.
     */
    static TCAManagedConnectionFactory mcf(int port) {
        TCAManagedConnectionFactory mcf = new TCAManagedConnectionFactory();
        mcf.setServerName("127.0.0.1");
        mcf.setPortNumber(Integer.toString(port));
        mcf.setUserName("SA");
        mcf.setPassword("");
        return mcf;
    }

    static ConnectionFactory defaultFactory() throws ResourceException {
        return (ConnectionFactory) mcf(port).createConnectionFactory();
    }

    /**
     * A single pool holding at most one connection. After a handle is closed, the next
     * getConnection therefore gets the same managed connection back, which pooledLifecycle relies
     * on.
     */
    static GenericConnectionManager pool(TCAManagedConnectionFactory mcf) throws Exception {
        return pool(mcf, new SinglePool(1, 0, 1000, 1, true, false, false));
    }

    /**
     * NoTransactions means the manager enlists nothing, in line with the adapter refusing local
     * and XA transactions. The manager is started before it is returned, so callers can take
     * connections at once.
     */
    static GenericConnectionManager pool(TCAManagedConnectionFactory mcf, PoolingSupport pooling) throws Exception {
        GenericConnectionManager cm = new GenericConnectionManager(NoTransactions.INSTANCE, pooling, null, null,
                new GeronimoTransactionManager(), mcf, "tca", TCAAdapterTest.class.getClassLoader());
        cm.doStart();
        return cm;
    }

    /**
     * Only the handle of each close or error event is kept, in arrival order. Error events fired
     * without a handle are stored as null. Transaction events are ignored.
     */
    static class Events implements ConnectionEventListener {
        List closed = new ArrayList();
        List errors = new ArrayList();
        public void connectionClosed(ConnectionEvent e) { closed.add(e.getConnectionHandle()); }
        public void connectionErrorOccurred(ConnectionEvent e) { errors.add(e.getConnectionHandle()); }
        public void localTransactionStarted(ConnectionEvent e) { }
        public void localTransactionCommitted(ConnectionEvent e) { }
        public void localTransactionRolledback(ConnectionEvent e) { }
    }

    /** Neither indexed nor mapped. */
    static class PlainRecord implements Record {
        public String getRecordName() { return "plain"; }
        public void setRecordName(String s) { }
        public String getRecordShortDescription() { return null; }
        public void setRecordShortDescription(String s) { }
        /**
         * Returning itself as the clone is enough here, because the record exists only to be
         * refused by execute.
         */
        public Object clone() { return this; }
    }

    /**
     * The values are kept in the order given; indexed(cf) yields an empty record, used for
     * services without input or as a blank output record.
     */
    static IndexedRecord indexed(ConnectionFactory cf, Object... values) throws ResourceException {
        IndexedRecord r = cf.getRecordFactory().createIndexedRecord("in");
        r.addAll(Arrays.asList(values));
        return r;
    }

    @Test
    public void connectionFactoryWithDefaultAndContainerManager() throws Exception {
        ConnectionFactory cf = defaultFactory();
        Connection con = cf.getConnection();
        // The handle exposes its physical connection, so the test can reach the link beneath it.
        PhysicalConnection phys = ((TCAConnection) con).getPhysicalConnection();
        assertTrue(phys.isConnected());
        GenericApplication old = phys.getApplication();
        // One lookup on the first link shows it works before connect is called again.
        phys.getService("add_numbers");
        phys.connect();
        // After connect runs a second time, the earlier application object must no longer work,
        // yet the execute below must still succeed on the new link.
        try { old.getService("add_numbers"); fail(); } catch(CFAException expected) { }
        con.createInteraction().execute(new TCAInteractionSpec("add_numbers"), indexed(cf, 1, 1));
        con.close();

        TCAManagedConnectionFactory mcf = mcf(port);
        GenericConnectionManager cm = pool(mcf);
        // Going through the container manager, the handle is taken from the pool, which then
        // counts exactly one connection.
        con = ((ConnectionFactory) mcf.createConnectionFactory(cm)).getConnection();
        assertEquals(1, cm.getConnectionCount());
        con.close();
        cm.doStop();
    }

    @Test
    public void getConnectionTakesOnlyTCAConnectionSpec() throws Exception {
        ConnectionFactory cf = defaultFactory();
        assertTrue(cf.getConnection(new TCAConnectionSpec("ctx")) instanceof TCAConnection);
        try {
            // An anonymous ConnectionSpec is not a TCAConnectionSpec, so getConnection must refuse
            // it with that exact message.
            cf.getConnection(new ConnectionSpec() { });
            fail();
        } catch(ResourceException e) {
            assertEquals("Unsupported ConnectionSpec class", e.getMessage());
        }
        TCAManagedConnectionFactory mcf = mcf(port);
        // A partitioned pool of size one. Two distinct TCAConnectionSpec objects with the same
        // context must lead back to the same physical connection, as the assertion below checks.
        GenericConnectionManager cm = pool(mcf, new PartitionedPool(1, 0, 1000, 1, true, false, false, true, false));
        cf = (ConnectionFactory) mcf.createConnectionFactory(cm);
        TCAConnection first = (TCAConnection) cf.getConnection(new TCAConnectionSpec("ctx"));
        Object link = first.getPhysicalConnection();
        first.close();
        assertSame(link, ((TCAConnection) cf.getConnection(new TCAConnectionSpec("ctx"))).getPhysicalConnection());
        cm.doStop();
    }

    @Test
    public void indexedCallGivesOutParamsThenRows() throws Exception {
        ConnectionFactory cf = defaultFactory();
        // The output record starts with a stale value; the expected result shows execute replaces
        // the record's contents instead of appending to them.
        IndexedRecord out = indexed(cf, "left over");
        cf.getConnection().createInteraction().execute(new TCAInteractionSpec("customer_orders"), indexed(cf, "acme"), out);
        // Indexed output lists the OUT parameters first (here the count 2), then one list holding
        // every row, each row a list of column values in column order.
        assertEquals(Arrays.asList(2, Arrays.asList(Arrays.asList(1, new BigDecimal("120.50")),
                Arrays.asList(2, new BigDecimal("80.00")))), out);
    }

    @Test
    public void mappedCallGivesOutParamsAndRowsByName() throws Exception {
        ConnectionFactory cf = defaultFactory();
        RecordFactory rf = cf.getRecordFactory();
        MappedRecord in = rf.createMappedRecord("in");
        in.put("customer_name", "globex");
        MappedRecord out = rf.createMappedRecord("out");
        // The name in upper case still resolves, since service lookup ignores case.
        cf.getConnection().createInteraction().execute(new TCAInteractionSpec("CUSTOMER_ORDERS"), in, out);
        // Mapped output puts each OUT parameter under its name as reported, here upper case "N".
        // The rows go under "ResultSet", each row a MappedRecord keyed by column label.
        assertEquals(1, out.get("N"));
        List rows = (List) out.get("ResultSet");
        assertEquals(1, rows.size());
        MappedRecord row = (MappedRecord) rows.get(0);
        assertEquals(3, row.get("ID"));
        assertEquals(new BigDecimal("42.25"), row.get("AMOUNT"));
    }

    @Test
    public void executeWithInputOnlyReturnsNewIndexedRecord() throws Exception {
        ConnectionFactory cf = defaultFactory();
        // The input-only form returns a new indexed record holding the OUT parameter, so 2 and 3
        // give [5].
        Record out = cf.getConnection().createInteraction().execute(new TCAInteractionSpec("add_numbers"), indexed(cf, 2, 3));
        assertEquals(Arrays.asList(5), out);
    }

    @Test
    public void remoteErrorsAreReported() throws Exception {
        ConnectionFactory cf = defaultFactory();
        TCAConnection con = (TCAConnection) cf.getConnection();
        Events events = new Events();
        con.getManagedConnection().addConnectionEventListener(events);
        try {
            // An unknown service is refused with a message naming it, and must not fire an error
            // event.
            con.createInteraction().execute(new TCAInteractionSpec("no_such_service"), indexed(cf));
            fail();
        } catch(ResourceException e) {
            assertEquals("TCA Service no_such_service not found", e.getMessage());
        }
        assertTrue(events.errors.isEmpty());
        try {
            // Passing "x" where a number is expected makes the remote call fail. The failure is
            // linked as a CFAException and fires one error event carrying this handle.
            con.createInteraction().execute(new TCAInteractionSpec("add_numbers"), indexed(cf, "x", 3));
            fail();
        } catch(ResourceException e) {
            assertTrue(e.getLinkedException() instanceof CFAException);
        }
        assertEquals(Arrays.asList(con), events.errors);

        // Nothing listens on a freshly freed port, so creating a handle has to connect and fails.
        TCAManagedConnection mc = (TCAManagedConnection) mcf(freePort()).createManagedConnection(null, null);
        mc.addConnectionEventListener(events);
        // Two tries check that a failed connect can be retried and fails the same way. Each
        // failure fires an error event with a null handle, since no handle was made, giving [con,
        // null, null].
        for(int i = 0; i < 2; i++) {
            try {
                mc.getConnection(null, null);
                fail();
            } catch(ResourceException e) {
                assertTrue(e.getMessage().startsWith("TCA Connection Failed"));
                assertTrue(e.getLinkedException() instanceof CFAException);
            }
        }
        assertEquals(Arrays.asList(con, null, null), events.errors);
    }

    @Test
    public void closeFiresOnceAndSecondCloseIsRefused() throws Exception {
        TCAConnection con = (TCAConnection) defaultFactory().getConnection();
        Events events = new Events();
        con.getManagedConnection().addConnectionEventListener(events);
        con.close();
        try {
            // A second close on the same handle must be refused, and the close event must have
            // fired only once.
            con.close();
            fail();
        } catch(ResourceException e) {
            assertEquals("Connection is closed", e.getMessage());
        }
        assertEquals(Arrays.asList(con), events.closed);
    }

    @Test
    public void pooledLifecycle() throws Exception {
        TCAManagedConnectionFactory mcf = mcf(port);
        GenericConnectionManager cm = pool(mcf);
        ConnectionFactory cf = (ConnectionFactory) mcf.createConnectionFactory(cm);
        TCAConnection first = (TCAConnection) cf.getConnection();
        Object link = first.getPhysicalConnection();
        first.close();
        TCAConnection second = (TCAConnection) cf.getConnection();
        assertSame(link, second.getPhysicalConnection());
        // Once closed, the handle is detached and reports a null physical connection.
        assertNull(first.getPhysicalConnection());
        try {
            // The failing call fires a connection error; the manager then drops that managed
            // connection, so the pool count reaches 0 and the next handle gets a new link.
            second.createInteraction().execute(new TCAInteractionSpec("add_numbers"), indexed(cf, "x", 3));
            fail();
        } catch(ResourceException expected) {
        }
        assertEquals(0, cm.getConnectionCount());
        TCAConnection third = (TCAConnection) cf.getConnection();
        assertNotSame(link, third.getPhysicalConnection());
        third.close();
        cm.doStop();
    }

    @Test
    public void destroyedManagedConnectionRefusesHandles() throws Exception {
        TCAManagedConnection mc = (TCAManagedConnection) mcf(port).createManagedConnection(null, null);
        Connection handle = (Connection) mc.getConnection(null, null);
        // The second destroy must be harmless.
        mc.destroy();
        mc.destroy();
        try {
            // A handle made before destroy is not refused up front; its call reaches the closed
            // link and fails with a linked CFAException.
            handle.createInteraction().execute(new TCAInteractionSpec("add_numbers"), indexed(defaultFactory(), 1, 1));
            fail();
        } catch(ResourceException e) {
            assertTrue(e.getLinkedException() instanceof CFAException);
        }
        try {
            // Asking a destroyed managed connection for a new handle is refused with its own
            // message.
            mc.getConnection(null, null);
            fail();
        } catch(ResourceException e) {
            assertEquals("Managed connection is closed", e.getMessage());
        }
    }

    @Test
    public void associateConnectionMovesHandle() throws Exception {
        TCAManagedConnectionFactory mcf = mcf(port);
        TCAManagedConnection from = (TCAManagedConnection) mcf.createManagedConnection(null, null);
        TCAManagedConnection to = (TCAManagedConnection) mcf.createManagedConnection(null, null);
        TCAConnection handle = (TCAConnection) from.getConnection(null, null);
        TCAConnection other = (TCAConnection) to.getConnection(null, null);
        Events events = new Events();
        to.addConnectionEventListener(events);
        // The handle moves from `from` to `to`: it then shares `other`'s physical connection, and
        // its close event goes to `to`'s listeners.
        to.associateConnection(handle);
        assertSame(other.getPhysicalConnection(), handle.getPhysicalConnection());
        // Cleaning up `from` after the move must not disturb the moved handle, which still
        // executes below.
        from.cleanup();
        handle.createInteraction().execute(new TCAInteractionSpec("add_numbers"), indexed(defaultFactory(), 1, 1));
        handle.close();
        assertEquals(Arrays.asList(handle), events.closed);
    }

    @Test
    public void unsupportedRequestsAreRefused() throws Exception {
        ConnectionFactory cf = defaultFactory();
        TCAConnection con = (TCAConnection) cf.getConnection();
        TCAInteractionSpec add = new TCAInteractionSpec("add_numbers");
        String[] expected = { "Unsupported input record", "Unsupported output record", "Unsupported Interaction spec" };
        // Each row holds a spec, an input and an output, and expected[i] is the message for row i.
        // Only one part per row is unsupported: the input, then the output, then the spec.
        Object[][] calls = { { add, new PlainRecord(), indexed(cf) }, { add, indexed(cf, 1, 2), new PlainRecord() },
                { new InteractionSpec() { }, indexed(cf), indexed(cf) } };
        for(int i = 0; i < calls.length; i++) {
            try {
                con.createInteraction().execute((InteractionSpec) calls[i][0], (Record) calls[i][1], (Record) calls[i][2]);
                fail();
            } catch(ResourceException e) {
                assertEquals(expected[i], e.getMessage());
            }
        }
        TCAManagedConnection mc = con.getManagedConnection();
        // Local transactions, result set info and XA are refused with NotSupportedException, on
        // the handle as well as on the managed connection.
        try { con.getLocalTransaction(); fail(); } catch(NotSupportedException e) { }
        try { con.getResultSetInfo(); fail(); } catch(NotSupportedException e) { }
        try { mc.getLocalTransaction(); fail(); } catch(NotSupportedException e) { }
        try { mc.getXAResource(); fail(); } catch(NotSupportedException e) { }
    }
}
