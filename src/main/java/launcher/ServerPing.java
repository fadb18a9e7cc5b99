/*
 * Reads a Minecraft server's player counts using the status protocol. It opens a TCP connection,
 * sends a handshake asking for the status state and then an empty status request. It reads one
 * length-prefixed response, and that response's players.online and players.max become a Status.
 */
package launcher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Онлайн сервера: Minecraft Server List Ping (1.7+) поверх обычного TCP. */
public final class ServerPing {
    public record Status(long online, long max) {}

    private ServerPing() {}

    public static Status ping(String address, int timeoutMs) throws IOException {
        String host = address;
        int port = 25565;
        int i = address.lastIndexOf(':');
        // Splits at the last colon: "host:25566" gives port 25566, and no colon keeps 25565. A
        // port that is not a number throws NumberFormatException.
        if (i > 0) { host = address.substring(0, i); port = Integer.parseInt(address.substring(i + 1)); }

        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // The connect timeout also bounds every later read.
            socket.setSoTimeout(timeoutMs);
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // Handshake (id=0), версия протокола 767
            var hs = new ByteArrayOutputStream();
            writeVarInt(hs, 0x00);
            writeVarInt(hs, 767);
            byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
            writeVarInt(hs, hostBytes.length);
            hs.write(hostBytes);
            // The port goes out as two big-endian bytes.
            hs.write(port >> 8);
            hs.write(port & 0xff);
            writeVarInt(hs, 1); // → status
            writePacket(out, hs.toByteArray());
            writePacket(out, new byte[] {0x00}); // status request

            int packetLength = readVarInt(in); // длина пакета
            if (readVarInt(in) != 0x00) throw new IOException("Неожиданный ответ сервера");
            int jsonLength = readVarInt(in);
            // The JSON length must fit inside the packet length already read.
            if (jsonLength < 0 || jsonLength > packetLength) throw new IOException("Неверная длина ответа сервера");
            byte[] json = in.readNBytes(jsonLength);
            if (json.length != jsonLength) throw new EOFException("Ответ сервера оборван");

            Map<String, Object> root = Json.obj(Json.parse(new String(json, StandardCharsets.UTF_8)));
            Map<String, Object> players = Json.obj(root.get("players"));
            // A response without players reports 0 of 0.
            return players == null ? new Status(0, 0) : new Status(Json.num(players.get("online")), Json.num(players.get("max")));
        }
    }

    private static void writePacket(OutputStream out, byte[] payload) throws IOException {
        var packet = new ByteArrayOutputStream();
        writeVarInt(packet, payload.length);
        packet.write(payload);
        out.write(packet.toByteArray());
        out.flush();
    }

    private static void writeVarInt(OutputStream out, int value) throws IOException {
        // Writes 7 bits per byte, low bits first, with the high bit marking continuation. Example:
        // 767 becomes 0xFF 0x05. The unsigned shift makes a negative value end after five bytes.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int value = 0, shift = 0;
        byte b;
        do {
            b = in.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            // Five bytes give shift 35 and pass; a sixth byte pushes shift to 42 and throws.
            if (shift > 35) throw new IOException("Слишком длинный VarInt");
        } while ((b & 0x80) != 0);
        return value;
    }
}
