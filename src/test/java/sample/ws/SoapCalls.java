/*
 * Sends one echo request to a SOAP endpoint in three ways, and can also host such an endpoint with
 * CXF. The SAAJ and Axis calls both build the same request by hand: an echo element in the given
 * namespace holding one arg0 string. A CXF endpoint is started by publish, reached through
 * cxfClient's proxy, and stopped by shutdown.
 */
package sample.ws;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.cxf.BusFactory;
import org.apache.cxf.frontend.ClientProxyFactoryBean;
import org.apache.cxf.frontend.ServerFactoryBean;

// An application's SOAP clients (SAAJ, Axis, CXF) and its CXF endpoint.
public class SoapCalls {
    public static String saajCall(String url, String namespace, String text) throws Exception {
        SOAPMessage request = MessageFactory.newInstance().createMessage();
        // arg0 is given only the ns prefix, which resolves to the namespace declared on its echo
        // parent.
        request.getSOAPBody().addChildElement("echo", "ns", namespace).addChildElement("arg0", "ns").addTextNode(text);
        SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
        try {
            // Returns the text of the whole reply body, so any wrapping elements are flattened
            // into one string.
            return connection.call(request, url).getSOAPBody().getTextContent();
        } finally {
            connection.close();
        }
    }

    public static Object axisCall(String url, String namespace, String text) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(url);
        call.setOperationName(new QName(namespace, "echo"));
        // Keeps xsi:type attributes off the sent parameters.
        call.setProperty(Call.SEND_TYPE_ATTR, Boolean.FALSE);
        call.addParameter(new QName(namespace, "arg0"), XMLType.XSD_STRING, ParameterMode.IN);
        call.setReturnType(XMLType.XSD_STRING);
        return call.invoke(new Object[]{text});
    }

    public static Object cxfClient(Class<?> api, String url) {
        ClientProxyFactoryBean factory = new ClientProxyFactoryBean();
        factory.setServiceClass(api);
        factory.setAddress(url);
        return factory.create();
    }

    public static void publish(Class<?> api, Object service, String url) {
        ServerFactoryBean factory = new ServerFactoryBean();
        factory.setServiceClass(api);
        factory.setServiceBean(service);
        factory.setAddress(url);
        factory.create();
    }

    public static void shutdown() {
        // Shuts down the default CXF bus and waits for it to finish.
        BusFactory.getDefaultBus().shutdown(true);
    }
}
