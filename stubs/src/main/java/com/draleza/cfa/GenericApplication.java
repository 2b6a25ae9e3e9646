/*
 * Stand-in for the TCA client library (com.draleza.cfa): a link to the remote application server,
 * played here by an HSQLDB network server holding database tca. Each remote service is a stored
 * procedure on it.
 */
package com.draleza.cfa;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GenericApplication implements ApplicationProxy {
    public void connect(String host, int port) throws CFAException {
        try {
            link = DriverManager.getConnection("jdbc:hsqldb:hsql://" + host + ":" + port + "/tca", "SA", "");
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    public void disconnect() throws CFAException {
        try {
            link.close();
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    /**
     * Returns the procedure of that name, or null when the server has none; names are matched as
     * SQL matches unquoted identifiers, regardless of case.
     */
    public GenericService getService(String name) throws CFAException {
        try {
            DatabaseMetaData md = link.getMetaData();
            String procName = name.toUpperCase();
            // Escaped, so an underscore in the name matches only itself.
            String pattern = procName.replace("_", md.getSearchStringEscape() + "_");
            ResultSet procs = md.getProcedures(null, "PUBLIC", pattern);
            boolean found = procs.next();
            procs.close();
            if(!found)
                return null;
            return new GenericService(link, procName, md.getProcedureColumns(null, "PUBLIC", pattern, null));
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    private Connection link;
}
