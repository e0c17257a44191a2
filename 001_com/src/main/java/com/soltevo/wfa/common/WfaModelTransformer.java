/*
 * Callback that transforms a model of type O and returns nothing.
 */
package com.soltevo.wfa.common;

public interface WfaModelTransformer<O>
{
    void transform(O model);
}
