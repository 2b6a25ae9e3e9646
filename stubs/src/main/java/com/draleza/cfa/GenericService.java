/*
 * Stand-in for the TCA client library (com.draleza.cfa): one remote service, played by a stored
 * procedure on the HSQLDB server. IN parameters are set by position (counting IN and INOUT
 * parameters in declaration order, from 0) or by name, execute calls the procedure, and the
 * OUT/INOUT parameters and the rows of the result set it returns are read afterwards.
 */
package com.draleza.cfa;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GenericService {
    GenericService(Connection link, String procName, ResultSet columns) throws SQLException {
        List names = new ArrayList();
        StringBuilder call = new StringBuilder("{call " + procName + "(");
        while(columns.next()) {
            int mode = columns.getShort("COLUMN_TYPE");
            if(mode == DatabaseMetaData.procedureColumnResult || mode == DatabaseMetaData.procedureColumnReturn)
                continue;
            Integer p = Integer.valueOf(names.size());
            names.add(columns.getString("COLUMN_NAME"));
            types.add(Integer.valueOf(columns.getInt("DATA_TYPE")));
            if(mode != DatabaseMetaData.procedureColumnOut)
                inParams.add(p);
            if(mode == DatabaseMetaData.procedureColumnOut || mode == DatabaseMetaData.procedureColumnInOut)
                outParams.add(p);
            call.append(names.size() > 1 ? ",?" : "?");
        }
        columns.close();
        paramNames = (String[]) names.toArray(new String[0]);
        stmt = link.prepareCall(call.append(")}").toString());
        for(int i = 0; i < outParams.size(); i++) {
            int p = ((Integer) outParams.get(i)).intValue();
            stmt.registerOutParameter(p + 1, type(p));
        }
    }

    public void setInParam(int index, Object value) throws CFAException {
        if(index >= inParams.size())
            throw new CFAException(new SQLException("Service has no input parameter " + index));
        setParam(((Integer) inParams.get(index)).intValue(), value);
    }

    public void setInParam(String name, Object value) throws CFAException {
        for(int i = 0; i < inParams.size(); i++) {
            int p = ((Integer) inParams.get(i)).intValue();
            if(paramNames[p].equalsIgnoreCase(name)) {
                setParam(p, value);
                return;
            }
        }
        throw new CFAException(new SQLException("Service has no input parameter " + name));
    }

    public void execute() throws CFAException {
        try {
            rows = null;
            stmt.execute();
            rows = stmt.getResultSet();
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    public int getOutParamCount() {
        return outParams.size();
    }

    public Object getOutParam(int i) throws CFAException {
        try {
            return stmt.getObject(((Integer) outParams.get(i)).intValue() + 1);
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    public String[] getOutParamNames() {
        String[] names = new String[outParams.size()];
        for(int i = 0; i < names.length; i++)
            names[i] = paramNames[((Integer) outParams.get(i)).intValue()];
        return names;
    }

    public int getRsetParamCount() throws CFAException {
        try {
            return rows == null ? 0 : rows.getMetaData().getColumnCount();
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    public String[] getRsetParamNames() throws CFAException {
        try {
            String[] names = new String[getRsetParamCount()];
            for(int i = 0; i < names.length; i++)
                names[i] = rows.getMetaData().getColumnLabel(i + 1);
            return names;
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    public boolean fetch() throws CFAException {
        try {
            return rows.next();
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    public Object getRsetParam(int i) throws CFAException {
        try {
            return rows.getObject(i + 1);
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    public void drop() throws CFAException {
        try {
            stmt.close();
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    private int type(int i) {
        return ((Integer) types.get(i)).intValue();
    }

    private void setParam(int p, Object value) throws CFAException {
        try {
            stmt.setObject(p + 1, value, type(p));
        } catch(SQLException e) {
            throw new CFAException(e);
        }
    }

    private final CallableStatement stmt;
    private final String[] paramNames;
    private final List types = new ArrayList();
    private final List inParams = new ArrayList();
    private final List outParams = new ArrayList();
    private ResultSet rows;
}
