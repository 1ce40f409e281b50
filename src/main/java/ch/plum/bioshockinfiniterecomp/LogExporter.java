/*
 * Gathers diagnostic text from log files in a user directory and from logcat, and either returns a
 * short excerpt for display or one large export text for saving. readTailBytes reads only the last
 * N bytes of a file and drops the partial first line. collapseTeardownSpam then shortens runs of
 * teardown calls. buildFullExport stacks the sources under "=== ... ===" headers. To save the
 * text, createExportIntent builds the system document-picker request, and writeToUri writes the
 * text to the URI the picker returns. All methods are static and share no mutable state.
 */
package ch.plum.bioshockinfiniterecomp;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for reading, filtering and exporting the runtime logs kept in the
 * user directory.
 */
final class LogExporter {

    private LogExporter() {}

    // Caps for the exported and copied log text; each source is read from its tail.
    private static final int EXPORT_MAIN_MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Used whole for player.log and stderr.log; each extra diagnostic file gets half of it, 128
     * KiB.
     */
    private static final int EXPORT_AUX_MAX_BYTES  = 256 * 1024;
    /**
     * Also bounds how much readFilteredTail reads before it keeps only the last lines.
     */
    private static final int COPY_TAIL_MAX_BYTES   = 256 * 1024;  // "Copy log" cap

    // SAF (ACTION_CREATE_DOCUMENT) creator intent — the user picks the
    // destination via the system picker.
    static Intent createExportIntent(String filePrefix) {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is, so a prefix p
        // becomes p-log-yyyyMMdd-HHmmss.txt.
        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, filePrefix + "-log-" + ts + ".txt");
        return i;
    }

    /** On-screen log text: the last {@code maxLines} lines with the read-time
     *  teardown collapse applied. Reads only the final {@link #COPY_TAIL_MAX_BYTES}
     *  of the file instead of all of it. */
    static String readFilteredTail(File file, int maxLines) {
        // A missing path or a directory yields a placeholder line rather than empty text, so the
        // view always shows something.
        if (file == null || !file.isFile()) return "(no log yet)\n";

        String raw = readTailBytes(file, COPY_TAIL_MAX_BYTES);
        // Collapse the teardown flood on this read-time path too
        // (mirrors buildFullExport) so the kept lines aren't mostly duplicates.
        String[] lines = collapseTeardownSpam(raw).split("\n");
        // Example: 500 lines kept after collapsing with maxLines 200 gives start 300; with 150
        // lines start is 0 and every line is returned. Trailing empty strings were already dropped
        // by split.
        int start = Math.max(0, lines.length - maxLines);
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < lines.length; i++) sb.append(lines[i]).append('\n');
        return sb.toString();
    }

    /** Assemble all diagnostic sources into one blob for sharing:
     *  the runtime log, Unity's player.log (C/Users/Player/player.log),
     *  stderr.log, up to four other driver/crash-relevant files in
     *  {@code userDir}, and a recent logcat capture.
     *
     *  Each section is read independently at the tail (last N bytes) and
     *  run through the teardown-spam collapse.
     */
    static String buildFullExport(String header, File userDir, String primaryLogName) {
        StringBuilder sb = new StringBuilder(64 * 1024);
        sb.append(header);
        // Guarantees the first section marker starts on its own line.
        if (!header.endsWith("\n")) sb.append('\n');

        File primary = new File(userDir, primaryLogName);
        sb.append("\n=== Runtime Log (").append(primaryLogName).append(") ===\n");
        // A missing or empty runtime log still gets its header plus a placeholder, while the
        // auxiliary sections below are left out entirely when their file is absent or empty.
        if (primary.isFile() && primary.length() > 0) {
            // Example: a 5 MiB log produces "[truncated to last 2048 KiB of 5120 KiB]" before its
            // tail.
            if (primary.length() > EXPORT_MAIN_MAX_BYTES) {
                sb.append("[truncated to last ")
                  .append(EXPORT_MAIN_MAX_BYTES / 1024)
                  .append(" KiB of ").append(primary.length() / 1024).append(" KiB]\n");
            }
            sb.append(collapseTeardownSpam(readTailBytes(primary, EXPORT_MAIN_MAX_BYTES)));
        } else {
            sb.append("(no runtime log yet)\n");
        }

        // Unity player.log inside the Wine prefix.
        File playerLog = new File(userDir, "C/Users/Player/player.log");
        if (playerLog.isFile() && playerLog.length() > 0) {
            sb.append("\n=== Unity Player Log (player.log) ===\n");
            sb.append(collapseTeardownSpam(readTailBytes(playerLog, EXPORT_AUX_MAX_BYTES)));
        }

        File stderr = new File(userDir, "stderr.log");
        if (stderr.isFile() && stderr.length() > 0) {
            sb.append("\n=== Stderr Log (stderr.log) ===\n");
            sb.append(collapseTeardownSpam(readTailBytes(stderr, EXPORT_AUX_MAX_BYTES)));
        }

        // Other driver / crash diagnostics next to the main log, each with a
        // smaller cap than the main log.
        for (File f : findAuxDiagFiles(userDir, primaryLogName)) {
            sb.append("\n=== Diagnostic File (").append(f.getName()).append(") ===\n");
            // 128 KiB each, with at most four files from findAuxDiagFiles.
            sb.append(collapseTeardownSpam(readTailBytes(f, EXPORT_AUX_MAX_BYTES / 2)));
        }

        // Recent logcat — best-effort.
        String lc = captureRecentLogcat(200);
        // captureRecentLogcat returns "" on failure, so an inaccessible logcat simply leaves this
        // section out.
        if (lc != null && !lc.isEmpty()) {
            sb.append("\n=== Recent Logcat (last 200 lines) ===\n");
            sb.append(lc);
        }

        return sb.toString();
    }

    /** Copy {@code content} to a SAF destination URI, return bytes written. */
    static long writeToUri(ContentResolver resolver, Uri dst, String content) throws IOException {
        // Encoding first means the returned count is in UTF-8 bytes, not in chars.
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        OutputStream os = null;
        try {
            // Prefer truncating write mode; fall back to the default mode.
            try { os = resolver.openOutputStream(dst, "wt"); } catch (Exception ignored) {}
            // Reached when the "wt" open threw or returned null.
            if (os == null) os = resolver.openOutputStream(dst);
            if (os == null) throw new IOException("Could not open destination document");
            os.write(bytes);
            os.flush();
            return bytes.length;
        } finally {
            // A failing close is swallowed so it can't replace the result or an earlier exception.
            if (os != null) try { os.close(); } catch (IOException ignored) {}
        }
    }

    /** Diagnostic files worth bundling for crash / driver triage.
     *  Matched by name, newest first; caps at 4 files. Excludes the main
     *  log and stderr.log (already bundled separately) and empty files. */
    private static List<File> findAuxDiagFiles(File userDir, String primaryLogName) {
        List<File> out = new ArrayList<>();
        // A null, missing or non-directory path gives an empty list, and the export then has no
        // diagnostic sections.
        if (userDir == null || !userDir.isDirectory()) return out;

        File[] files = userDir.listFiles();
        if (files == null) return out;
        // Newest first, so the four-file cap below keeps the most recent matches.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        for (File f : files) {
            if (!f.isFile() || f.length() == 0) continue;
            String n = f.getName();
            if (n.equals(primaryLogName)) continue;
            if (n.equals("stderr.log")) continue;

            String lower = n.toLowerCase(Locale.ROOT);
            // Example: "dxvk-d3d11.log" and "Crash.txt" match because matching is
            // case-insensitive; "game.log" does not, since a .log name must contain dxvk, driver
            // or trap.
            boolean interesting =
                lower.startsWith("stopdump-") ||
                lower.equals("port-last-trap.txt") ||
                lower.startsWith("crash") ||
                (lower.endsWith(".log") && (lower.contains("dxvk") || lower.contains("driver") || lower.contains("trap")));
            if (!interesting) continue;

            out.add(f);
            if (out.size() >= 4) break;
        }
        return out;
    }

    /** Read the LAST {@code maxBytes} of {@code f} (raw, unfiltered). Drops
     *  the leading partial line so the section starts cleanly. Bounded
     *  allocation — peak byte[] is the smaller of file length and maxBytes. */
    private static String readTailBytes(File f, int maxBytes) {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // cap never exceeds maxBytes, so the int cast is safe. Example: a 300 KiB file with a
            // 256 KiB cap seeks to byte 44 KiB.
            int cap = (int) Math.min(len, maxBytes);
            raf.seek(len - cap);
            byte[] buf = new byte[cap];
            raf.readFully(buf);
            // The seek may land inside a multi-byte character. Those bytes decode as replacement
            // characters, and the partial-line drop below removes them whenever a newline follows.
            String s = new String(buf, StandardCharsets.UTF_8);
            // Drop the leading partial line if we seek'd mid-line.
            if (len > cap) {
                int nl = s.indexOf('\n');
                // If there is no newline, or it is the last character, the text is kept as is
                // rather than emptied.
                if (nl >= 0 && nl + 1 < s.length()) s = s.substring(nl + 1);
            }
            // The trailing newline lets the next section header in buildFullExport start on a
            // fresh line.
            return s.endsWith("\n") ? s : s + '\n';
        } catch (Exception e) {
            // Errors become inline text, so one unreadable file doesn't abort the whole export.
            return "(read error: " + e.getMessage() + ")\n";
        }
    }

    /** Collapse runs of teardown-time call spam (VirtualFree/HeapFree/
     *  DeleteCriticalSection/CloseHandle/NtClose) to the first 2 lines
     *  followed by a counter line. */
    static String collapseTeardownSpam(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        String[] lines = raw.split("\n");
        StringBuilder sb = new StringBuilder(raw.length());
        // Counts consecutive teardown lines. Example: five in a row keep the first two and then
        // add "... [3 repeated teardown lines omitted] ...". A run of two or fewer passes through
        // unchanged.
        int spam = 0;
        for (String l : lines) {
            if (isTeardownSpamLine(l)) {
                spam++;
                if (spam <= 2) sb.append(l).append('\n');
                continue;
            }
            if (spam > 2) sb.append("... [").append(spam - 2)
                .append(" repeated teardown lines omitted] ...\n");
            spam = 0;
            sb.append(l).append('\n');
        }
        // Flushes a run that reaches the end of the input without any normal line after it.
        if (spam > 2) sb.append("... [").append(spam - 2)
            .append(" repeated teardown lines omitted] ...\n");
        return sb.toString();
    }

    /**
     * True if the line contains any of the five call names. CloseHandle and NtClose match only
     * when followed by "(", while the others match anywhere in the line.
     */
    private static boolean isTeardownSpamLine(String l) {
        // Plain substring checks against the known teardown call names.
        return l.contains("VirtualFree")
            || l.contains("DeleteCriticalSection")
            || l.contains("HeapFree")
            || l.contains("CloseHandle(")
            || l.contains("NtClose(");
    }

    /** Run {@code logcat -d -t N} (N last lines, dump-and-exit). Returns
     *  empty string on any failure so the export doesn't fail just because
     *  logcat isn't accessible. */
    private static String captureRecentLogcat(int maxLines) {
        Process p = null;
        try {
            // Merging stderr into stdout lets a single reader drain both streams, so the process
            // can't block on a full error pipe and its error text appears in the capture.
            p = new ProcessBuilder("logcat", "-d", "-t", String.valueOf(maxLines), "-v", "threadtime")
                    .redirectErrorStream(true).start();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                String line; while ((line = br.readLine()) != null) {
                    sb.append(line).append('\n');
                    // Stops after about 64K chars. Any unread output is discarded when the process
                    // is destroyed in finally.
                    if (sb.length() > 64 * 1024) break;
                }
            }
            // Waits at most two seconds and ignores the outcome, because the output has already
            // been collected.
            p.waitFor(2, TimeUnit.SECONDS);
            return sb.toString();
        } catch (Throwable ignored) {
            // Throwable is caught so that even errors such as a missing logcat binary give ""
            // instead of propagating.
            return "";
        } finally { if (p != null) p.destroy(); }
    }

}
