/*
 * Shared factory for the two record kinds this adapter uses: a list-backed indexed record and a
 * hash-map-backed mapped record, each tagged with a record name. The interaction and the
 * connection factory obtain it through instance, which creates it on first use.
 */
package com.draleza.cci;

import java.util.ArrayList;
import java.util.HashMap;

import javax.resource.ResourceException;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.RecordFactory;

class TCARecordFactory implements RecordFactory {
    private TCARecordFactory() { }
    private static TCARecordFactory rfInstance = null;
    /**
     * Creates the instance on the first call and returns it afterwards; the private constructor
     * keeps other classes from making more.
     */
    public static TCARecordFactory instance() {
        if(rfInstance  == null)
            rfInstance = new TCARecordFactory();
        return rfInstance;
    }

    /**
     * Elements live in the inherited list, so order is insertion order and duplicates and nulls
     * are kept as an ArrayList keeps them.
     */
    static class IdxRec extends ArrayList implements IndexedRecord {
        IdxRec(TCARecordFactory owner) { this.owner = owner; }
        public String getRecordName() { 
            return name; 
        }
        public void setRecordName(String s) { 
            name = s; 
        }
        public String getRecordShortDescription() { 
            return desc; 
        }
        public void setRecordShortDescription(String s) { 
            desc = s; 
        }
        private String name;
        private String desc;
        private final TCARecordFactory owner;
    }
    public IndexedRecord createIndexedRecord(String recordName) throws ResourceException {
        IdxRec rec = new IdxRec(this);
        rec.setRecordName(recordName);
        return rec;
    }
    /**
     * Entries live in the inherited hash map, so iteration order is unspecified and a repeated key
     * replaces the earlier value.
     */
    static class MapRec extends HashMap implements MappedRecord {
        MapRec(TCARecordFactory owner) { this.owner = owner; }
        public String getRecordName() { 
            return name; 
        }
        public void setRecordName(String s) { 
            name = s; 
        }
        public String getRecordShortDescription() { 
            return desc; 
        }
        public void setRecordShortDescription(String s) { 
            desc = s; 
        }
        private String name;
        private String desc;
        private final TCARecordFactory owner;
    }
    public MappedRecord createMappedRecord(String recordName) throws ResourceException {
        MapRec rec = new MapRec(this);
        rec.setRecordName(recordName);
        return rec;
    }
};
