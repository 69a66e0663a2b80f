/*
 * RelayStub - a plain stand-in for the relay server that commands the device (the helper's side of
 * a remote-support session). Not the real relay: a small Java 17 program with no dependencies,
 * bound to 127.0.0.1 only. It speaks the app's packet protocol (6-byte header: type u16 BE,
 * length s32 BE; at most 4090 data bytes), accepts the main and the file connection on one port
 * (first packet 1 = main, 2 = file), hands the device a fresh AES-256 key per session
 * (RSA/ECB/PKCS1 with the device's public key), sends the connection info and heartbeats, echoes
 * RTT probes and lets one act as the helper from the console. It prints every packet it gets and
 * saves what the device sends under <saveDir>/files and <saveDir>/frames.
 *
 * Run:  java stubs/relay/src/main/java/relay/RelayStub.java <port> <saveDir>
 *            [--CLIENTVER=1.0.0] [--REQAGENTVER=1.0.0] [--SUPPORTZIP=FALSE] [--DOWNPATHLENGTH=260]
 * Console (one command a line): join | options <scale> | rec <0-3> | error <code> |
 *   disconnect <code> | hb on|off | tap <x> <y> | key <keycode> | files | sendfile <path> |
 *   sendfileas <fullName> <path> (offers the file under that FILEFULLNAME, e.g. sub/a.txt) |
 *   cancel | zip on|off | set <CLIENTVER|REQAGENTVER|DOWNPATHLENGTH> <value> | quit
 * Tests use it in-process: new RelayStub(0, dir), start() (returns the port), command(line),
 * waitFor(type, ms), waitCount(type, n, ms), packets(type), close(). A closed device socket is
 * recorded as a packet of type -1.
 */
package relay;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class RelayStub
{
    public static final int MAX_DATA = 4090;

    /** A packet the device sent; json is the decoded JSON payload or null. */
    public static final class Packet
    {
        public final String socket;
        public final int type;
        public final byte[] data;
        public final Map<String, String> json;

        Packet(String socket, int type, byte[] data, Map<String, String> json)
        {
            this.socket = socket;
            this.type = type;
            this.data = data;
            this.json = json;
        }

        public String get(String key)
        {
            return json == null ? null : json.get(key);
        }
    }

    /** One device connection (main or file). */
    final class Conn
    {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        String kind = "?";

        Conn(Socket socket) throws IOException
        {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        synchronized void send(int type, byte[] data) throws IOException
        {
            int len = data == null ? 0 : data.length;
            out.write(new byte[] { (byte) (type >> 8), (byte) type, (byte) (len >> 24), (byte) (len >> 16), (byte) (len >> 8), (byte) len });
            if (len > 0)
            {
                out.write(data);
            }
            out.flush();
            log("-> " + kind + " " + type + (len > 0 ? " (" + len + " bytes)" : ""));
        }

        void close()
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    public final int port;
    public final File saveDir;
    public final Map<String, String> connInfo = new LinkedHashMap<>();
    public volatile boolean heartbeat = true;
    public volatile long heartbeatMs = 3000;

    final List<Packet> received = new ArrayList<>();
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    ServerSocket server;
    volatile Conn main, file;
    volatile byte[] aesKey;
    boolean sessionZip;
    int frameCount;

    // device -> relay file / frame in progress
    String inName;
    long inSize;
    ByteArrayOutputStream inData, frame;
    // relay -> device file waiting for 75, and the stream flag
    byte[] outData;
    volatile boolean outActive;

    public RelayStub(int port, File saveDir)
    {
        this.port = port;
        this.saveDir = saveDir;
        connInfo.put("CLIENTVER", "1.0.0");
        connInfo.put("REQAGENTVER", "1.0.0");
        connInfo.put("SUPPORTZIP", "FALSE");
        connInfo.put("DOWNPATHLENGTH", "260");
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.out.println("usage: java RelayStub.java <port> <saveDir> [--KEY=value ...]");
            return;
        }
        RelayStub relay = new RelayStub(Integer.parseInt(args[0]), new File(args[1]));
        for (int i = 2; i < args.length; i++)
        {
            String[] kv = args[i].replaceFirst("^--", "").split("=", 2);
            relay.connInfo.put(kv[0].toUpperCase(), kv.length > 1 ? kv[1] : "");
        }
        relay.log("listening on 127.0.0.1:" + relay.start() + ", saving under " + relay.saveDir.getAbsolutePath());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.trim().equals("quit"))
        {
            relay.log(relay.command(line));
        }
        relay.close();
    }

    /** Binds 127.0.0.1 and accepts connections; returns the port (useful with port 0). */
    public int start() throws IOException
    {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() ->
        {
            while (!server.isClosed())
            {
                try
                {
                    Conn c = new Conn(server.accept());
                    conns.add(c);
                    if (server.isClosed())
                    {
                        c.close();
                    }
                    thread(() -> serve(c));
                }
                catch (IOException e)
                {
                    break;
                }
            }
        }, "relay-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void close()
    {
        try
        {
            server.close();
        }
        catch (Exception ignored)
        {
        }
        // every connection: main and file are set only after their first packet is recorded
        for (Conn c : conns)
        {
            c.close();
        }
    }

    /** Runs one console command; returns what it did. */
    public String command(String line)
    {
        String[] words = line.trim().split("\\s+");
        try
        {
            switch (words[0])
            {
                case "join": return sendMain(33, null);
                case "options": return sendMain(35, enc(json("SCALELEVEL", words[1])));
                case "rec": return sendMain(36, enc(json("STATUS", words[1])));
                case "error": return sendMain(38, enc(json("CODE", words[1])));
                case "disconnect": return sendMain(37, enc(json("CODE", words[1])));
                case "hb": heartbeat = words[1].equals("on"); return "heartbeat " + words[1];
                case "tap":
                    sendMain(40, enc(json("ACTION", "0", "X", words[1], "Y", words[2])));
                    return sendMain(40, enc(json("ACTION", "1", "X", words[1], "Y", words[2])));
                case "key":
                    sendMain(41, enc(json("ACTION", "0", "KEYCODE", words[1])));
                    return sendMain(41, enc(json("ACTION", "1", "KEYCODE", words[1])));
                case "files": return sendFile(71, null);
                case "sendfile": return offerFile(new File(line.trim().substring(9).trim()), null);
                case "sendfileas": return offerFile(new File(line.trim().split("\\s+", 3)[2]), words[1]);
                case "cancel": outActive = false; outData = null; return sendFile(77, null);
                case "zip": connInfo.put("SUPPORTZIP", words[1].equals("on") ? "TRUE" : "FALSE"); return "SUPPORTZIP " + connInfo.get("SUPPORTZIP") + " (next session)";
                case "set": connInfo.put(words[1].toUpperCase(), words[2]); return words[1].toUpperCase() + " = " + words[2] + " (next session)";
                case "quit": close(); return "closed";
                default: return "unknown command: " + line;
            }
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            return "missing argument: " + line;
        }
        catch (Exception e)
        {
            return "failed: " + line + " : " + e;
        }
    }

    /** Packets of a type received so far. */
    public List<Packet> packets(int type)
    {
        List<Packet> list = new ArrayList<>();
        synchronized (received)
        {
            for (Packet p : received)
            {
                if (p.type == type)
                {
                    list.add(p);
                }
            }
        }
        return list;
    }

    /** Waits until n packets of a type have come. */
    public boolean waitCount(int type, int n, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        synchronized (received)
        {
            while (packets(type).size() < n)
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                {
                    return false;
                }
                received.wait(left);
            }
        }
        return true;
    }

    /** The first packet of a type, waiting up to ms; null if none came. */
    public Packet waitFor(int type, long ms) throws InterruptedException
    {
        return waitCount(type, 1, ms) ? packets(type).get(0) : null;
    }

    // ---- connection handling ----

    void serve(Conn c)
    {
        try
        {
            while (true)
            {
                byte[] header = new byte[6];
                c.in.readFully(header);
                int type = ((header[0] & 0xff) << 8) | (header[1] & 0xff);
                int len = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                if (len < 0 || len > MAX_DATA)
                {
                    log("bad length " + len + " from " + c.kind);
                    break;
                }
                byte[] data = new byte[len];
                c.in.readFully(data);
                try
                {
                    onPacket(c, type, data);
                }
                catch (Exception e)
                {
                    log("packet " + type + " from " + c.kind + " not handled: " + e);
                }
                if (type == 4 || type == 5)
                {
                    break;
                }
            }
        }
        catch (Exception e)
        {
            if (!(e instanceof IOException))
            {
                e.printStackTrace();
            }
        }
        c.close();
        log(c.kind + " connection closed");
        record(c, -1, new byte[0], null);
    }

    void onPacket(Conn c, int type, byte[] data) throws Exception
    {
        Map<String, String> json = null;
        switch (type)
        {
            case 1: case 2: case 11: case 20: json = parse(new String(data, StandardCharsets.UTF_8)); break;
            case 3: case 4: case 6: case 8: case 69: case 73: case 74: json = parse(dec(data)); break;
            default: break;
        }
        if (type == 1 || type == 2)
        {
            c.kind = type == 1 ? "main" : "file";
        }
        String shown = json != null ? json.toString() : type == 5 ? new String(data, StandardCharsets.UTF_8) : data.length + " bytes";
        log("<- " + c.kind + " " + type + " " + (type == 1 && json != null && json.containsKey("PUBLICKEY") ? "{ROOMNO=" + json.get("ROOMNO") + ", PUBLICKEY=" + json.get("PUBLICKEY").length() + " chars}" : shown));
        record(c, type, data, json);

        switch (type)
        {
            case 1: startSession(c, json); break;
            case 2: file = c; break;
            case 11: c.send(11, enc(data)); break;
            case 69: case 74: c.send(70, null); break;
            case 73:
                inName = new File(json.get("FILENAME")).getName();
                inSize = Long.parseLong(json.get("FILESIZE"));
                inData = new ByteArrayOutputStream();
                c.send(75, null);
                break;
            case 76:
                if (inData != null)
                {
                    inData.write(data);
                    if (inData.size() >= inSize)
                    {
                        saveFile(inName, aes(Cipher.DECRYPT_MODE, Arrays.copyOf(inData.toByteArray(), (int) inSize)));
                        inData = null;
                    }
                }
                break;
            case 75: streamFile(c); break;
            case 77: case 80: case 8:
                if (inData != null)
                {
                    log("incoming file " + inName + " dropped at " + inData.size() + " of " + inSize);
                }
                inData = null;
                outActive = false;
                outData = null;
                log(type == 77 ? "device: transfer complete/cancelled" : type == 80 ? "device: receive aborted" : "device error " + json.get("CODE"));
                break;
            case 20: frame = new ByteArrayOutputStream(); break;
            case 21: if (frame != null) frame.write(data); break;
            case 22:
                if (frame != null)
                {
                    File f = new File(saveDir, "frames/frame-" + (++frameCount) + ".jpg");
                    write(f, frame.toByteArray());
                    frame = null;
                }
                break;
            default: break;
        }
    }

    void startSession(Conn c, Map<String, String> room) throws Exception
    {
        main = c;
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        aesKey = key;
        sessionZip = "TRUE".equalsIgnoreCase(connInfo.get("SUPPORTZIP"));

        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(room.get("PUBLICKEY"))));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pub);
        c.send(31, rsa.doFinal(json("AESKEY", Base64.getEncoder().encodeToString(key)).getBytes(StandardCharsets.UTF_8)));

        String[] kv = new String[connInfo.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> e : connInfo.entrySet())
        {
            kv[i++] = e.getKey();
            kv[i++] = e.getValue();
        }
        c.send(32, enc(json(kv)));

        thread(() ->
        {
            try
            {
                while (main == c && !c.socket.isClosed())
                {
                    Thread.sleep(heartbeatMs);
                    if (heartbeat && main == c)
                    {
                        c.send(34, null);
                    }
                }
            }
            catch (Exception ignored)
            {
            }
        });
    }

    // ---- files ----

    String offerFile(File f, String fullName) throws Exception
    {
        byte[] plain = Files.readAllBytes(f.toPath());
        if (sessionZip)
        {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(zipped))
            {
                zos.putNextEntry(new ZipEntry(f.getName()));
                zos.write(plain);
                zos.closeEntry();
            }
            plain = zipped.toByteArray();
        }
        outData = aes(Cipher.ENCRYPT_MODE, plain);
        return sendFile(73, enc(json("FILENAME", f.getName(), "FILEFULLNAME", fullName == null ? f.getName() : fullName, "FILESIZE", String.valueOf(outData.length))));
    }

    void streamFile(Conn c)
    {
        final byte[] data = outData;
        if (data == null)
        {
            return;
        }
        outActive = true;
        thread(() ->
        {
            try
            {
                for (int off = 0; off < data.length; off += MAX_DATA)
                {
                    synchronized (c) // a cancel's 77 goes out on c too: no chunk follows it
                    {
                        if (!outActive)
                        {
                            break;
                        }
                        c.send(76, Arrays.copyOfRange(data, off, Math.min(data.length, off + MAX_DATA)));
                    }
                }
            }
            catch (IOException e)
            {
                log("send file failed: " + e);
            }
        });
    }

    void saveFile(String name, byte[] plain) throws IOException
    {
        if (sessionZip)
        {
            int n = 0;
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(plain)))
            {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; )
                {
                    if (!e.isDirectory())
                    {
                        write(new File(saveDir, "files/" + new File(e.getName()).getName()), zin.readAllBytes());
                        n++;
                    }
                }
            }
            if (n > 0)
            {
                return;
            }
        }
        write(new File(saveDir, "files/" + name), plain);
    }

    /** Writes beside f, then renames: a reader never finds f half written (Files.write goes in chunks). */
    void write(File f, byte[] bytes) throws IOException
    {
        f.getParentFile().mkdirs();
        File part = new File(f.getPath() + ".part");
        Files.write(part.toPath(), bytes);
        Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        log("saved " + f.getPath() + " (" + bytes.length + " bytes)");
    }

    // ---- helpers ----

    String sendMain(int type, byte[] data) throws IOException
    {
        if (main == null)
        {
            return "no device connected";
        }
        main.send(type, data);
        return "sent " + type;
    }

    String sendFile(int type, byte[] data) throws IOException
    {
        Conn c = file != null && !file.socket.isClosed() ? file : main;
        if (c == null)
        {
            return "no device connected";
        }
        c.send(type, data);
        return "sent " + type + " on " + c.kind;
    }

    void record(Conn c, int type, byte[] data, Map<String, String> json)
    {
        synchronized (received)
        {
            received.add(new Packet(c.kind, type, data, json));
            received.notifyAll();
        }
    }

    byte[] aes(int mode, byte[] data) throws Exception
    {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOf(aesKey, 16)));
        return cipher.doFinal(data);
    }

    byte[] enc(String s) throws Exception
    {
        return enc(s.getBytes(StandardCharsets.UTF_8));
    }

    byte[] enc(byte[] data) throws Exception
    {
        if (aesKey == null)
        {
            throw new IllegalStateException("no session key yet");
        }
        return aes(Cipher.ENCRYPT_MODE, data);
    }

    String dec(byte[] data) throws Exception
    {
        return new String(aes(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
    }

    void thread(Runnable r)
    {
        Thread t = new Thread(r, "relay");
        t.setDaemon(true);
        t.start();
    }

    void log(String s)
    {
        System.out.println("[relay] " + s);
    }

    // ---- flat JSON of string values ----

    /** {"k1":"v1","k2":"v2"} from k1, v1, k2, v2 ... */
    public static String json(String... kv)
    {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
        {
            sb.append(i == 0 ? "" : ",").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String quote(String s)
    {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray())
        {
            if (ch == '"' || ch == '\\')
            {
                sb.append('\\').append(ch);
            }
            else if (ch < 0x20)
            {
                sb.append(String.format("\\u%04x", (int) ch));
            }
            else
            {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    /** A flat JSON object; values (strings, numbers, true/false/null) as strings; null if not one. */
    public static Map<String, String> parse(String s)
    {
        Map<String, String> map = new LinkedHashMap<>();
        int[] pos = { skip(s, 0) };
        try
        {
            if (s.charAt(pos[0]++) != '{')
            {
                return null;
            }
            pos[0] = skip(s, pos[0]);
            if (s.charAt(pos[0]) == '}')
            {
                return map;
            }
            while (true)
            {
                String key = string(s, pos);
                pos[0] = skip(s, pos[0]);
                if (s.charAt(pos[0]++) != ':')
                {
                    return null;
                }
                pos[0] = skip(s, pos[0]);
                String value;
                if (s.charAt(pos[0]) == '"')
                {
                    value = string(s, pos);
                }
                else
                {
                    int start = pos[0];
                    while (",} \t\r\n".indexOf(s.charAt(pos[0])) < 0)
                    {
                        pos[0]++;
                    }
                    value = s.substring(start, pos[0]);
                }
                map.put(key, value);
                pos[0] = skip(s, pos[0]);
                char ch = s.charAt(pos[0]++);
                if (ch == '}')
                {
                    return map;
                }
                if (ch != ',')
                {
                    return null;
                }
                pos[0] = skip(s, pos[0]);
            }
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    static int skip(String s, int i)
    {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
        {
            i++;
        }
        return i;
    }

    static String string(String s, int[] pos)
    {
        if (s.charAt(pos[0]++) != '"')
        {
            throw new IllegalArgumentException("string expected");
        }
        StringBuilder sb = new StringBuilder();
        while (true)
        {
            char ch = s.charAt(pos[0]++);
            if (ch == '"')
            {
                return sb.toString();
            }
            if (ch != '\\')
            {
                sb.append(ch);
                continue;
            }
            char e = s.charAt(pos[0]++);
            switch (e)
            {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
                default: sb.append(e); break;
            }
        }
    }
}
