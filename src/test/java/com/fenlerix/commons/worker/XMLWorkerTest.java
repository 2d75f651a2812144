/*
 * Tests XMLWorker against fixture files under src/test/resources and against files written into a
 * JUnit temporary directory. Each test builds a fresh worker through XMLWorkerBuilder, setting
 * only the paths that the method under test reads.
 */
package com.fenlerix.commons.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XMLWorkerTest {

    /**
     * These relative paths resolve against the working directory, so the tests expect to run from
     * the project root.
     */
    private static final String ORDER = "src/test/resources/order.xml";
    private static final String XSD = "src/test/resources/order.xsd";
    private static final String XSL = "src/test/resources/order.xsl";

    @TempDir
    Path dir;

    /**
     * Writes the content into the per-test temporary directory and returns the path of the new
     * file.
     */
    private Path write(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content);
    }

    @Test
    void identifyMsgTypeGivesTheRootNameAfterThePrefix() {
        XMLWorker worker = XMLWorker.XMLWorkerBuilder.aXMLWorker().withSourceFilePath(ORDER).build();
        // The fixture's root carries a namespace prefix, and the expected result is its local name
        // with the prefix dropped.
        assertEquals("Order", worker.identifyMsgType());
    }

    @Test
    void identifyMsgTypeGivesTheWholeNameOfARootWithoutPrefix() throws IOException {
        Path plain = write("plain.xml", "<Order/>");
        XMLWorker worker = XMLWorker.XMLWorkerBuilder.aXMLWorker().withSourceFilePath(plain.toString()).build();
        assertEquals("Order", worker.identifyMsgType());
    }

    @Test
    void validateAcceptsAValidMessageAndRejectsOneThatBreaksTheSchema() throws IOException {
        // The root and namespace match the valid fixture, so only the "x" in id, which the schema
        // is expected to reject, separates the two.
        Path broken = write("broken.xml", "<ns0:Order xmlns:ns0=\"urn:fenlerix:order\"><id>x</id></ns0:Order>");
        // One builder serves both workers: the XSD path is set once and carries over, and only the
        // source changes between the two builds.
        XMLWorker.XMLWorkerBuilder builder = XMLWorker.XMLWorkerBuilder.aXMLWorker().withXSDPath(XSD);
        assertTrue(builder.withSourceFilePath(ORDER).build().validate());
        assertFalse(builder.withSourceFilePath(broken.toString()).build().validate());
    }

    @Test
    void transformWritesTheTargetFileAndReturnsItsPath() throws IOException {
        String target = dir.resolve("invoice.xml").toString();
        XMLWorker worker = XMLWorker.XMLWorkerBuilder.aXMLWorker().withSourceFilePath(ORDER)
                .withTargetXSLFilePath(XSL).withTargetFilePath(target).build();
        assertEquals(target, worker.transform());
        // trim removes any leading or trailing whitespace the serializer may add around the
        // output.
        assertEquals("<Invoice order=\"42\">Widget</Invoice>", Files.readString(Path.of(target)).trim());
    }

    @Test
    void transformWithAStylesheetThatDoesNotParseReturnsSomethingElse() throws IOException {
        // The truncated tag cannot parse; the test asserts only that the result differs from the
        // target path, not what it is.
        Path badXsl = write("bad.xsl", "<xsl:stylesheet");
        String target = dir.resolve("invoice.xml").toString();
        XMLWorker worker = XMLWorker.XMLWorkerBuilder.aXMLWorker().withSourceFilePath(ORDER)
                .withTargetXSLFilePath(badXsl.toString()).withTargetFilePath(target).build();
        assertNotEquals(target, worker.transform());
    }
}
