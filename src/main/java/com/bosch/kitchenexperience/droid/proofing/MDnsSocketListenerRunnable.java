/*
 * Serves a small line-based text protocol to one client at a time over a server socket that the
 * caller creates and owns, until that socket is closed elsewhere. Each accepted connection is read
 * line by line: "getDeviceName" replies with the device name given at construction, "getAccount"
 * replies with the signed-in user's ID, and anything else is logged and left unanswered. Closing
 * the server socket makes a blocked accept throw, which ends the outer loop.
 */
package com.bosch.kitchenexperience.droid.proofing;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class MDnsSocketListenerRunnable implements Runnable {

    /**
     * Fetched once when the runnable is built; the account ID itself is read from it again on
     * every "getAccount" command.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    /**
     * This runnable never closes the server socket; it only polls isClosed, so stopping the
     * listener is up to the owner.
     */
    private final ServerSocket _socket;

    private final String _deviceName;

    public MDnsSocketListenerRunnable(final ServerSocket socket,
                                      final String deviceName) {
        this._socket = socket;
        this._deviceName = deviceName;
    }

    @Override
    public void run() {
        // An IOException from accept is only logged; the loop then re-checks isClosed, so it exits
        // only after the owner has closed the socket.
        while (!this._socket.isClosed()) {

            // Listen for incoming client connection
            DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d",
                    this._socket.getLocalPort());

            // Declared outside the try so the finally block can close whatever was opened, even if
            // accept or stream setup failed partway.
            BufferedReader clientIn = null;
            PrintWriter clientOut = null;

            try {
                final Socket socket = this._socket.accept();
                DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", socket);

                clientIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Auto-flush is on, so each println reply reaches the client at once without an
                // explicit flush.
                clientOut = new PrintWriter(socket.getOutputStream(), true);

                // Clients are served one after another: the next accept waits until this
                // connection ends.
                while (!socket.isClosed()) {
                    try {
                        final String command = clientIn.readLine();
                        // Null means the client closed its side, so closing the socket ends the
                        // inner loop.
                        if (command == null) {
                            DpsLog.d(DpsLogCategory.PROOFING, "No more client commands. Closing client connection.");
                            socket.close();
                        } else {
                            // Matching is exact and case-sensitive with no trimming, so
                            // "getDeviceName " with a trailing space falls to the default branch.
                            switch (command) {
                                case "getDeviceName":
                                    DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", this._deviceName);
                                    clientOut.println(this._deviceName);
                                    break;

                                case "getAccount":
                                    final String accountName = this._uxAuthManager.getUserProfile().getAdobeID();
                                    DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", accountName);
                                    clientOut.println(accountName);
                                    break;

                                default:
                                    // No reply is sent here, so a client blocking on a response
                                    // line keeps waiting.
                                    DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", command);
                                    break;
                            }
                        }
                    } catch (final IOException ex) {
                        DpsLog.e(DpsLogCategory.PROOFING, ex);
                        // Closing on a read error ends the inner loop, and the outer loop goes
                        // back to accepting.
                        socket.close();
                    }
                }
            } catch (final IOException ex) {
                DpsLog.e(DpsLogCategory.PROOFING, ex);
            } finally {
                if (clientIn != null) {
                    try {
                        clientIn.close();
                    } catch (final IOException ex) {
                        DpsLog.e(DpsLogCategory.PROOFING, ex);
                    }
                }
                if (clientOut != null) {
                    clientOut.close();
                }
            }
        }
        // Reached only after the server socket has been closed.
        DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d", this._socket.getLocalPort());
    }
}
