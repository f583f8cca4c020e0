/*
 * Fixes the port range scanned for core servers and the message id registered for command
 * messages.
 */
package com.miletra.onboard.core.server;

/**
 * Interface for CoreServer constants.
 */
interface CoreServerConstants
{
    final static int PORT_START = 6700;
    final static int PORT_END = 6800;
    final static int COMMAND_ID = 10000;
}
