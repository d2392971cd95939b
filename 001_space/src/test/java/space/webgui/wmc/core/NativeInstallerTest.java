package space.webgui.wmc.core;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import space.webgui.wmc.api.Platform;
import space.webgui.wmc.api.RuntimeInfo;
import space.webgui.wmc.api.RuntimeListener;
import space.webgui.wmc.api.RuntimeState;

/** Download, checksum, unpack and lookup of a natives JAR served from this machine. */
class NativeInstallerTest {
    @TempDir Path dir;
    HttpServer server;
    byte[] jar;
    int requests;

    @BeforeEach
    void serve() throws IOException {
        jar = natives(entry("jcef_helper", 0755, "#!"), entry("libjcef.so", 0644, "elf"),
                entry("locales/en-US.pak", 0644, "pak"), entry("icudtl.dat", 0644, "icu"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from >= jar.length) {
                exchange.sendResponseHeaders(416, -1);
            } else {
                exchange.sendResponseHeaders(range == null ? 200 : 206, jar.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(jar, from, jar.length - from);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    NativeInstaller installer() {
        return new NativeInstaller(RuntimePaths.at(dir.resolve("runtime"), dir.resolve("cache")),
                new MavenNativeSource("http://127.0.0.1:" + server.getAddress().getPort(), "v1"));
    }

    NativeArtifact artifact() throws IOException {
        Path tmp = Files.write(dir.resolve("sum"), jar);
        return new NativeArtifact("1.0", "linux-amd64", Checksum.sha256(tmp), jar.length);
    }

    @Test
    void WG_J37_J40_M5_M8_M9_installsAndFindsTheBundle() throws Exception {
        long[] progress = {0};
        Path installed = installer().install(artifact(), new RuntimeListener() {
            @Override public void onDownload(long received, long total) { progress[0] = received; }
        });
        assertEquals(dir.resolve("runtime/1.0/linux-amd64"), installed);
        assertEquals(jar.length, progress[0]);
        assertTrue(installer().isInstalled(artifact()));
        assertTrue(Files.isExecutable(installed.resolve("jcef_helper")));
        BundleLayout layout = BundleLayout.discover(installed);
        assertEquals(installed.resolve("libjcef.so"), layout.library());
        assertEquals(installed.resolve("locales"), layout.localesDirectory().orElseThrow());
        assertEquals(installed, layout.resourcesDirectory());
        assertTrue(layout.frameworkDirectory().isEmpty());
        installer().install(artifact(), new RuntimeListener() {});
        assertEquals(1, requests, "an installed runtime is not fetched again");
    }

    @Test
    void WG_F1_aWholePartialLeftBehindStillInstalls() throws Exception {
        Path root = dir.resolve("runtime");
        Files.createDirectories(root);
        Files.write(root.resolve(artifact().fileName() + ".part"), jar);
        assertTrue(installer().install(artifact(), new RuntimeListener() {}).resolve("libjcef.so").toFile().isFile());
    }

    @Test
    void WG_J37_aWrongChecksumFailsAndDropsTheDownload() {
        NativeArtifact wrong = new NativeArtifact("1.0", "linux-amd64", "0".repeat(64), jar.length);
        assertThrows(InstallException.class, () -> installer().install(wrong, new RuntimeListener() {}));
        assertFalse(Files.exists(dir.resolve("runtime").resolve(wrong.fileName() + ".part")));
        assertFalse(installer().isInstalled(wrong));
    }

    @Test
    void WG_M8_entriesLeavingTheFolderAreRefused() throws Exception {
        Path archive = Files.write(dir.resolve("evil.jar"), natives(entry("../evil", 0644, "x")));
        assertThrows(InstallException.class, () -> Archives.extractBundle(archive, dir.resolve("into")));
        assertFalse(Files.exists(dir.resolve("evil")));
    }

    @Test
    void WG_M5_aFolderWithoutTheHelperIsNoBundle() throws Exception {
        Files.createDirectories(dir.resolve("empty"));
        assertThrows(InstallException.class, () -> BundleLayout.discover(dir.resolve("empty")));
    }

    @Test
    void WG_M5_theMacHelperSevenLevelsDownIsFound() throws Exception {
        Path frameworks = dir.resolve("mac/jcef_app.app/Contents/Frameworks");
        Path helper = frameworks.resolve("jcef Helper.app/Contents/MacOS/jcef Helper");
        Files.createDirectories(helper.getParent());
        Files.createFile(helper);
        Files.createDirectories(frameworks.resolve("Chromium Embedded Framework.framework"));
        assertEquals(helper, BundleLayout.discover(dir.resolve("mac")).helper());
    }

    @Test
    void WG_J27_J28_aFailedStartIsReportedInOrder_schemesOnlyBeforeTheStart() {
        assertThrows(UnsupportedOperationException.class, () -> new CefRuntime().registerScheme("app", r -> null));
        CefRuntime runtime = new CefRuntime();
        List<Object> seen = new CopyOnWriteArrayList<>();
        runtime.addListener(new RuntimeListener() {
            @Override public void onState(RuntimeState state) { seen.add(state); }
            @Override public void onFailure(Throwable cause) { seen.add("failure"); }
        });
        assertThrows(ExecutionException.class, () -> runtime.whenReady().get(60, TimeUnit.SECONDS));
        assertEquals(List.of(RuntimeState.DOWNLOADING, RuntimeState.FAILED, "failure"), seen);
        assertThrows(IllegalStateException.class, () -> runtime.registerScheme("app", r -> null));
    }

    @Test
    void WG_J38_bundleTablePerPlatform() {
        assertEquals(6, NativeBundles.all().size());
        assertEquals(135_042_800L, NativeBundles.forPlatform("linux-amd64").orElseThrow().sizeBytes());
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "sparc");
        try {
            assertThrows(InstallException.class, NativeBundles::forThisMachine);
        } finally {
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void WG_J39_tarLongNamesPaxPathsPrefixesAndLinks() throws IOException {
        String longName = "d/" + "n".repeat(120);
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        block(tar, "././@LongLink", 'L', longName.length(), "", "");
        tar.write(pad(longName.getBytes(StandardCharsets.UTF_8)));
        block(tar, "short", '0', 3, "", "");
        tar.write(pad("abc".getBytes(StandardCharsets.UTF_8)));
        String pax = "21 path=pax/name.txt\n";
        block(tar, "PaxHeader", 'x', pax.length(), "", "");
        tar.write(pad(pax.getBytes(StandardCharsets.UTF_8)));
        block(tar, "ignored", '0', 0, "", "");
        block(tar, "fix", '0', 0, "pre", "");
        block(tar, "link", '2', 0, "", "target");
        byte[] utf = "19 path=pax/\u00e9.txt\n".getBytes(StandardCharsets.UTF_8);
        block(tar, "PaxHeader", 'x', utf.length, "", "");
        tar.write(pad(utf));
        block(tar, "ignored", '0', 0, "", "");
        tar.write(new byte[1024]);
        Tar reader = new Tar(new java.io.ByteArrayInputStream(tar.toByteArray()));
        Tar.Entry first = reader.next();
        assertEquals(longName, first.name());
        assertEquals('a', reader.read());
        assertEquals("pax/name.txt", reader.next().name());
        assertEquals("pre/fix", reader.next().name());
        Tar.Entry link = reader.next();
        assertTrue(link.isSymbolicLink() && !link.isFile());
        assertEquals("target", link.linkName());
        assertEquals("pax/\u00e9.txt", reader.next().name(), "a pax record's length counts bytes");
        assertNull(reader.next());
    }

    @Test
    void WG_J41_hostOptionsFromSettings_startFailsOnABrokenBundle() throws Exception {
        CefHost.HostOptions options = CefHost.HostOptions.from(RuntimeSettings.defaults()
                .logLevel(RuntimeSettings.LogLevel.OFF).remoteDebuggingPort(9333).allowAutoplay(true));
        assertEquals(org.cef.CefSettings.LogSeverity.LOGSEVERITY_DISABLE, options.logSeverity());
        assertEquals(9333, options.remoteDebuggingPort());
        assertTrue(options.autoplay());
        BundleLayout layout = BundleLayout.discover(installer().install(artifact(), new RuntimeListener() {}));
        assertThrows(UnsatisfiedLinkError.class, () -> CefHost.start(layout, dir.resolve("cache"), options));
        assertNull(CefLoader.loadedFrom(), "a failed load can be tried again");
    }

    @Test
    void WG_J42_downloadNamesStayInTheDownloadFolder() throws Exception {
        var safeName = CefHost.class.getDeclaredMethod("safeName", String.class, org.cef.callback.CefDownloadItem.class);
        safeName.setAccessible(true);
        assertEquals("evil_name_.txt", safeName.invoke(null, "..\\..\\evil:name?.txt", null));
        assertEquals("download", safeName.invoke(null, "..", null));
    }

    @Test
    void WG_J47_runtimeInfoBeforeInstall() {
        assertEquals(new RuntimeInfo("135.0.20", "135.0.7049.85", Platform.current(), ""), new CefRuntime().info());
    }

    static void block(ByteArrayOutputStream tar, String name, char type, int size, String prefix, String link) throws IOException {
        byte[] header = new byte[512];
        System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, header, 0, name.length());
        octal(header, 100, 8, 0644);
        octal(header, 124, 12, size);
        header[156] = (byte) type;
        System.arraycopy(link.getBytes(StandardCharsets.UTF_8), 0, header, 157, link.length());
        System.arraycopy("ustar\u000000".getBytes(StandardCharsets.US_ASCII), 0, header, 257, 8);
        System.arraycopy(prefix.getBytes(StandardCharsets.UTF_8), 0, header, 345, prefix.length());
        tar.write(header);
    }

    static byte[] pad(byte[] body) {
        return java.util.Arrays.copyOf(body, (body.length + 511) / 512 * 512);
    }

    static byte[][] entry(String name, int mode, String body) {
        return new byte[][] {name.getBytes(StandardCharsets.UTF_8), {(byte) (mode >> 8), (byte) mode}, body.getBytes(StandardCharsets.UTF_8)};
    }

    /** A natives JAR: a zip holding one .tar.gz of the given entries at its root. */
    static byte[] natives(byte[][]... entries) throws IOException {
        ByteArrayOutputStream tgz = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(tgz)) {
            for (byte[][] e : entries) {
                byte[] header = new byte[512];
                System.arraycopy(e[0], 0, header, 0, e[0].length);
                int mode = ((e[1][0] & 0xff) << 8) | (e[1][1] & 0xff);
                octal(header, 100, 8, mode);
                octal(header, 124, 12, e[2].length);
                header[156] = '0';
                System.arraycopy("ustar\u000000".getBytes(StandardCharsets.US_ASCII), 0, header, 257, 8);
                java.util.Arrays.fill(header, 148, 156, (byte) ' ');
                int sum = 0;
                for (byte b : header) sum += b & 0xff;
                octal(header, 148, 7, sum);
                gz.write(header);
                gz.write(e[2]);
                gz.write(new byte[(512 - e[2].length % 512) % 512]);
            }
            gz.write(new byte[1024]);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("jcef-natives-linux-amd64.tar.gz"));
            z.write(tgz.toByteArray());
        }
        return zip.toByteArray();
    }

    static void octal(byte[] header, int at, int length, long value) {
        byte[] digits = String.format("%0" + (length - 1) + "o", value).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(digits, 0, header, at, digits.length);
    }
}
