/*
 * Unit tests for static helpers in Utils, LogUtils and XMLParseUtils, each fed small inputs whose
 * expected results pin down edge cases. Files live in a TemporaryFolder that JUnit creates before
 * and deletes after each test. ShadowStatFs gives that folder a fixed free space, so the space
 * check can be tested exactly at its limit.
 */
package com.galbero.watchdog.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galbero.lib.data.Firmware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void compareVersionIsTrueOnlyForNewerServerVersion() {
        // True only when the second, server version is newer: 09 to 10 is newer, a larger middle
        // field on the local side is not, equal versions are not, and a non-numeric field, a
        // different field count or a null local version all give false.
        assertTrue(Utils.compareVersion("00.01.09", "00.01.10"));
        assertFalse(Utils.compareVersion("00.02.00", "00.01.10"));
        assertFalse(Utils.compareVersion("00.01.07", "00.01.07"));
        assertFalse(Utils.compareVersion("00.01.07", "00.01.08a"));
        assertFalse(Utils.compareVersion("00.01", "00.01.08"));
        assertFalse(Utils.compareVersion(null, "00.01.08"));
    }

    @Test
    public void fileHelpersCheckSpaceAndCopyTrees() throws Exception {
        File firmware = folder.newFile("update.zip");
        // Registers 2000 total, 1000 free and 1000 available blocks for the temporary folder.
        ShadowStatFs.registerStats(folder.getRoot(), 2000, 1000, 1000);
        try (RandomAccessFile file = new RandomAccessFile(firmware, "rw")) {
            file.setLength(1000L * ShadowStatFs.BLOCK_SIZE);
            assertTrue(Utils.hasEnoughSpace(firmware, folder.getRoot().getPath()));
            file.setLength(1000L * ShadowStatFs.BLOCK_SIZE + 1);
            // Exactly 1000 blocks still fits and one byte more does not, so the limit is
            // inclusive.
            assertFalse(Utils.hasEnoughSpace(firmware, folder.getRoot().getPath()));
        }
        // Only the file's existence is varied here: the created file passes, a path never created
        // fails.
        assertTrue(Utils.checkUpdateFile(firmware));
        assertFalse(Utils.checkUpdateFile(new File(folder.getRoot(), "missing.zip")));

        File source = folder.newFolder("logs", "sub");
        Files.write(new File(source, "a.log").toPath(), "line".getBytes("UTF-8"));
        File copy = new File(folder.getRoot(), "copy");
        // Copies from the logs folder, so the nested sub folder must be recreated under copy for
        // the read below to succeed.
        LogUtils.copyDir(source.getParent(), copy.getPath());
        assertEquals("line", new String(Files.readAllBytes(new File(copy, "sub/a.log").toPath()), "UTF-8"));
    }

    /**
     * Returns a path because parseFirmwareXml takes a path string, not a file or stream.
     */
    private String write(String xml) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        return file.getPath();
    }

    @Test
    public void parseFirmwareXmlReadsFirstFirmwareAndFailsWithNull() throws Exception {
        Firmware firmware = XMLParseUtils.parseFirmwareXml(write("<scope><firmware><series>S</series>"
                + "<version>1.2</version><url>http://host/f</url><comment_cn>c</comment_cn>"
                + "<comment_en>e</comment_en></firmware><firmware><version>9.9</version></firmware></scope>"));
        // Only the first firmware element is read; the second, with version 9.9, is ignored.
        assertEquals("1.2", firmware.getVersion());
        assertEquals("http://host/f", firmware.getUrl());

        assertNull(XMLParseUtils.parseFirmwareXml(folder.getRoot() + "/missing.xml"));
        assertNull(XMLParseUtils.parseFirmwareXml(write("<scope><firmware>")));
        // A missing file, truncated XML and a firmware element lacking the other fields all give
        // null instead of throwing.
        assertNull(XMLParseUtils.parseFirmwareXml(write("<scope><firmware><version>1.2</version></firmware></scope>")));
    }
}
