package com.ralnevan.android.util;

import java.util.UUID;

/**
 * A device id for devices with neither a telephony nor a Wi-Fi id: one random id per process.
 */
public final class IdProvider
{
    private static final IdProvider instance = new IdProvider();

    private final UUID id = UUID.randomUUID();

    public static IdProvider getInstance()
    {
        return instance;
    }

    public UUID getId()
    {
        return id;
    }
}
