package com.soltevo.wfa.rs;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.plugins.providers.jaxb.JAXBXmlRootElementProvider;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * Reads the XML body of the types marked {@link NoBodySupported}, where an empty body stands for a new,
 * empty instance of the type instead of failing to unmarshal. A non-empty body goes to the standard JAXB
 * reader; other types, and all writing, are left to the default providers.
 */
@Provider
@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML, "application/*+xml"})
public class NoBodyJAXBElementProvider implements MessageBodyReader<Object> {

    private final JAXBXmlRootElementProvider standardReader = new JAXBXmlRootElementProvider();

    public NoBodyJAXBElementProvider() {
        // the standard reader finds its JAXB contexts through the injected providers of the application
        ResteasyProviderFactory.getInstance().injectProperties(standardReader);
    }

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type.isAnnotationPresent(NoBodySupported.class)
                && standardReader.isReadable(type, genericType, annotations, mediaType);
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
        return standardReader.readFrom(type, genericType, annotations, mediaType, httpHeaders, stream);
    }
}
