/*
 * Checks one Minecraft server's status over TCP with the Server List Ping exchange and records the
 * outcome as a small JSON object. main splits the address and calls ping. ping sends a handshake
 * and a status request framed by writePacket and writeVarInt, then reads the framed reply with
 * readVarInt and parses its JSON. An IOException or IllegalArgumentException marks the server
 * offline with zero counts. The record goes to the target file through a sibling temporary file
 * and is then echoed to standard output.
 */
package launcher.admin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import launcher.Json;

/**
 * Быстрый пинг Minecraft через протокол Server List Ping (TCP).
 * Пишет результат в файл и дублирует его в стандартный вывод.
 * Протокол: Java Edition, версия 763.
 */
public final class ServerPing {
    private static final int PROTOCOL = 763;
    private static final int TIMEOUT_MS = 8000;

    private ServerPing() {}

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Использование: ServerPing <хост:порт> <файл.json>");
            System.exit(2);
        }
        // With a port, as in "host:25570", the second part is parsed as the port; without a colon
        // the port falls back to 25565.
        String[] hostPort = args[0].split(":");
        String host = hostPort[0];
        int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 25565;

        Map<String, Object> result = new LinkedHashMap<>();
        result.put("address", args[0]);
        // Stores the check time as epoch milliseconds.
        result.put("checked", System.currentTimeMillis());
        try {
            Map<String, Object> status = ping(host, port);
            Map<String, Object> players = Json.obj(status.get("players"));
            result.put("online", true);
            result.put("players", players == null ? 0L : Json.num(players.get("online")));
            result.put("maxPlayers", players == null ? 0L : Json.num(players.get("max")));
            Map<String, Object> version = Json.obj(status.get("version"));
            result.put("version", version == null ? "" : Json.str(version.get("name")));
        } catch (IOException | IllegalArgumentException e) {
            result.put("online", false);
            result.put("players", 0);
            result.put("maxPlayers", 0);
            result.put("version", "");
        }

        // Запись через временный файл и атомарную замену
        Path outFile = Path.of(args[1]);
        // For "status.json" the temporary file is "status.json.part" in the same directory, so the
        // atomic move stays within one directory and readers see either the old file or the
        // complete new one.
        Path tmp = outFile.resolveSibling(outFile.getFileName() + ".part");
        Files.writeString(tmp, Json.write(result));
        Files.move(tmp, outFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        System.out.println(Json.write(result));
    }

    private static Map<String, Object> ping(String host, int port) throws IOException {
        try (Socket socket = new Socket()) {
            // The connect timeout and the read timeout are both 8 seconds, so a silent server
            // raises an IOException that main turns into an offline record.
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            // Handshake: id 0x00, версия, хост, порт, next state = 1 (status)
            byte[] hostBytes = host.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream hs = new ByteArrayOutputStream();
            writeVarInt(hs, PROTOCOL);
            writeVarInt(hs, hostBytes.length);
            hs.write(hostBytes);
            // The port goes out as two big-endian bytes, so 25565 (0x63DD) is sent as 0x63, 0xDD.
            hs.write((port >> 8) & 0xFF);
            hs.write(port & 0xFF);
            writeVarInt(hs, 1);
            // The handshake must precede the status request, and next state 1 is what makes the
            // server answer it.
            writePacket(out, 0, hs.toByteArray());
            // Status request: пакет с id 0x00 без данных
            writePacket(out, 0, new byte[0]);
            out.flush();

            // Ответ: длина, id, длина строки JSON, строка
            readVarInt(in); // полная длина пакета
            readVarInt(in); // id пакета
            int jsonLen = readVarInt(in);
            // Capping the string length at 4 MiB bounds the buffer allocated from a value the
            // server sends.
            if (jsonLen <= 0 || jsonLen > 4 * 1024 * 1024) {
                throw new IOException("Неверная длина ответа: " + jsonLen);
            }
            byte[] jsonBytes = in.readNBytes(jsonLen);
            Object parsed = Json.parse(new String(jsonBytes, StandardCharsets.UTF_8));
            if (!(parsed instanceof Map)) throw new IOException("Сервер ответил не объектом");
            return Json.obj(parsed);
        }
    }

    /**
     * Each frame is a VarInt length of the id plus data, followed by that payload, so the empty
     * status request becomes the two bytes 0x01 0x00.
     */
    private static void writePacket(OutputStream out, int packetId, byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeVarInt(body, packetId);
        body.write(data);
        byte[] payload = body.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        writeVarInt(frame, payload.length);
        frame.write(payload);
        out.write(frame.toByteArray());
    }

    /**
     * Seven bits go into each byte, lowest group first, and the high bit is set while more bytes
     * follow, so 763 becomes 0xFB 0x05. The unsigned shift makes a negative value end after five
     * bytes.
     */
    private static void writeVarInt(OutputStream out, int value) throws IOException {
        while (true) {
            int part = value & 0x7F;
            value >>>= 7;
            out.write(part | (value != 0 ? 0x80 : 0));
            if (value == 0) break;
        }
    }

    /**
     * Reverses writeVarInt, so 0xFB 0x05 gives 0x7B plus 5 shifted left by 7, which is 763. A
     * fifth byte that still has its high bit set is rejected before a sixth is read.
     */
    private static int readVarInt(DataInputStream in) throws IOException {
        int result = 0;
        int shift = 0;
        while (true) {
            int read = in.readUnsignedByte();
            result |= (read & 0x7F) << shift;
            if ((read & 0x80) == 0) return result;
            shift += 7;
            if (shift >= 35) throw new IOException("Слишком длинный VarInt");
        }
    }
}
