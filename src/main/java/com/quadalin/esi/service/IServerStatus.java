package com.quadalin.esi.service;

import java.util.List;

/**
 * The server's status and its latest status messages.
 */
public interface IServerStatus
{
    enum ServerStatus
    {
        STARTING, RUNNING, STOPING, STOPPED
    }

    ServerStatus getStatus();

    List<String> getMessages();
}
