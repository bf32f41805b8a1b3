/*
 * Tests the MD5 check of a downloaded file by writing "hello" to a temp file and passing
 * FileVerifier.verify several expected digests.
 */
package cn.jpush.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileVerifierTest {
    // The MD5 check of a downloaded file: none given (null, or "" for background files) passes.
    @Test
    public void verifiesTheFileAgainstTheGivenMd5() throws Exception {
        File file = File.createTempFile("download", ".html");
        Files.write(file.toPath(), "hello".getBytes());
        assertTrue(FileVerifier.verify(null, file));
        assertTrue(FileVerifier.verify("", file));
        // The digest written in capitals still matches, so the comparison ignores case.
        assertTrue(FileVerifier.verify("5D41402ABC4B2A76B9719D911017C592", file));
        // The same digest with its last digit changed must be rejected.
        assertFalse(FileVerifier.verify("5d41402abc4b2a76b9719d911017c593", file));
        file.delete();
    }
}
