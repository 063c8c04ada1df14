package com.caltato.communicator.Interface;

import com.caltato.communicator.vo.GpmCommunicatorMessage;

/**
 * Stand-in for the communicator's receiver: a plug-in registers one for its domain.
 */
public interface GpmCommunicatorReceiver
{
    void onRequestMessageAsync(GpmCommunicatorMessage requestMessage);

    GpmCommunicatorMessage onRequestMessageSync(GpmCommunicatorMessage requestMessage);
}
