/*
 * Reads and writes objects of the classes given at construction as XML files through JAXB. The
 * constructor builds one JAXBContext, and every marshal and unmarshal call creates its own
 * marshaller or unmarshaller from it. JAXB failures are rethrown as DarException, which must be
 * unchecked since none of these methods declares it.
 */
package com.soltevo.wfa.dar.impl;

import com.soltevo.wfa.dar.DarException;
import com.soltevo.wfa.dar.JAXBWrapper;
import com.sun.xml.bind.IDResolver;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * JAXB marshalling of the given classes to and from files. Each call gets its own marshaller or
 * unmarshaller, so an ID resolver may unmarshal again while an unmarshal is in progress.
 */
public class JAXBWrapperImpl implements JAXBWrapper {

    /**
     * Built once and shared by all calls; JAXBContext is thread-safe, while marshallers and
     * unmarshallers are not, hence one per call.
     */
    private final JAXBContext context;

    public JAXBWrapperImpl(Class<?>... classes) {
        try {
            context = JAXBContext.newInstance(classes);
        } catch (JAXBException e) {
            throw new DarException("Failed to create the XML binding for " + Arrays.toString(classes), e);
        }
    }

    public JAXBWrapperImpl(Set<Class<?>> classes) {
        // The set becomes an array and goes to the varargs constructor, so both constructors share
        // one error path.
        this(classes.toArray(new Class<?>[classes.size()]));
    }

    @Override
    public void marshal(File file, Object object, Marshaller.Listener listener) {
        try {
            Marshaller marshaller = context.createMarshaller();
            // Writes indented XML instead of a single line.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            // The two-argument overload passes null here, which leaves the marshaller without a
            // listener.
            marshaller.setListener(listener);
            marshaller.marshal(object, file);
        } catch (JAXBException e) {
            throw new DarException("Failed to write '" + file + "'", e);
        }
    }

    @Override
    public void marshal(File file, Object object) {
        marshal(file, object, null);
    }

    @Override
    public Object unmarshal(InputStream inputStream, IDResolver idResolver) {
        try {
            Unmarshaller unmarshaller = context.createUnmarshaller();
            // The JAXB reference implementation reads a custom ID resolver from the property named
            // after its IDResolver class; with null, the default ID handling applies.
            if (idResolver != null) {
                unmarshaller.setProperty(IDResolver.class.getName(), idResolver);
            }
            return unmarshaller.unmarshal(inputStream);
        } catch (JAXBException e) {
            throw new DarException("Failed to read the XML content", e);
        }
    }

    @Override
    public Object unmarshal(File file) {
        try {
            // Same as the stream overload without a resolver, but reading from a file and naming
            // it in the error.
            return context.createUnmarshaller().unmarshal(file);
        } catch (JAXBException e) {
            throw new DarException("Failed to read '" + file + "'", e);
        }
    }
}
