/*
 * Builds an in-process Axis2 setup and runs one message through it, either as a plain service or
 * through a Synapse proxy. message creates a fresh ConfigurationContext with an http transport
 * sender, a service with one in-out operation and a SOAP 1.1 echo envelope, and stores the
 * Runnable under the message property "work". receive and proxy both need a message made that way,
 * since they run that property's work. proxy also reuses the message's ConfigurationContext and
 * reads the stream stored under TRANSPORT_OUT.
 */
package sample.ws;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import javax.xml.namespace.QName;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.receivers.AbstractMessageReceiver;
import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.http.CommonsHTTPTransportSender;
import org.apache.synapse.ServerConfigurationInformation;
import org.apache.synapse.ServerContextInformation;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.Axis2SynapseEnvironment;
import org.apache.synapse.core.axis2.MessageContextCreatorForAxis2;
import org.apache.synapse.core.axis2.SynapseMessageReceiver;
import org.apache.synapse.endpoints.AddressEndpoint;
import org.apache.synapse.endpoints.EndpointDefinition;
import org.apache.synapse.mediators.AbstractMediator;
import org.apache.synapse.mediators.base.SequenceMediator;
import org.apache.synapse.mediators.builtin.PropertyMediator;
import org.apache.synapse.mediators.builtin.SendMediator;
import org.apache.synapse.mediators.transform.HeaderMediator;

// An application's Axis2 service and Synapse proxy, run in-process on an Axis2 configuration whose
// http transport sends to real endpoints; each runs the work the incoming message carries.
public class Axis2Services {
    // an echo request for the operation of the service, addressed to `to`, whose reply the client reads
    public static MessageContext message(String service, String operation, String to, Map<String, Object> properties, Runnable work) throws AxisFault {
        ConfigurationContext configuration = new ConfigurationContext(new AxisConfiguration());
        TransportOutDescription http = new TransportOutDescription("http");
        CommonsHTTPTransportSender sender = new CommonsHTTPTransportSender();
        http.setSender(sender);
        configuration.getAxisConfiguration().addTransportOut(http);
        // The sender is initialised only after the transport has been added to the configuration
        // it is given.
        sender.init(configuration, http);
        AxisService axisService = new AxisService(service);
        AxisOperation axisOperation = new InOutAxisOperation(new QName(operation));
        axisService.addOperation(axisOperation);
        configuration.getAxisConfiguration().addService(axisService);
        ServiceContext serviceContext = configuration.createServiceGroupContext(axisService.getAxisServiceGroup()).getServiceContext(axisService);
        OperationContext operationContext = serviceContext.createOperationContext(axisOperation);
        MessageContext message = configuration.createMessageContext();
        message.setServiceContext(serviceContext);
        operationContext.addMessageContext(message);
        message.setOperationContext(operationContext);
        message.setTo(new EndpointReference(to));
        SOAPFactory soap = OMAbstractFactory.getSOAP11Factory();
        SOAPEnvelope envelope = soap.getDefaultEnvelope();
        OMElement echo = soap.createOMElement(new QName("http://ws.sample/", "echo", "ns"), envelope.getBody());
        soap.createOMElement(new QName("http://ws.sample/", "arg0", "ns"), echo).setText("hi");
        message.setEnvelope(envelope);
        message.setTransportOut(http);
        // Bytes written as the reply land in this stream; proxy returns them as text.
        message.setProperty(MessageContext.TRANSPORT_OUT, new ByteArrayOutputStream());
        // A transport info that ignores whatever it is given.
        message.setProperty(Constants.OUT_TRANSPORT_INFO, (OutTransportInfo) type -> { });
        // Caller properties go into the message's Options, while the work goes into the message's
        // own properties under "work", the key that receive and proxy read.
        properties.forEach(message.getOptions()::setProperty);
        message.setProperty("work", work);
        return message;
    }

    // Axis2 receives the message for a service whose business logic is the message's work
    public static void receive(MessageContext message) throws AxisFault {
        // AbstractMessageReceiver.receive calls invokeBusinessLogic with this message, which runs
        // the stored work.
        new AbstractMessageReceiver() {
            protected void invokeBusinessLogic(MessageContext request) {
                ((Runnable) request.getProperty("work")).run();
            }
        }.receive(message);
    }

    // Synapse receives the message for a proxy that runs the request's work, sends it on to the
    // endpoint without waiting for a reply, and sends it back to the client; returns what the
    // client was sent
    public static String proxy(MessageContext message, String endpoint) throws AxisFault {
        EndpointDefinition definition = new EndpointDefinition();
        definition.setAddress(endpoint);
        AddressEndpoint address = new AddressEndpoint();
        address.setDefinition(definition);
        SendMediator send = new SendMediator();
        send.setEndpoint(address);
        // Mediators run in the order added: the work, OUT_ONLY set to true, the send to the
        // endpoint, RESPONSE set to true, the To header removed, then a SendMediator with no
        // endpoint; each property is set before the send it is meant to affect.
        SequenceMediator main = new SequenceMediator();
        main.addChild(new AbstractMediator() {
            public boolean mediate(org.apache.synapse.MessageContext request) {
                ((Runnable) ((Axis2MessageContext) request).getAxis2MessageContext().getProperty("work")).run();
                return true;
            }
        });
        main.addChild(property("OUT_ONLY"));
        main.addChild(send);
        main.addChild(property("RESPONSE"));
        HeaderMediator to = new HeaderMediator();
        to.setQName(new QName("To"));
        to.setAction(HeaderMediator.ACTION_REMOVE);
        main.addChild(to);
        main.addChild(new SendMediator());
        SynapseConfiguration configuration = new SynapseConfiguration();
        configuration.addSequence("main", main);
        // Registered as main and fault, the sequence names Synapse runs for incoming messages and
        // for errors; the fault sequence here is empty.
        configuration.addSequence("fault", new SequenceMediator());
        // The Synapse environment reuses the message's own ConfigurationContext, so the http
        // sender registered in message is the one available to the send to the endpoint.
        ConfigurationContext axis2 = message.getConfigurationContext();
        ServerContextInformation server = new ServerContextInformation(axis2, new ServerConfigurationInformation());
        // The same ServerContextInformation is stored as this Axis2 parameter and passed to the
        // environment.
        axis2.getAxisConfiguration().addParameter("synapse.server.context.info", server);
        Axis2SynapseEnvironment environment = new Axis2SynapseEnvironment(axis2, configuration, server);
        configuration.init(environment);
        // These setters are static, so each call to proxy replaces the configuration and
        // environment for every later Synapse receive in the JVM, including one running on another
        // thread.
        MessageContextCreatorForAxis2.setSynConfig(configuration);
        MessageContextCreatorForAxis2.setSynEnv(environment);
        new SynapseMessageReceiver().receive(message);
        // toString decodes the bytes with the platform default charset; the result is empty if
        // nothing was written back.
        return message.getProperty(MessageContext.TRANSPORT_OUT).toString();
    }

    /**
     * Each property made this way holds the string "true".
     */
    private static PropertyMediator property(String name) {
        PropertyMediator property = new PropertyMediator();
        property.setName(name);
        property.setValue("true");
        return property;
    }
}
