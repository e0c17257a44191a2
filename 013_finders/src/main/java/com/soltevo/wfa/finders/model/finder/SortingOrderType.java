/*
 * Two sort directions, exposed to JAXB as an XML enumeration.
 */
package com.soltevo.wfa.finders.model.finder;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum SortingOrderType {
    ASCENDING, DESCENDING
}
