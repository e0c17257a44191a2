package com.soltevo.wfa.engine.findchart;

import com.soltevo.wfa.engine.context.Context;
import com.soltevo.wfa.engine.context.ContextException;

/**
 * Thrown during find chart evaluation; keeps the context the chart was evaluated in.
 */
public class FindChartException extends ContextException {

    protected Context context;

    public FindChartException(String message, Context context) {
        super(message);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
