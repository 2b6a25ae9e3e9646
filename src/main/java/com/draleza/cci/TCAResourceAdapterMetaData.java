/*
 * Reports fixed name, version, vendor and description strings for the adapter, the connector
 * specification version it follows, and what its interaction offers: both execute forms, with
 * TCAInteractionSpec as the only interaction spec, and no local transactions.
 */
package com.draleza.cci;

import javax.resource.cci.ResourceAdapterMetaData;

class TCAResourceAdapterMetaData implements ResourceAdapterMetaData {
    public String getAdapterVersion() {
        return "1.0";
    }

    public String getAdapterVendorName() {
        return "Draleza";
    }

    public String getAdapterName() {
        return "Draleza TCA Resource Adapter";
    }

    public String getAdapterShortDescription() {
        return "Calls remote services on a TCA application server";
    }

    public String getSpecVersion() {
        return "1.5";
    }

    public String[] getInteractionSpecsSupported() {
        return new String[] { TCAInteractionSpec.class.getName() };
    }

    public boolean supportsExecuteWithInputAndOutputRecord() {
        return true;
    }

    public boolean supportsExecuteWithInputRecordOnly() {
        return true;
    }

    public boolean supportsLocalTransactionDemarcation() {
        return false;
    }
}
