package com.soltevo.wfa.dar;

import com.sun.xml.bind.IDResolver;

import java.io.File;
import java.io.InputStream;

import javax.xml.bind.Marshaller;

/**
 * DarUtil calls the stream unmarshal with a null IDResolver when reading pack info, so
 * implementations must accept null there.
 */
public interface JAXBWrapper {
    /**
     * Marshals given object to file.
     */
    public abstract void marshal(File file, Object object, Marshaller.Listener listener);

    /**
     * Marshals given object to file.
     */
    public abstract void marshal(File file, Object object);

    /**
     * Unmarshals an object from given input stream.
     */
    public abstract Object unmarshal(InputStream inputStream, IDResolver idResolver);

    /**
     * Reads one object from a file instead of from a stream.
     */
    public abstract Object unmarshal(File file);

}
