/*
 * Stand-in for the SMTP mail server that the merchant service sends its invoice e-mails through
 * (settings spring.mail.host, spring.mail.port = ${stubs.smtp.port}). It listens on its own port
 * (stubs.smtp.port; by default the stand-ins' HTTP port + 1000), speaks the plain SMTP dialogue
 * (EHLO/HELO, MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT) and keeps every mail it takes in an
 * outbox per recipient. GET /smtp/outbox?to=... on the HTTP server lists a recipient's mails
 * (from, to, subject, body, data), newest last.
 */
package net.misara.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accepts SMTP sessions on a loopback socket, running each connection on a pooled thread, and
 * files each finished message under every lower-cased recipient for the /smtp/outbox endpoint;
 * unlike a real SMTP server, it checks no addresses and accepts every recipient.
 */
class SmtpMail {

    static class Mail {
        String from;
        List<String> to = new ArrayList<>();
        String subject;
        String body;
        String data;
    }

    private final Map<String, List<Mail>> outbox = new ConcurrentHashMap<>();
    private final ExecutorService sessions = Executors.newCachedThreadPool();

    void mount(HttpServer server, int smtpPort) throws IOException {
        server.createContext("/smtp/outbox", this::outbox);
        ServerSocket listener = new ServerSocket(smtpPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = listener.accept();
                    sessions.execute(() -> session(socket));
                } catch (IOException e) {
                    return;
                }
            }
        }, "smtp-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void session(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1)) {
            reply(out, "220 localhost stand-in SMTP ready");
            Mail mail = null;
            for (String line; (line = in.readLine()) != null; ) {
                String verb = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
                if (verb.equals("EHLO")) {
                    // The SIZE limit is advertised but never enforced, so a message of any length
                    // is taken.
                    reply(out, "250-localhost\r\n250-8BITMIME\r\n250 SIZE 10485760");
                } else if (verb.equals("HELO")) {
                    reply(out, "250 localhost");
                } else if (verb.equals("MAIL")) {
                    // A second MAIL replaces the open transaction and gets 250, whereas a real
                    // SMTP server answers 503 to MAIL inside a transaction.
                    mail = new Mail();
                    mail.from = address(line);
                    reply(out, "250 OK");
                } else if (verb.equals("RCPT")) {
                    if (mail == null) {
                        reply(out, "503 MAIL first");
                    } else {
                        mail.to.add(address(line));
                        reply(out, "250 OK");
                    }
                } else if (verb.equals("DATA")) {
                    if (mail == null || mail.to.isEmpty()) {
                        reply(out, "503 RCPT first");
                        continue;
                    }
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    StringBuilder data = new StringBuilder();
                    // If the connection closes before the lone "." line, the partial message is
                    // still kept, whereas a real server aborts the transaction.
                    for (String d; (d = in.readLine()) != null && !d.equals("."); ) {
                        data.append(d.startsWith(".") ? d.substring(1) : d).append("\r\n");
                    }
                    keep(mail, data.toString());
                    mail = null;
                    reply(out, "250 OK queued");
                } else if (verb.equals("RSET")) {
                    mail = null;
                    reply(out, "250 OK");
                } else if (verb.equals("NOOP")) {
                    reply(out, "250 OK");
                } else if (verb.equals("QUIT")) {
                    reply(out, "221 Bye");
                    return;
                } else {
                    reply(out, "502 Command not implemented");
                }
            }
        } catch (IOException e) {
            System.err.println("SMTP session failed: " + e);
        }
    }

    private static void reply(Writer out, String text) throws IOException {
        out.write(text + "\r\n");
        out.flush();
    }

    /** The address between < and > of "MAIL FROM:<a@b>" or "RCPT TO:<a@b>". */
    private static String address(String line) {
        int open = line.indexOf('<');
        int close = line.indexOf('>', open + 1);
        return open >= 0 && close > open ? line.substring(open + 1, close) : line.substring(line.indexOf(':') + 1).trim();
    }

    /** Splits the message into headers and body, decodes a base64 or quoted-printable body, keeps it. */
    private void keep(Mail mail, String data) {
        mail.data = data;
        int split = data.indexOf("\r\n\r\n");
        String headers = split < 0 ? data : data.substring(0, split);
        String body = split < 0 ? "" : data.substring(split + 4);
        String encoding = "";
        for (String header : headers.replace("\r\n\t", " ").replace("\r\n ", " ").split("\r\n")) {
            int colon = header.indexOf(':');
            String name = colon > 0 ? header.substring(0, colon).trim() : "";
            String value = colon > 0 ? header.substring(colon + 1).trim() : "";
            if (name.equalsIgnoreCase("Subject")) {
                mail.subject = value;
            } else if (name.equalsIgnoreCase("Content-Transfer-Encoding")) {
                encoding = value.toLowerCase();
            }
        }
        if (encoding.equals("base64")) {
            body = new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8);
        } else if (encoding.equals("quoted-printable")) {
            body = quotedPrintable(body);
        } else {
            body = new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        }
        mail.body = body;
        for (String to : mail.to) {
            outbox.computeIfAbsent(to.toLowerCase(), t -> new ArrayList<>()).add(mail);
        }
    }

    private static String quotedPrintable(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String joined = text.replace("=\r\n", "");
        for (int i = 0; i < joined.length(); i++) {
            char c = joined.charAt(i);
            if (c == '=' && i + 2 < joined.length()) {
                bytes.write(Integer.parseInt(joined.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private void outbox(HttpExchange exchange) throws IOException {
        String to = StubServer.query(exchange).getOrDefault("to", "");
        List<Mail> mails = outbox.get(to.toLowerCase());
        StubServer.sendJson(exchange, mails == null ? new ArrayList<Mail>() : mails);
    }
}
