package com.soltevo.wfa.common.jaxb;

import com.soltevo.wfa.common.SimpleDateFormatter;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes and reads dates in the XML form as SimpleDateFormatter does (medium date and time).
 */
public class JAXBCustomDateAdapter extends XmlAdapter<String, Date> {

    @Override
    public Date unmarshal(String value) throws Exception {
        // SimpleDateFormat is not thread-safe
        synchronized (SimpleDateFormatter.FORMATTER) {
            return SimpleDateFormatter.FORMATTER.parse(value);
        }
    }

    @Override
    public String marshal(Date date) throws Exception {
        synchronized (SimpleDateFormatter.FORMATTER) {
            return SimpleDateFormatter.FORMATTER.format(date);
        }
    }

}
