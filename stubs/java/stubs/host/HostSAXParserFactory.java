package stubs.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for Android's SAX parser factory (the host's), used where the app runs on a JVM
 * (Robolectric). Android's parsers report each element's local name; the JDK's default factory
 * is not namespace-aware and passes an empty localName, so the app's handlers would read nothing.
 * This factory is namespace-aware by default and hands everything else to the JDK's own factory.
 * Registered through META-INF/services/javax.xml.parsers.SAXParserFactory.
 */
public class HostSAXParserFactory extends SAXParserFactory {

    private final SAXParserFactory delegate = SAXParserFactory.newDefaultInstance();

    public HostSAXParserFactory() {
        setNamespaceAware(true);
    }

    /**
     * Only the namespace and validating flags reach the delegate; setSchema and
     * setXIncludeAware(true) go to the base class, which throws UnsupportedOperationException,
     * unlike the JDK's own factory.
     */
    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        delegate.setNamespaceAware(isNamespaceAware());
        delegate.setValidating(isValidating());
        return delegate.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        delegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return delegate.getFeature(name);
    }
}
