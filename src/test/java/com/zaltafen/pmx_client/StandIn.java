package com.zaltafen.pmx_client;

import android.graphics.BitmapFactory;

import com.zaltafen.server.communication.ServerUrlHolder;
import com.zaltafen.stubserver.ContentServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The content server's stand-in for one test: started on a free port, with the app pointed at it.
 */
public class StandIn extends ExternalResource {

    public static final File DATA = new File("stubs/server/data");

    private File mData = DATA;
    private ContentServer mServer;

    @Override
    protected void before() throws Exception {
        setUpGraphics();
        // Port 0 takes a free port; the app gets the URL of the server as started.
        mServer = ContentServer.start(0, mData);
        ServerUrlHolder.setBaseServerUrl(mServer.getBaseUrl());
    }

    @Override
    protected void after() {
        // Stopped after each test so that the next test's server can start.
        mServer.stop();
    }

    /**
     * Robolectric sets up part of its native graphics on the first thread that decodes a file,
     * where a device has done so before the app starts. Left to the app's decode threads, that
     * setup has aborted test runs; one decode on the main thread, before the app runs, does it first.
     */
    public static void setUpGraphics() {
        BitmapFactory.decodeFile(new File(DATA, "files/covers/101.png").getPath());
    }

    public ContentServer server() {
        return mServer;
    }

    /** Serves the given data from now on, on the same port, as a server changed between starts. */
    public void restartWith(File data) throws IOException {
        // The same port keeps the base URL the app already holds valid.
        int port = mServer.getPort();
        mServer.stop();
        mData = data;
        mServer = ContentServer.start(port, data);
    }

    /** A copy of the stand-in's data that a test may change. */
    public static File copyOfData() throws IOException {
        Path from = DATA.toPath();
        // A new temporary directory, so a test's changes reach neither DATA nor other tests.
        Path to = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(from)) {
            // Only files are copied, each after its parent directories are created, so empty
            // directories are left out.
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!Files.isDirectory(file)) {
                    Files.createDirectories(to.resolve(from.relativize(file)).getParent());
                    // Files.copy throws if the target exists; the walk reaches each file once.
                    Files.copy(file, to.resolve(from.relativize(file)));
                }
            }
        }
        return to.toFile();
    }
}
