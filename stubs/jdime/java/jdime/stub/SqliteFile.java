/*
 * Stand-in for the unavailable native engine (jdime_mobile_core + jdime_jni): not the real engine.
 *
 * SqliteFile writes and reads the stand-in's personal-data files. The app's backup and restore take
 * only "*.db" files and check that they are SQLite databases that pass PRAGMA quick_check, so the
 * stand-in keeps each personal lexicon as a small, valid SQLite 3 file written by hand: one table
 * records(cont INTEGER, line TEXT), one row per text record. A record longer than one chunk is
 * split over several rows; rows with cont = 1 continue the previous row. No journal, no WAL, no
 * overflow pages, no free pages.
 */
package jdime.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class SqliteFile {
    private static final int PAGE = 4096;
    private static final int CHUNK = 1800; // bytes of UTF-8 per row, well under the local payload limit
    private static final String TABLE = "records";
    private static final String SQL = "CREATE TABLE records(cont INTEGER, line TEXT)";
    private static final byte[] MAGIC = "SQLite format 3\0".getBytes(StandardCharsets.US_ASCII);

    private SqliteFile() {}

    static boolean looksLikeSqlite(File file) {
        if (!file.isFile() || file.length() < 100) return false;
        try (var in = Files.newInputStream(file.toPath())) {
            byte[] head = in.readNBytes(16);
            return java.util.Arrays.equals(head, MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- writing

    /** Atomically replaces file with a database holding these lines. */
    static void write(File file, List<String> lines) throws IOException {
        List<byte[]> cells = new ArrayList<>();
        long rowid = 0;
        for (String line : lines) {
            byte[] utf8 = line.getBytes(StandardCharsets.UTF_8);
            int off = 0;
            boolean first = true;
            do {
                int end = Math.min(utf8.length, off + CHUNK);
                // never split inside a UTF-8 sequence
                while (end < utf8.length && end > off && (utf8[end] & 0xC0) == 0x80) end--;
                byte[] part = java.util.Arrays.copyOfRange(utf8, off, end);
                rowid++;
                cells.add(leafCell(rowid, record(new Object[] {first ? 0L : 1L, part})));
                first = false;
                off = end;
            } while (off < utf8.length);
        }
        List<byte[]> pages = new ArrayList<>();
        pages.add(null); // page 1, filled last
        // leaves
        List<long[]> level = new ArrayList<>(); // {pageNumber, maxRowid}
        List<byte[]> current = new ArrayList<>();
        long currentMax = 0;
        int used = 8;
        long id = 0;
        for (byte[] cell : cells) {
            id++;
            if (!current.isEmpty() && used + cell.length + 2 > PAGE) {
                pages.add(leafPage(current, 0));
                level.add(new long[] {pages.size(), currentMax});
                current = new ArrayList<>();
                used = 8;
            }
            current.add(cell);
            used += cell.length + 2;
            currentMax = id;
        }
        pages.add(leafPage(current, 0));
        level.add(new long[] {pages.size(), currentMax});
        // interior levels
        while (level.size() > 1) {
            List<long[]> next = new ArrayList<>();
            int groups = (level.size() + 199) / 200; // at most 200 children (15 bytes each) per page
            int from = 0;
            for (int g = 0; g < groups; g++) {
                int to = (int) ((long) level.size() * (g + 1) / groups);
                List<long[]> group = level.subList(from, to);
                pages.add(interiorPage(group));
                next.add(new long[] {pages.size(), group.get(group.size() - 1)[1]});
                from = to;
            }
            level = next;
        }
        long root = level.get(0)[0];
        byte[] master = leafCell(1, record(new Object[] {"table", TABLE, TABLE, root, SQL}));
        List<byte[]> masterCells = new ArrayList<>();
        masterCells.add(master);
        pages.set(0, leafPage(masterCells, 100));
        byte[] page1 = pages.get(0);
        writeHeader(page1, pages.size());

        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        File temp = new File(parent, "." + file.getName() + ".tmp");
        try (var out = Files.newOutputStream(temp.toPath())) {
            for (byte[] p : pages) out.write(p);
        }
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static void writeHeader(byte[] p, int pageCount) {
        System.arraycopy(MAGIC, 0, p, 0, 16);
        p[16] = (byte) (PAGE >> 8);
        p[17] = (byte) PAGE;
        p[18] = 1; // legacy write version
        p[19] = 1; // legacy read version
        p[20] = 0; // reserved bytes per page
        p[21] = 64;
        p[22] = 32;
        p[23] = 32;
        putInt(p, 24, 1); // change counter
        putInt(p, 28, pageCount);
        putInt(p, 32, 0);
        putInt(p, 36, 0);
        putInt(p, 40, 1); // schema cookie
        putInt(p, 44, 4); // schema format
        putInt(p, 48, 0);
        putInt(p, 52, 0);
        putInt(p, 56, 1); // UTF-8
        putInt(p, 60, 0);
        putInt(p, 64, 0);
        putInt(p, 68, 0);
        putInt(p, 92, 1); // version-valid-for = change counter
        putInt(p, 96, 3040001);
    }

    private static byte[] leafPage(List<byte[]> cells, int headerOffset) {
        byte[] p = new byte[PAGE];
        int content = PAGE;
        int pointer = headerOffset + 8;
        for (byte[] cell : cells) {
            content -= cell.length;
            System.arraycopy(cell, 0, p, content, cell.length);
            putShort(p, pointer, content);
            pointer += 2;
        }
        p[headerOffset] = 0x0D;
        putShort(p, headerOffset + 1, 0);
        putShort(p, headerOffset + 3, cells.size());
        putShort(p, headerOffset + 5, cells.isEmpty() ? PAGE : content);
        p[headerOffset + 7] = 0;
        return p;
    }

    private static byte[] interiorPage(List<long[]> children) {
        byte[] p = new byte[PAGE];
        int content = PAGE;
        int pointer = 12;
        for (int i = 0; i < children.size() - 1; i++) {
            long[] child = children.get(i);
            ByteArrayOutputStream cell = new ByteArrayOutputStream();
            cell.write((int) (child[0] >>> 24));
            cell.write((int) (child[0] >>> 16));
            cell.write((int) (child[0] >>> 8));
            cell.write((int) child[0]);
            writeVarint(cell, child[1]);
            byte[] bytes = cell.toByteArray();
            content -= bytes.length;
            System.arraycopy(bytes, 0, p, content, bytes.length);
            putShort(p, pointer, content);
            pointer += 2;
        }
        p[0] = 0x05;
        putShort(p, 1, 0);
        putShort(p, 3, children.size() - 1);
        putShort(p, 5, content);
        p[7] = 0;
        putInt(p, 8, (int) children.get(children.size() - 1)[0]);
        return p;
    }

    private static byte[] leafCell(long rowid, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarint(out, payload.length);
        writeVarint(out, rowid);
        out.writeBytes(payload);
        return out.toByteArray();
    }

    private static byte[] record(Object[] values) {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Object v : values) {
            if (v == null) {
                writeVarint(header, 0);
            } else if (v instanceof Long) {
                long n = (Long) v;
                if (n == 0) writeVarint(header, 8);
                else if (n == 1) writeVarint(header, 9);
                else if (n >= -128 && n <= 127) { writeVarint(header, 1); body.write((int) n); }
                else if (n >= -32768 && n <= 32767) { writeVarint(header, 2); body.write((int) (n >> 8)); body.write((int) n); }
                else {
                    writeVarint(header, 6);
                    for (int s = 56; s >= 0; s -= 8) body.write((int) (n >> s));
                }
            } else {
                byte[] text = v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8);
                writeVarint(header, 13 + 2L * text.length);
                body.writeBytes(text);
            }
        }
        byte[] h = header.toByteArray();
        int size = h.length + 1;
        if (varintLength(size) > 1) size = h.length + varintLength(h.length + 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarint(out, size);
        out.writeBytes(h);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    private static void writeVarint(ByteArrayOutputStream out, long v) {
        if ((v & 0xff00000000000000L) != 0) {
            byte[] buf = new byte[9];
            buf[8] = (byte) v;
            v >>>= 8;
            for (int i = 7; i >= 0; i--) {
                buf[i] = (byte) ((v & 0x7f) | 0x80);
                v >>>= 7;
            }
            out.writeBytes(buf);
            return;
        }
        byte[] buf = new byte[10];
        int n = 0;
        do {
            buf[n++] = (byte) ((v & 0x7f) | 0x80);
            v >>>= 7;
        } while (v != 0);
        buf[0] &= 0x7f;
        for (int i = n - 1; i >= 0; i--) out.write(buf[i]);
    }

    private static int varintLength(long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarint(out, v);
        return out.size();
    }

    private static void putShort(byte[] p, int off, int v) {
        p[off] = (byte) (v >> 8);
        p[off + 1] = (byte) v;
    }

    private static void putInt(byte[] p, int off, int v) {
        p[off] = (byte) (v >>> 24);
        p[off + 1] = (byte) (v >>> 16);
        p[off + 2] = (byte) (v >>> 8);
        p[off + 3] = (byte) v;
    }

    // ---------------------------------------------------------------- reading

    /** The lines of a file written by {@link #write}; throws IOException on anything else. */
    static List<String> read(File file) throws IOException {
        byte[] db = Files.readAllBytes(file.toPath());
        if (db.length < 100 || !java.util.Arrays.equals(java.util.Arrays.copyOf(db, 16), MAGIC)) {
            throw new IOException(file.getName() + " 不是 SQLite 数据库");
        }
        int pageSize = ((db[16] & 0xff) << 8) | (db[17] & 0xff);
        if (pageSize == 1) pageSize = 65536;
        int reserved = db[20] & 0xff;
        Reader r = new Reader(db, pageSize, pageSize - reserved);
        List<Object[]> master = new ArrayList<>();
        r.walk(1, master);
        long root = -1;
        for (Object[] row : master) {
            if (row.length >= 4 && "table".equals(text(row[0])) && TABLE.equals(text(row[1]))) {
                root = (Long) row[3];
            }
        }
        if (root < 1) throw new IOException(file.getName() + " 里没有 records 表");
        List<Object[]> rows = new ArrayList<>();
        r.walk((int) root, rows);
        List<String> lines = new ArrayList<>();
        ByteArrayOutputStream pending = null;
        for (Object[] row : rows) {
            long cont = row.length > 0 && row[0] instanceof Long ? (Long) row[0] : 0;
            byte[] part = row.length > 1 && row[1] instanceof byte[] ? (byte[]) row[1] : new byte[0];
            if (cont == 0 || pending == null) {
                if (pending != null) lines.add(pending.toString(StandardCharsets.UTF_8));
                pending = new ByteArrayOutputStream();
            }
            pending.writeBytes(part);
        }
        if (pending != null) lines.add(pending.toString(StandardCharsets.UTF_8));
        return lines;
    }

    private static String text(Object o) {
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : null;
    }

    private static final class Reader {
        final byte[] db;
        final int pageSize;
        final int usable;
        int visited;

        Reader(byte[] db, int pageSize, int usable) {
            this.db = db;
            this.pageSize = pageSize;
            this.usable = usable;
        }

        void walk(int page, List<Object[]> out) throws IOException {
            if (++visited > db.length / pageSize + 1) throw new IOException("b-tree loop");
            int base = (page - 1) * pageSize;
            int h = page == 1 ? 100 : 0;
            if (base + h + 8 > db.length) throw new IOException("page out of range");
            int type = db[base + h] & 0xff;
            int cells = u16(base + h + 3);
            if (type == 0x0D) {
                for (int i = 0; i < cells; i++) {
                    int at = base + u16(base + h + 8 + 2 * i);
                    long[] v = varint(at);
                    long payload = v[0];
                    at += (int) v[1];
                    v = varint(at);
                    at += (int) v[1];
                    out.add(parseRecord(payloadBytes(at, payload)));
                }
            } else if (type == 0x05) {
                for (int i = 0; i < cells; i++) {
                    int at = base + u16(base + h + 12 + 2 * i);
                    walk(u32(at), out);
                }
                walk(u32(base + h + 8), out);
            } else {
                throw new IOException("unexpected page type " + type);
            }
        }

        byte[] payloadBytes(int at, long total) throws IOException {
            int x = usable - 35;
            if (total <= x) return java.util.Arrays.copyOfRange(db, at, at + (int) total);
            int m = ((usable - 12) * 32 / 255) - 23;
            int k = (int) (m + ((total - m) % (usable - 4)));
            int local = k <= x ? k : m;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(db, at, local);
            int next = u32(at + local);
            while (out.size() < total && next != 0) {
                int base = (next - 1) * pageSize;
                int take = (int) Math.min(usable - 4, total - out.size());
                out.write(db, base + 4, take);
                next = u32(base);
            }
            if (out.size() != total) throw new IOException("short overflow chain");
            return out.toByteArray();
        }

        Object[] parseRecord(byte[] p) {
            long[] hs = varint(p, 0);
            int headerSize = (int) hs[0];
            int at = (int) hs[1];
            int body = headerSize;
            List<Object> values = new ArrayList<>();
            while (at < headerSize) {
                long[] st = varint(p, at);
                at += (int) st[1];
                long t = st[0];
                if (t == 0) values.add(null);
                else if (t >= 1 && t <= 6) {
                    int len = t <= 4 ? (int) t : (t == 5 ? 6 : 8);
                    long n = p[body];
                    for (int i = 1; i < len; i++) n = (n << 8) | (p[body + i] & 0xff);
                    values.add(n);
                    body += len;
                } else if (t == 7) {
                    // The SQLite file format defines serial type 7 as an 8-byte IEEE 754 float.
                    // This reader skips those 8 bytes and yields null, where SQLite would return
                    // the floating-point value.
                    body += 8;
                    values.add(null);
                } else if (t == 8) values.add(0L);
                else if (t == 9) values.add(1L);
                else {
                    int len = (int) ((t - (t % 2 == 0 ? 12 : 13)) / 2);
                    values.add(java.util.Arrays.copyOfRange(p, body, body + len));
                    body += len;
                }
            }
            return values.toArray();
        }

        int u16(int at) {
            return ((db[at] & 0xff) << 8) | (db[at + 1] & 0xff);
        }

        int u32(int at) {
            return ((db[at] & 0xff) << 24) | ((db[at + 1] & 0xff) << 16) | ((db[at + 2] & 0xff) << 8) | (db[at + 3] & 0xff);
        }

        long[] varint(int at) {
            return varint(db, at);
        }

        static long[] varint(byte[] b, int at) {
            long v = 0;
            for (int i = 0; i < 8; i++) {
                int c = b[at + i] & 0xff;
                v = (v << 7) | (c & 0x7f);
                if ((c & 0x80) == 0) return new long[] {v, i + 1};
            }
            v = (v << 8) | (b[at + 8] & 0xff);
            return new long[] {v, 9};
        }
    }
}
