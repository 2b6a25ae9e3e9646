/*
 * Names the remote service an interaction should call; the name is set by the constructor or the
 * setter and read by the interaction when it executes.
 */
package com.draleza.cci;

import javax.resource.cci.InteractionSpec;

public class TCAInteractionSpec implements InteractionSpec {
    public TCAInteractionSpec() {}

    public TCAInteractionSpec(String functionName) {
        this.functionName = functionName;
    }
    /** Sets the function name **/
    public void setFunctionName(String s) {
        functionName = s;
    }

    public String getFunctionName() {
        return functionName;
    }

    private String functionName;
};
