package com.soltevo.wfa.rs;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.plugins.providers.jaxb.JAXBXmlRootElementProvider;

/**
 * Reads the XML body of the types marked {@link NoBodySupported}, where an empty body stands for a new,
 * empty instance of the type instead of failing to unmarshal. Other types are left to the default providers.
 */
@Provider
@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, "application/*+xml"})
public class NoBodyJAXBElementProvider extends JAXBXmlRootElementProvider {

    @Override
    protected boolean isReadWritable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type.isAnnotationPresent(NoBodySupported.class)
                && super.isReadWritable(type, genericType, annotations, mediaType);
    }

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return false;
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
        PushbackInputStream stream = new PushbackInputStream(entityStream);
        int first = stream.read();
        if (first == -1) {
            try {
                return type.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                throw new IOException("Cannot create an empty " + type.getName(), e);
            }
        }
        stream.unread(first);
        return super.readFrom(type, genericType, annotations, mediaType, httpHeaders, stream);
    }
}
