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

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void compareVersionIsTrueOnlyForNewerServerVersion() {
        assertTrue(Utils.compareVersion("00.01.09", "00.01.10"));
        assertFalse(Utils.compareVersion("00.02.00", "00.01.10"));
        assertFalse(Utils.compareVersion("00.01.07", "00.01.07"));
        assertFalse(Utils.compareVersion("00.01.07", "00.01.08a"));
        assertFalse(Utils.compareVersion("00.01", "00.01.08"));
        assertFalse(Utils.compareVersion(null, "00.01.08"));
    }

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
        assertEquals("1.2", firmware.getVersion());
        assertEquals("http://host/f", firmware.getUrl());

        assertNull(XMLParseUtils.parseFirmwareXml(folder.getRoot() + "/missing.xml"));
        assertNull(XMLParseUtils.parseFirmwareXml(write("<scope><firmware>")));
        assertNull(XMLParseUtils.parseFirmwareXml(write("<scope><firmware><version>1.2</version></firmware></scope>")));
    }
}
