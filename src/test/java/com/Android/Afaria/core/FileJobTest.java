package com.Android.Afaria.core;

import static com.Android.Afaria.core.SessionJobTest.data;
import static com.Android.Afaria.core.SessionJobTest.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Android.Afaria.core.SessionJobTest.Session;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The file jobs of a session (see SessionJobTest): the server asks the client about its files,
 * changes them, and moves files to and from it. Paths are relative, so they fall under the app's
 * data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FileJobTest {
    private File src;

    @Before
    public void aFileOnTheClient() throws Exception {
        src = data("jobs/src.txt");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), "source text".getBytes());
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void theClientGivesAFilesStats() throws Exception {
        Session s = run("stats jobs/src.txt");
        assertTrue(s.log, s.log.contains("<- FILE_STATS size 11 "));
        assertTrue(s.log, s.log.contains(" err 0"));
    }

    @Test
    public void theClientMakesAndRemovesDirectories() throws Exception {
        Session s = run("mkdir jobs/new/deep", "mkdir jobs/kept");
        assertTrue(data("jobs/new/deep").isDirectory());
        s = run("rmdir jobs/new/deep");
        assertFalse(s.log.contains("FAIL"));
        assertFalse(data("jobs/new/deep").exists());
        assertTrue(data("jobs/kept").isDirectory());
    }

    @Test
    public void theClientCopiesRenamesAndDeletesFiles() throws Exception {
        Session s = run("copy jobs/src.txt jobs/copy.txt", "rename jobs/copy.txt jobs/renamed.txt", "delete jobs/src.txt");
        assertFalse(s.log, s.log.contains("FAIL"));
        assertEquals("source text", read(data("jobs/renamed.txt")));
        assertFalse(data("jobs/copy.txt").exists());
        assertFalse(src.exists());
    }

    @Test
    public void aDeleteThatSkipsHiddenFilesDoesNotMakeTheNextOneSkipThem() throws Exception {
        File hidden = data("jobs/.hidden");
        Files.write(hidden.toPath(), "hidden".getBytes());
        // flag 0x1000: skip hidden files; the second delete has no flags
        Session s = run("raw 0x4B h:0x1000 s:jobs/src.txt", "raw 0x4B h:0 s:jobs/.hidden");
        assertFalse(s.log, src.exists());
        assertFalse(s.log, hidden.exists());
    }

    @Test
    public void theClientListsADirectoryIntoAFileThatTheServerFetches() throws Exception {
        File listing = File.createTempFile("listing", ".dat");
        Session s = run("dir listing.dat jobs/*.*", "pull listing.dat " + listing);
        assertTrue(s.log, s.log.contains("checksum ok"));
        String l = new String(Files.readAllBytes(listing.toPath()), "ISO-8859-1");
        assertTrue(l, l.startsWith("XNT\u00ff") && l.contains("DIR\u00ff") && l.contains("src.txt"));
    }

    @Test
    public void theServerSetsAndGetsAValueInAnIniFileWithAComment() throws Exception {
        File ini = data("jobs/app.ini");
        Files.write(ini.toPath(), "[Main]\r\n; kept\r\nPort=1\r\n".getBytes());
        // VarFileSet (0x86) and VarFileGet (0x85): flags, file, section, key[, value]
        Session s = run("raw 0x86 h:0 s:jobs/app.ini s:Main s:Port s:2", "raw 0x85 h:0 s:jobs/app.ini s:Main s:Port");
        assertTrue(s.log, s.log.contains("\"2\""));
        assertTrue(read(ini), read(ini).startsWith("[Main]\r\n; kept\r\nPort=2\r\n"));
    }

    /** 40000 bytes: more than two packets' worth. */
    private static byte[] bigContent() {
        byte[] b = new byte[40000];
        new Random(4).nextBytes(b);
        return b;
    }

    @Test
    public void theServerPushesAFileToTheClient() throws Exception {
        File local = File.createTempFile("push", ".bin");
        Files.write(local.toPath(), bigContent());
        Session s = run("push " + local + " jobs/pushed/p.bin");
        assertTrue(s.log, s.log.contains("<- FILE_ACK"));
        assertArrayEquals(bigContent(), Files.readAllBytes(data("jobs/pushed/p.bin").toPath()));
    }

    @Test
    public void theServerPullsAFileFromTheClient() throws Exception {
        Files.write(data("jobs/big.bin").toPath(), bigContent());
        File local = File.createTempFile("pull", ".bin");
        Session s = run("pull jobs/big.bin " + local);
        assertTrue(s.log, s.log.contains("checksum ok"));
        assertArrayEquals(bigContent(), Files.readAllBytes(local.toPath()));
    }
}
