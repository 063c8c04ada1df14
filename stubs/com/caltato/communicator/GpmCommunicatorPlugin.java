package com.caltato.communicator;

import com.caltato.communicator.Interface.GpmCommunicatorReceiver;
import com.caltato.communicator.vo.GpmCommunicatorMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the communicator that carries messages between the Unity host and its Android
 * plug-ins. It routes a host-side request to the receiver registered for the request's domain,
 * and hands each response a plug-in sends back to the host side's listener.
 */
public class GpmCommunicatorPlugin
{
    /**
     * The host side's end: it receives every response message.
     */
    public interface HostListener
    {
        void onResponseMessage(GpmCommunicatorMessage responseMessage);
    }

    private static final Map<String, GpmCommunicatorReceiver> receivers = new HashMap<>();
    private static HostListener hostListener;

    public static void addReceiver(String domain, GpmCommunicatorReceiver receiver)
    {
        receivers.put(domain, receiver);
    }

    public static void sendResponseMessage(GpmCommunicatorMessage responseMessage)
    {
        if (hostListener != null)
        {
            hostListener.onResponseMessage(responseMessage);
        }
    }

    public static void setHostListener(HostListener listener)
    {
        hostListener = listener;
    }

    /**
     * A request from the host side that is answered later through sendResponseMessage.
     */
    public static void requestAsync(GpmCommunicatorMessage requestMessage)
    {
        GpmCommunicatorReceiver receiver = receivers.get(requestMessage.domain);
        if (receiver != null)
        {
            receiver.onRequestMessageAsync(requestMessage);
        }
    }

    /**
     * A request from the host side whose answer is returned; null where no receiver answers.
     */
    public static GpmCommunicatorMessage requestSync(GpmCommunicatorMessage requestMessage)
    {
        GpmCommunicatorReceiver receiver = receivers.get(requestMessage.domain);
        return receiver == null ? null : receiver.onRequestMessageSync(requestMessage);
    }
}
