/*
 * Filter kinds; stored by name, and BY_KEY changes validate's missing-value message.
 */
package com.soltevo.wfa.finders.model.filter;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum FilterType
{
    SQL, BY_KEY, CRITERIA
}
