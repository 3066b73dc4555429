/*
 * Holds one process-wide server status and a bounded list of status messages, shared through
 * getInstance. Every access is synchronized on that instance, and adding a message or lowering the
 * limit drops the oldest entries until the count fits.
 */
package com.quadalin.esi.service.actorsystem;

import com.quadalin.esi.service.IServerStatus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The server's one status, published as the IServerStatus service; keeps the newest messages only.
 */
public final class BundleStatus implements IServerStatus
{
    private static final BundleStatus INSTANCE = new BundleStatus();

    /**
     * Null until setStatus is first called.
     */
    private ServerStatus status;
    private final LinkedList<String> messages = new LinkedList<String>();
    /**
     * No limit until setMaxMessages is called; a limit of zero keeps no messages.
     */
    private int maxMessages = Integer.MAX_VALUE;

    public static BundleStatus getInstance()
    {
        return INSTANCE;
    }

    @Override
    public synchronized ServerStatus getStatus()
    {
        return status;
    }

    public synchronized void setStatus(ServerStatus status)
    {
        this.status = status;
    }

    @Override
    public synchronized List<String> getMessages()
    {
        // Returns a copy, so callers can read it while messages are still being added.
        return new ArrayList<String>(messages);
    }

    public synchronized void addMessage(String message)
    {
        messages.add(message);
        trim();
    }

    public synchronized void setMaxMessages(int maxMessages)
    {
        this.maxMessages = maxMessages;
        trim();
    }

    private void trim()
    {
        while(messages.size() > maxMessages)
        {
            messages.removeFirst();
        }
    }
}
