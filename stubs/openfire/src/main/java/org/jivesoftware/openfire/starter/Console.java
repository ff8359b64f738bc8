/*
 * The stand-in host's console: each line of input is one stanza with a full "from" JID. A stanza from a
 * JID that has no session yet opens that client's session; then the stanza is routed. Every stanza the
 * server sends to a client session is printed, one per line.
 */
package org.jivesoftware.openfire.starter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.session.LocalClientSession;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

public class Console {

    public static void run(InputStream in, final PrintStream out) throws Exception {
        LocalClientSession.output = (session, text) -> {
            synchronized (out) {
                out.println(text);
            }
        };
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            try {
                handle(line);
            } catch (Exception e) {
                synchronized (out) {
                    out.println("error: " + e.getMessage());
                }
            }
        }
    }

    /** Routes one stanza as if its sender's client had sent it; returns the sender's session. */
    public static LocalClientSession handle(String stanza) throws Exception {
        Element element = DocumentHelper.parseText(stanza.trim()).getRootElement();
        Packet packet;
        if ("iq".equals(element.getName())) {
            packet = new IQ(element);
        } else if ("message".equals(element.getName())) {
            packet = new Message(element);
        } else if ("presence".equals(element.getName())) {
            packet = new Presence(element);
        } else {
            throw new IllegalArgumentException("not a stanza: " + element.getName());
        }
        JID from = packet.getFrom();
        if (from == null || from.getNode() == null || from.getResource() == null) {
            throw new IllegalArgumentException("a stanza needs a full 'from' JID (user@domain/resource)");
        }
        LocalClientSession session = SessionManager.getInstance().getSession(from);
        if (session == null) {
            session = SessionManager.getInstance().createClientSession(from);
        }
        XMPPServer.getInstance().getPacketRouter().route(packet);
        return session;
    }
}
