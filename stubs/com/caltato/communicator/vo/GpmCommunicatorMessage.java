package com.caltato.communicator.vo;

/**
 * Stand-in for the communicator's message: a domain naming the receiver, and its text payloads.
 */
public class GpmCommunicatorMessage
{
    public String domain;
    public String data;
    public String extra;

    public GpmCommunicatorMessage(String domain, String data, String extra)
    {
        this.domain = domain;
        this.data = data;
        this.extra = extra;
    }
}
