/*
 * Installs and tracks Vulkan driver libraries from two sources: a document the user picks (stored
 * as the "custom" driver) and a release archive downloaded over HTTP (stored as the "turnip"
 * driver). Both install paths follow the same steps. They write to a temp file in the cache dir,
 * then unpack or copy into a staging dir under the app files dir, check the chosen .so as a 64-bit
 * AArch64 ELF, and move the staging dir into drivers/. Finally they record its directory, library
 * file name and display name in SharedPreferences. Getters report those values only while the
 * recorded file still exists. Each install, removal or mode change also deletes a boot-pending
 * marker file in external storage.
 */
package ch.plum.bioshockinfiniterecomp;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles Vulkan driver installation, storage, downloading, and metadata for the Android launcher.
 *
 * <p>Mode values are persisted under "vk_driver" as "auto", "turnip", or "custom".
 */
final class CustomDriverManager {

    /**
     * Receives a localized status message and a percent. The download path reports 0 at start, 0
     * to 94 while bytes arrive, and 95 once the checksum matches.
     */
    interface ProgressCallback {
        void onProgress(String message, int percent);
    }

    /**
     * Outcome of an install. On failure, ok is false, name and path are empty strings, and message
     * holds the localized error. On success, path is the absolute path of the chosen library file.
     */
    static final class Result {
        final boolean ok;
        final String name;
        final String path;
        final String message;

        Result(boolean ok, String name, String path, String message) {
            this.ok = ok;
            this.name = name;
            this.path = path;
            this.message = message;
        }
    }

    /**
     * 64 MiB (67,108,864 bytes). Applied separately to a picked document, to each extracted zip
     * entry, and to a downloaded archive.
     */
    private static final long MAX_IMPORT_BYTES = 64L * 1024L * 1024L;

    /**
     * Release metadata endpoint queried first. Its JSON is scanned for tag_name and for the name
     * and browser_download_url of each asset. The system property dd_latest_api points it elsewhere.
     */
    private static final String DD_LATEST_API =
        "https://api.github.com/repos/Droid-Deck/Drivers/releases/latest";
    /**
     * Fixed archive used when the metadata lookup fails or lists no matching zip. It is paired
     * with the checksum file and version below.
     */
    private static final String DD_FALLBACK_ZIP =
        "https://github.com/Droid-Deck/Drivers/releases/download/DD-Turnip-v1.5.0/DD-Turnip-Emu-v1.5.0.zip";
    private static final String DD_FALLBACK_SHA =
        "https://github.com/Droid-Deck/Drivers/releases/download/DD-Turnip-v1.5.0/DD-Turnip-Emu-v1.5.0.zip.sha256";
    private static final String DD_FALLBACK_VER = "v1.5.0";

    // Preference keys.
    static final String PREF_DRIVER = "vk_driver";
    /**
     * Custom driver state. These hold the folder containing the library, the library file name and
     * the display name. importUri writes them together and removeCustom removes them together.
     */
    static final String PREF_DIR = "vk_custom_dir";
    static final String PREF_LIB = "vk_custom_lib";
    static final String PREF_NAME = "vk_custom_name";
    /**
     * Downloaded driver state, written together by downloadLatestDroidDeckTurnip and removed
     * together by removeDdTurnip.
     */
    static final String PREF_DD_VER = "vk_dd_ver";
    static final String PREF_DD_NAME = "vk_dd_name";
    static final String PREF_DD_DESC = "vk_dd_desc";
    static final String PREF_DD_LIB = "vk_dd_lib";
    static final String PREF_DD_DIR = "vk_dd_dir";

    private final Context ctx;
    private final SharedPreferences prefs;

    CustomDriverManager(Context ctx, SharedPreferences prefs) {
        this.ctx = ctx;
        this.prefs = prefs;
    }

    /**
     * Internal storage root for installed drivers. Imports go to its "custom" child; downloads go
     * to children prefixed "dd-turnip-".
     */
    File driversRootDir() {
        return new File(ctx.getFilesDir(), "drivers");
    }

    File customDriversDir() {
        return new File(driversRootDir(), "custom");
    }

    /**
     * Returns "auto" when nothing is stored. The stored value is returned as is, without checking
     * it against the three known modes.
     */
    String getMode() {
        return prefs.getString(PREF_DRIVER, "auto");
    }

    /**
     * Persists asynchronously with apply() and then clears the boot-pending marker, as every state
     * change in this class does.
     */
    void setMode(String mode) {
        prefs.edit().putString(PREF_DRIVER, mode).apply();
        clearBootPendingMarker();
    }

    /**
     * True only when both prefs are non-empty and the recorded path is an existing regular file.
     * The Dd getters below return empty strings otherwise, so if the files vanish the driver reads
     * as absent even though the prefs remain.
     */
    boolean hasDdTurnip() {
        String lib = prefs.getString(PREF_DD_LIB, "");
        String dir = prefs.getString(PREF_DD_DIR, "");
        return !lib.isEmpty() && !dir.isEmpty() && new File(dir, lib).isFile();
    }

    String getDdVersion() {
        return hasDdTurnip() ? prefs.getString(PREF_DD_VER, "") : "";
    }

    String getDdName() {
        if (!hasDdTurnip()) return "";
        String n = prefs.getString(PREF_DD_NAME, "");
        // Falls back to a fixed label when no name was stored.
        return n.isEmpty() ? "DD-Turnip-Emu" : n;
    }

    String getDdDescription() {
        return hasDdTurnip() ? prefs.getString(PREF_DD_DESC, "") : "";
    }

    String getDdDir() {
        return hasDdTurnip() ? prefs.getString(PREF_DD_DIR, "") : "";
    }

    String getDdLib() {
        return hasDdTurnip() ? prefs.getString(PREF_DD_LIB, "") : "";
    }

    boolean hasInstalled() {
        String lib = prefs.getString(PREF_LIB, "");
        String dir = prefs.getString(PREF_DIR, "");
        // Same rule as hasDdTurnip, applied to the custom prefs.
        return !lib.isEmpty() && !dir.isEmpty() && new File(dir, lib).isFile();
    }

    String getName() {
        if (!hasInstalled()) return "";
        String n = prefs.getString(PREF_NAME, "");
        // Falls back to the library file name when no display name was stored.
        return n.isEmpty() ? prefs.getString(PREF_LIB, "") : n;
    }

    String getDir() {
        return hasInstalled() ? prefs.getString(PREF_DIR, "") : "";
    }

    String getLib() {
        return hasInstalled() ? prefs.getString(PREF_LIB, "") : "";
    }

    String getPath() {
        if (!hasInstalled()) return "";
        // getDir and getLib each recheck hasInstalled, so an installed file yields its absolute
        // path and a missing one yields "".
        return new File(getDir(), getLib()).getAbsolutePath();
    }

    /**
     * Deletes the whole custom dir and its three prefs. The mode resets to "auto" only if "custom"
     * was selected, so a selected "turnip" or "auto" stays as it is.
     */
    void removeCustom() {
        deleteRecursive(customDriversDir());
        SharedPreferences.Editor ed = prefs.edit()
            .remove(PREF_NAME).remove(PREF_LIB).remove(PREF_DIR);
        if ("custom".equals(getMode())) ed.putString(PREF_DRIVER, "auto");
        ed.apply();
        clearBootPendingMarker();
    }

    /**
     * Deletes every entry in the drivers root whose name starts with "dd-turnip", covering any
     * version left behind. Mode falls back to "auto" only if "turnip" was selected.
     */
    void removeDdTurnip() {
        File root = driversRootDir();
        File[] kids = root.listFiles();
        if (kids != null) {
            for (File k : kids) {
                if (k.getName().startsWith("dd-turnip")) deleteRecursive(k);
            }
        }
        SharedPreferences.Editor ed = prefs.edit()
            .remove(PREF_DD_VER).remove(PREF_DD_NAME).remove(PREF_DD_DESC)
            .remove(PREF_DD_LIB).remove(PREF_DD_DIR);
        if ("turnip".equals(getMode())) ed.putString(PREF_DRIVER, "auto");
        ed.apply();
        clearBootPendingMarker();
    }

    /**
     * Best effort. A missing external dir, an absent marker or any exception are all ignored.
     */
    void clearBootPendingMarker() {
        try {
            File ext = ctx.getExternalFilesDir(null);
            if (ext != null) {
                File m = new File(new File(ext, "user"), ".vk_boot_pending");
                if (m.exists()) m.delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Downloads the newest matching archive and verifies its SHA-256 against the published
     * checksum. It then extracts into drivers/dd-turnip-<version> and removes other dd-turnip-
     * folders. The selected mode is left unchanged. This performs blocking network I/O, which
     * Android does not allow on the main thread.
     */
    Result downloadLatestDroidDeckTurnip(ProgressCallback cb) {
        File tmpZip = new File(ctx.getCacheDir(), "dd_turnip_dl.zip");
        File stageDir = new File(ctx.getFilesDir(), "drivers_dd_staging");
        try {
            if (cb != null) cb.onProgress(ctx.getString(R.string.drv_downloading), 0);

            String zipUrl = null;
            String shaUrl = null;
            String assetName = null;
            String assetVer = null;
            // Any failure here (connection, non-2xx status, malformed JSON) is swallowed, so the
            // fixed fallback below takes over.
            try {
                String j = httpGetText(System.getProperty("dd_latest_api", DD_LATEST_API), 15000);
                JSONObject rel = new JSONObject(j);
                String tag = rel.optString("tag_name", "").trim();
                JSONArray assets = rel.optJSONArray("assets");
                if (assets != null) {
                    for (int i = 0; i < assets.length(); i++) {
                        JSONObject a = assets.getJSONObject(i);
                        String name = a.optString("name", "");
                        String url = a.optString("browser_download_url", "");
                        // If several assets match, the last matching one in the array is used.
                        if (name.startsWith("DD-Turnip-Emu-") && name.endsWith(".zip")) {
                            zipUrl = url;
                            assetName = name;
                        } else if (name.startsWith("DD-Turnip-Emu-") && name.endsWith(".zip.sha256")) {
                            shaUrl = url;
                        }
                    }
                }
                if (zipUrl != null && !tag.isEmpty()) {
                    // Example: tag "DD-Turnip-v1.6.0" becomes "v1.6.0", and a bare tag "1.6"
                    // becomes "v1.6".
                    assetVer = tag.replace("DD-Turnip-", "");
                    if (!assetVer.startsWith("v")) assetVer = "v" + assetVer;
                }
            } catch (Exception ignored) {
            }

            // Replaces all four values, including any checksum URL already found, so zip and
            // checksum always come from the same fallback release.
            if (zipUrl == null) {
                zipUrl = DD_FALLBACK_ZIP;
                shaUrl = DD_FALLBACK_SHA;
                assetName = "DD-Turnip-Emu-v1.5.0.zip";
                assetVer = DD_FALLBACK_VER;
            }
            // Used when the tag was empty. For example, "DD-Turnip-Emu-v1.5.0.zip" gives "v1.5.0";
            // a name with no match gives "".
            if (assetVer == null || assetVer.isEmpty()) assetVer = extractVersionFromName(assetName);

            String expectedSha = null;
            try {
                // With no checksum asset, tries the zip URL with ".sha256" appended. Any failure
                // leaves expectedSha null.
                String s = httpGetText(shaUrl != null ? shaUrl : (zipUrl + ".sha256"), 15000);
                expectedSha = parseSha256Token(s);
            } catch (Exception ignored) {
            }

            String actualSha = httpDownloadFile(zipUrl, tmpZip, assetName, cb);
            // A missing or unparsable checksum rejects the install exactly as a mismatch does. The
            // comparison ignores case.
            if (expectedSha == null || !expectedSha.equalsIgnoreCase(actualSha)) {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_sha256));
            }
            if (cb != null) cb.onProgress(ctx.getString(R.string.drv_verifying, assetName), 95);

            // The old staging dir is cleared first because mkdirs returns false for a directory
            // that already exists, which would make this check fail.
            deleteRecursive(stageDir);
            if (!stageDir.mkdirs()) {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_read, "mkdir staging"));
            }

            ExtractedPackage ep = extractDriverZip(tmpZip, stageDir, assetName);
            if (!ep.ok) {
                return new Result(false, "", "", ep.error);
            }

            // The folder name prefers the version parsed from the package's own name and falls
            // back to the asset version.
            String verForDir = ep.version != null && !ep.version.isEmpty() ? ep.version : assetVer;
            String safeDirVer = sanitizeDirToken(verForDir);
            File dstRoot = driversRootDir();
            dstRoot.mkdirs();
            File dstDir = new File(dstRoot, "dd-turnip-" + safeDirVer);
            deleteRecursive(dstDir);
            // A rename is a single step. If it fails, the tree is copied and the staging copy
            // deleted instead.
            if (!stageDir.renameTo(dstDir)) {
                copyDirRecursive(stageDir, dstDir);
                deleteRecursive(stageDir);
            }

            // Older versions are pruned only after the new folder is in place. The equals check
            // keeps the folder just installed.
            File[] old = dstRoot.listFiles();
            if (old != null) {
                for (File k : old) {
                    if (k.isDirectory() && k.getName().startsWith("dd-turnip-") && !k.equals(dstDir)) {
                        deleteRecursive(k);
                    }
                }
            }

            File staged = new File(dstDir, ep.targetRelPath);
            // The stored dir is the library's own folder, which may sit below dstDir. For example,
            // targetRelPath "lib/vulkan.x.so" gives dir dstDir/lib and lib "vulkan.x.so".
            String binDir = staged.getParentFile() != null ? staged.getParentFile().getAbsolutePath() : dstDir.getAbsolutePath();
            String lib = staged.getName();
            // The stored version prefers the tag or asset version, so it can differ from the
            // version used in the folder name.
            String ver = assetVer != null && !assetVer.isEmpty() ? assetVer : safeDirVer;
            // Description falls back to meta driverVersion and then to the asset version.
            String desc = ep.description != null && !ep.description.isEmpty() ? ep.description : (ep.driverVersion != null ? ep.driverVersion : ver);

            prefs.edit()
                .putString(PREF_DD_VER, ver)
                .putString(PREF_DD_NAME, ep.driverName)
                .putString(PREF_DD_DESC, desc)
                .putString(PREF_DD_DIR, binDir)
                .putString(PREF_DD_LIB, lib)
                .apply();
            clearBootPendingMarker();

            return new Result(true, ep.driverName, staged.getAbsolutePath(),
                ctx.getString(R.string.drv_dd_installed, ep.driverName, desc));
        } catch (Exception e) {
            // Any uncaught exception, including the size-limit IOException thrown during download,
            // is reported with its message as a network error.
            return new Result(false, "", "", ctx.getString(R.string.drv_err_network, String.valueOf(e.getMessage())));
        } finally {
            // Runs after every return above, so a failed or rejected install leaves no temp zip or
            // staging dir behind.
            if (tmpZip.exists()) tmpZip.delete();
            if (stageDir.exists()) deleteRecursive(stageDir);
        }
    }

    /**
     * Copies a user-picked document into the cache and tells a zip from a bare ELF by its first
     * four bytes. It then installs into drivers/custom, replacing any earlier custom driver, and
     * switches the mode to "custom".
     */
    Result importUri(Uri uri) {
        File tmpFile = new File(ctx.getCacheDir(), "vk_driver_import.tmp");
        File stageDir = new File(ctx.getFilesDir(), "drivers_staging");
        try {
            String displayName = queryDisplayName(ctx.getContentResolver(), uri);
            // Sanitizing keeps only the last path segment with a limited character set, so the
            // name can be used as a file name inside the staging dir.
            if (displayName == null || displayName.trim().isEmpty()) displayName = "driver.so";
            displayName = sanitizeFileName(displayName);

            long total = 0;
            byte[] head = new byte[4];
            int headLen = 0;
            try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(tmpFile)) {
                if (in == null) {
                    return new Result(false, "", "", ctx.getString(R.string.drv_err_read, "null stream"));
                }
                byte[] buf = new byte[32 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Collects the first four bytes across reads of any size. For example, a
                    // 1-byte read then a 3-byte read fills head in two steps.
                    if (headLen < 4) {
                        int take = Math.min(4 - headLen, n);
                        System.arraycopy(buf, 0, head, headLen, take);
                        headLen += take;
                    }
                    // Checked before writing, so the temp file never exceeds the limit. Returning
                    // here lets the finally block delete the partial copy.
                    if (total > MAX_IMPORT_BYTES) {
                        return new Result(false, "", "", ctx.getString(R.string.drv_err_too_large));
                    }
                    out.write(buf, 0, n);
                }
            }

            // A source shorter than four bytes cannot carry either signature.
            if (headLen < 4) {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_invalid));
            }

            deleteRecursive(stageDir);
            if (!stageDir.mkdirs()) {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_read, "mkdir staging"));
            }

            // Sniff the magic bytes: ZIP local file header or ELF.
            boolean isZip = head[0] == 0x50 && head[1] == 0x4B && head[2] == 0x03 && head[3] == 0x04;
            boolean isElf = head[0] == 0x7F && head[1] == 0x45 && head[2] == 0x4C && head[3] == 0x46;

            String driverName;
            String targetRel;

            if (isZip) {
                ExtractedPackage p = extractDriverZip(tmpFile, stageDir, displayName);
                if (!p.ok) {
                    return new Result(false, "", "", p.error);
                }
                driverName = p.driverName;
                targetRel = p.targetRelPath;
            } else if (isElf) {
                String elfErr = validateElfFile(tmpFile);
                if (elfErr != null) {
                    return new Result(false, "", "", elfErr);
                }
                // Ensures the staged library ends in .so. For example, "turnip" becomes
                // "turnip.so", and driverName then strips back to "turnip".
                if (!displayName.toLowerCase(Locale.ROOT).endsWith(".so")) displayName = displayName + ".so";
                File dstBin = new File(stageDir, displayName);
                copyFile(tmpFile, dstBin);
                // Passing false for ownerOnly grants read permission to everyone, not just the
                // app.
                dstBin.setReadable(true, false);
                driverName = stripExt(displayName);
                targetRel = displayName;
            } else {
                return new Result(false, "", "", ctx.getString(R.string.drv_err_invalid));
            }

            File dstRoot = driversRootDir();
            dstRoot.mkdirs();
            File dstDir = customDriversDir();
            // The previous custom driver is removed wholesale before the new tree is moved in.
            deleteRecursive(dstDir);
            if (!stageDir.renameTo(dstDir)) {
                copyDirRecursive(stageDir, dstDir);
                deleteRecursive(stageDir);
            }

            File staged = new File(dstDir, targetRel);
            String binDir = staged.getParentFile() != null ? staged.getParentFile().getAbsolutePath() : dstDir.getAbsolutePath();
            String lib = staged.getName();

            // Mode switches to "custom" in the same edit as the paths, so a successful import
            // always selects itself.
            prefs.edit()
                .putString(PREF_NAME, driverName)
                .putString(PREF_DIR, binDir)
                .putString(PREF_LIB, lib)
                .putString(PREF_DRIVER, "custom")
                .apply();
            clearBootPendingMarker();

            return new Result(true, driverName, staged.getAbsolutePath(),
                ctx.getString(R.string.drv_imported, driverName));
        } catch (Exception e) {
            return new Result(false, "", "", ctx.getString(R.string.drv_err_read, String.valueOf(e.getMessage())));
        } finally {
            if (tmpFile.exists()) tmpFile.delete();
            if (stageDir.exists()) deleteRecursive(stageDir);
        }
    }

    /**
     * Mutable result of extractDriverZip. On any rejection ok stays false and error is set.
     * version is a "v" plus dotted digits token taken from driverName, and is "" when there is
     * none.
     */
    private static final class ExtractedPackage {
        boolean ok;
        String error;
        String targetRelPath;
        String driverName;
        String driverVersion;
        String description;
        String version;
    }

    /**
     * Streams entries, keeping only meta.json, .so files and notice or license files; everything
     * else is skipped. After the loop it applies minApi, picks the library and checks it as ELF.
     * On rejection, files already written stay in stageDir for the caller to delete.
     */
    private ExtractedPackage extractDriverZip(File zipFile, File stageDir, String fallbackName) throws Exception {
        ExtractedPackage out = new ExtractedPackage();
        String metaName = null;
        String metaLibrary = null;
        String metaVer = null;
        String metaDesc = null;
        int metaMinApi = 0;
        List<String> extractedSoRel = new ArrayList<>();

        // The trailing separator stops a sibling such as "drivers_staging2" from passing the
        // prefix check.
        String stagePath = stageDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry e;
            byte[] buf = new byte[32 * 1024];
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;

                // Backslashes become slashes and leading slashes are dropped. Then any name
                // containing ".." is skipped, even when the dots are only part of a file name.
                String entryName = e.getName().replace('\\', '/');
                while (entryName.startsWith("/")) entryName = entryName.substring(1);
                if (entryName.isEmpty()) continue;
                if (entryName.contains("..")) continue;

                String baseName = entryName.contains("/")
                    ? entryName.substring(entryName.lastIndexOf('/') + 1) : entryName;
                String lowerEntry = entryName.toLowerCase(Locale.ROOT);
                String lowerBase = baseName.toLowerCase(Locale.ROOT);

                boolean isMeta = lowerBase.equals("meta.json");
                boolean isSo = lowerBase.endsWith(".so");
                boolean isNotice = lowerBase.equals("notice") || lowerBase.startsWith("license")
                    || lowerEntry.startsWith("licenses/") || lowerEntry.contains("/licenses/");

                if (!isMeta && !isSo && !isNotice) continue;

                // Second check: the canonical target must lie inside the staging dir, or the entry
                // is skipped.
                File outFile = new File(stageDir, entryName);
                String canon = outFile.getCanonicalPath();
                if (!canon.startsWith(stagePath)) continue;
                File parent = outFile.getParentFile();
                if (parent != null) parent.mkdirs();

                // meta.json is also buffered in memory for parsing. Whole chunks are appended
                // while the buffer is under 64 KiB, so it holds less than 96 KiB.
                ByteArrayOutputStream meta = isMeta ? new ByteArrayOutputStream() : null;
                long wroteTotal = 0;
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        wroteTotal += n;
                        // The limit applies per entry; a new entry starts again from zero.
                        if (wroteTotal > MAX_IMPORT_BYTES) {
                            out.error = ctx.getString(R.string.drv_err_too_large);
                            return out;
                        }
                        fos.write(buf, 0, n);
                        if (meta != null && meta.size() < 64 * 1024) meta.write(buf, 0, n);
                    }
                }
                outFile.setReadable(true, false);

                // meta.json may sit at any depth. A later meta.json overrides only the keys it
                // contains, and unparsable JSON is ignored.
                if (isMeta && meta != null) {
                    try {
                        JSONObject m = new JSONObject(new String(meta.toByteArray(), StandardCharsets.UTF_8));
                        if (m.has("name")) metaName = m.optString("name", "").trim();
                        if (m.has("libraryName")) metaLibrary = m.optString("libraryName", "").trim();
                        if (m.has("driverVersion")) metaVer = m.optString("driverVersion", "").trim();
                        if (m.has("description")) metaDesc = m.optString("description", "").trim();
                        if (m.has("minApi")) metaMinApi = m.optInt("minApi", 0);
                    } catch (Exception ignored) {
                    }
                } else if (isSo) {
                    extractedSoRel.add(entryName);
                }
            }
        }

        // Checked after all entries are read. For example, minApi 30 on SDK 29 is rejected, while
        // minApi 0 or absent always passes.
        if (metaMinApi > 0 && Build.VERSION.SDK_INT < metaMinApi) {
            out.error = ctx.getString(R.string.drv_err_min_api, metaMinApi, Build.VERSION.SDK_INT);
            return out;
        }

        if (extractedSoRel.isEmpty()) {
            out.error = ctx.getString(R.string.drv_err_no_so);
            return out;
        }

        // .so paths are kept in archive order, which decides the fallback pick.
        String targetRel = pickTargetSo(extractedSoRel, metaLibrary);
        if (targetRel == null) {
            out.error = ctx.getString(R.string.drv_err_missing_lib, metaLibrary != null ? metaLibrary : "*.so");
            return out;
        }

        File targetFile = new File(stageDir, targetRel);
        String elfErr = validateElfFile(targetFile);
        if (elfErr != null) {
            out.error = elfErr;
            return out;
        }

        out.ok = true;
        out.targetRelPath = targetRel;
        // Falls back to the caller's file name without its last extension. For example,
        // "mydriver.zip" gives "mydriver".
        out.driverName = metaName != null && !metaName.isEmpty() ? metaName : stripExt(fallbackName);
        out.driverVersion = metaVer;
        out.description = metaDesc != null && !metaDesc.isEmpty() ? metaDesc : metaVer;
        out.version = extractVersionFromName(out.driverName);
        return out;
    }

    // Accepts only 64-bit little-endian AArch64 ELF files whose LOAD segments are aligned to the device page size.
    private String validateElfFile(File f) {
        // Returns null when the file is accepted, otherwise a localized error. Any exception while
        // reading maps to the not-arm64 message.
        try {
            // Stays 4096 when sysconf throws or reports a non-positive value.
            long pageSize = 4096;
            try {
                long ps = Os.sysconf(OsConstants._SC_PAGESIZE);
                if (ps > 0) pageSize = ps;
            } catch (Throwable ignored) {
            }

            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                byte[] eh = new byte[64];
                if (raf.read(eh) < 64) return ctx.getString(R.string.drv_err_not_arm64);
                if (!(eh[0] == 0x7F && eh[1] == 0x45 && eh[2] == 0x4C && eh[3] == 0x46)) {
                    return ctx.getString(R.string.drv_err_not_arm64);
                }
                // Per the ELF standard, byte 4 = 2 means 64-bit class and byte 5 = 1 means
                // little-endian. The u16/u32/u64 helpers rely on both.
                if (eh[4] != 2 || eh[5] != 1) return ctx.getString(R.string.drv_err_not_arm64);
                // e_machine at offset 18; 183 is the ELF code for AArch64.
                if (u16(eh, 18) != 183) return ctx.getString(R.string.drv_err_not_arm64);

                // In the 64-bit ELF header, e_phoff is at offset 32, e_phentsize at 54 and e_phnum
                // at 56.
                long phoff = u64(eh, 32);
                int phentsize = u16(eh, 54);
                int phnum = u16(eh, 56);
                // 56 bytes is the size of a 64-bit program header. Capping the count at 1024
                // bounds the loop below.
                if (phentsize < 56 || phnum <= 0 || phnum > 1024) return ctx.getString(R.string.drv_err_not_arm64);

                boolean hasLoad = false;
                long minAlign = Long.MAX_VALUE;
                byte[] ph = new byte[56];
                for (int i = 0; i < phnum; i++) {
                    // The multiply is done in long. A short read ends the loop, but headers
                    // already read still count.
                    long at = phoff + (long) i * phentsize;
                    raf.seek(at);
                    if (raf.read(ph) < 56) break;
                    // p_type 1 is PT_LOAD. p_align is the 8-byte field at offset 48 of each
                    // program header.
                    int pType = (int) u32(ph, 0);
                    if (pType == 1) {
                        hasLoad = true;
                        long align = u64(ph, 48);
                        if (align < minAlign) minAlign = align;
                    }
                }
                if (!hasLoad) return ctx.getString(R.string.drv_err_not_arm64);
                // Example: smallest LOAD alignment 4096 on a 16384-byte-page device gives "4" and
                // "16" KB. Alignments below 1 KiB, including 0, show as 1.
                if (minAlign < pageSize) {
                    int minKb = (int) Math.max(1, minAlign / 1024);
                    int devKb = (int) (pageSize / 1024);
                    return ctx.getString(R.string.drv_err_page_size, minKb, devKb);
                }
                return null;
            }
        } catch (Exception e) {
            return ctx.getString(R.string.drv_err_not_arm64);
        }
    }

    private static int u16(byte[] b, int o) {
        // Little-endian reads. Masking with 0xFF prevents signed bytes from sign-extending into
        // higher bits.
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL) | ((b[o + 1] & 0xFFL) << 8)
            | ((b[o + 2] & 0xFFL) << 16) | ((b[o + 3] & 0xFFL) << 24);
    }

    private static long u64(byte[] b, int o) {
        return u32(b, o) | (u32(b, o + 4) << 32);
    }

    /**
     * Follows redirects by hand with instance following disabled, making at most six requests, so
     * up to five redirects. Relative Location values resolve against the current URL. A non-2xx
     * status throws with the code, and the caller must disconnect the returned connection.
     */
    private static HttpURLConnection openFollowingRedirects(String urlStr, int timeoutMs) throws Exception {
        String cur = urlStr;
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "DOS2Android/0.1");
            c.setRequestProperty("Accept", "application/vnd.github+json, application/octet-stream, */*");
            int code = c.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                || code == HttpURLConnection.HTTP_MOVED_TEMP
                || code == HttpURLConnection.HTTP_SEE_OTHER
                || code == 307 || code == 308) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (loc == null || loc.isEmpty()) throw new IOException("empty redirect");
                URL base = new URL(cur);
                URL next = new URL(base, loc);
                cur = next.toString();
                continue;
            }
            if (code < 200 || code >= 300) {
                c.disconnect();
                throw new IOException("HTTP " + code);
            }
            return c;
        }
        throw new IOException("too many redirects");
    }

    /**
     * Decodes the body as UTF-8. Reading stops once the buffer reaches 512 KiB; the size check
     * comes before each 8 KiB write, so up to 8 KiB more can be kept.
     */
    private static String httpGetText(String urlStr, int timeoutMs) throws Exception {
        HttpURLConnection c = openFollowingRedirects(urlStr, timeoutMs);
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0 && baos.size() < 512 * 1024) {
                baos.write(buf, 0, n);
            }
            return new String(baos.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /**
     * Streams the body to dst while hashing it, and returns the lowercase hex SHA-256 of exactly
     * the bytes written. Exceeding the size limit throws, and the caller deletes the partial file.
     */
    private String httpDownloadFile(String urlStr, File dst, String displayName, ProgressCallback cb) throws Exception {
        HttpURLConnection c = openFollowingRedirects(urlStr, 25000);
        try (InputStream in = c.getInputStream();
             FileOutputStream out = new FileOutputStream(dst)) {
            // -1 when the server sends no length, in which case no progress is reported during the
            // transfer.
            long total = c.getContentLengthLong();
            long done = 0;
            int lastPct = -1;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                done += n;
                if (done > MAX_IMPORT_BYTES) throw new IOException(ctx.getString(R.string.drv_err_too_large));
                md.update(buf, 0, n);
                out.write(buf, 0, n);
                if (cb != null && total > 0) {
                    // Scaled to 94 so the caller's 95 follows it. For example, 5 MiB done of 10
                    // MiB gives 47. The callback fires only when the integer changes.
                    int pct = (int) Math.min(94, (done * 94) / total);
                    if (pct != lastPct) {
                        lastPct = pct;
                        cb.onProgress(ctx.getString(R.string.drv_downloading_progress, displayName, pct), pct);
                    }
                }
            }
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Two lowercase hex digits per byte, 64 characters for the 32-byte digest.
            for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
            return sb.toString();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Checksum files commonly read "<hex>  <filename>". The first whitespace-separated token of
     * exactly 64 hex digits is returned lowercased, and null means none was found.
     */
    private static String parseSha256Token(String text) {
        if (text == null) return null;
        String[] toks = text.trim().split("\\s+");
        for (String t : toks) {
            if (t.length() == 64 && t.matches("[0-9a-fA-F]{64}")) return t.toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /**
     * Takes the first "v" followed by digit groups joined with dots; at least one dot is required.
     * For example, "Foo v1.5.0" gives "v1.5.0", while "v2" alone gives "".
     */
    private static String extractVersionFromName(String s) {
        if (s == null) return "";
        Matcher m = Pattern.compile("v\\d+(?:\\.\\d+)+").matcher(s);
        return m.find() ? m.group() : "";
    }

    /**
     * Drops every character other than letters, digits, dot, underscore and hyphen. For example,
     * "v1.5 beta" becomes "v1.5beta"; null or an emptied result becomes "latest".
     */
    private static String sanitizeDirToken(String s) {
        if (s == null) return "latest";
        String t = s.replaceAll("[^A-Za-z0-9._\\-]", "").trim();
        return t.isEmpty() ? "latest" : t;
    }

    /**
     * With a hint, it tries an exact relative-path match, then a base-name match, and otherwise
     * returns null rather than choosing another library. Without a hint, it picks the first base
     * name starting with "vulkan." or "libvulkan" (case-insensitive), else the first .so. Callers
     * pass a non-empty list.
     */
    private static String pickTargetSo(List<String> relPaths, String libraryHint) {
        if (libraryHint != null && !libraryHint.isEmpty()) {
            String hint = libraryHint.replace('\\', '/');
            for (String rp : relPaths) if (rp.equals(hint)) return rp;
            String hintBase = hint.contains("/") ? hint.substring(hint.lastIndexOf('/') + 1) : hint;
            for (String rp : relPaths) {
                String b = rp.contains("/") ? rp.substring(rp.lastIndexOf('/') + 1) : rp;
                if (b.equals(hintBase)) return rp;
            }
            return null;
        }

        for (String rp : relPaths) {
            String b = rp.contains("/") ? rp.substring(rp.lastIndexOf('/') + 1) : rp;
            String lb = b.toLowerCase(Locale.ROOT);
            if (lb.startsWith("vulkan.") || lb.startsWith("libvulkan")) return rp;
        }
        return relPaths.get(0);
    }

    /**
     * Reads the document's display name column. If the query fails or has no value, it uses the
     * URI's last path segment trimmed after any slash, which may be null.
     */
    private static String queryDisplayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {
        }
        String seg = uri.getLastPathSegment();
        if (seg != null && seg.contains("/")) seg = seg.substring(seg.lastIndexOf('/') + 1);
        return seg;
    }

    /**
     * Keeps the last path segment and replaces characters outside letters, digits, dot,
     * underscore, hyphen and space with "_". For example, "my driver (1).so" gives "my driver
     * _1_.so".
     */
    private static String sanitizeFileName(String s) {
        String t = s.replace('\\', '/');
        if (t.contains("/")) t = t.substring(t.lastIndexOf('/') + 1);
        t = t.replaceAll("[^A-Za-z0-9._\\- ]", "_").trim();
        return t.isEmpty() ? "custom_vulkan.so" : t;
    }

    /**
     * Requiring dot > 0 keeps names that only start with a dot unchanged. For example, ".so" stays
     * ".so" and "a.b.so" becomes "a.b".
     */
    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static void copyFile(File src, File dst) throws Exception {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[32 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Mirrors the tree: directories are created and regular files copied byte for byte.
     */
    private static void copyDirRecursive(File src, File dst) throws Exception {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] kids = src.listFiles();
            if (kids != null) {
                for (File k : kids) copyDirRecursive(k, new File(dst, k.getName()));
            }
        } else {
            copyFile(src, dst);
        }
    }

    /**
     * Children are deleted before their parent because File.delete does not remove a non-empty
     * directory. Null or absent input does nothing, and delete failures are ignored.
     */
    private static void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursive(k);
            }
        }
        f.delete();
    }
}
