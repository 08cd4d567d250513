/*
 * Checks ecSecureJNI.encryptData against OpenSSL: OpenSSL.certificate writes the certificate files
 * the tests name into the directory, data enveloped for that certificate must not show its plain
 * text, and OpenSSL.decrypt with the same directory must give it back. A further test runs the
 * TestecSecureJNI command in a separate JVM and checks its exit value.
 */
package com.obralia.util.jni.ecsecure;

import static org.junit.jupiter.api.Assertions.*;

import com.obralia.OpenSSL;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ecSecureJNITest
{
	@Test
	void onlyTheCertificatesHolderOpensTheData(@TempDir Path dir) throws Exception
	{
		OpenSSL.certificate(dir);
		byte[] arrPlain = "\"MTI: ecBuilder Web Order\"\r\n".getBytes();

		for (String strCert : new String[] { "cert.pem", "cert.p7c" })
		{
			// Both the PEM and the PKCS#7 (.p7c) form of the certificate must be accepted.
			byte[] arrEnveloped = ecSecureJNI.encryptData(dir.resolve(strCert).toString(), arrPlain);
			assertFalse(new String(arrEnveloped).contains("MTI"));
			assertArrayEquals(arrPlain, OpenSSL.decrypt(dir, arrEnveloped), strCert);
		}
	}

	@Test
	void aMissingOrBadCertificateFails(@TempDir Path dir) throws Exception
	{
		// A path that does not exist throws FileNotFoundException, while a file that is not a
		// certificate fails with a "Cannot read certificate: " message.
		assertThrows(FileNotFoundException.class,
			() -> ecSecureJNI.encryptData(dir.resolve("missing.pem").toString(), new byte[1]));
		Files.writeString(dir.resolve("bad.pem"), "no certificate");
		Exception ex = assertThrows(Exception.class,
			() -> ecSecureJNI.encryptData(dir.resolve("bad.pem").toString(), new byte[1]));
		assertTrue(ex.getMessage().startsWith("Cannot read certificate: "), ex.getMessage());
	}

	/** Runs the TestecSecureJNI command on dir's cert.pem and in.txt; its exit value. */
	static int run(Path dir, String strOut) throws Exception
	{
		// The child JVM gets this JVM's library path and class path so it loads the same classes
		// and native libraries; inheritIO sends its output to the test's console.
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", System.getProperty("java.class.path"),
			TestecSecureJNI.class.getName(), dir.resolve("cert.pem").toString(), dir.resolve("in.txt").toString(),
			dir.resolve(strOut).toString()).inheritIO().start().waitFor();
	}

	@Test
	void theCommandEncryptsAFileAndFailsWhereItCannotWriteIt(@TempDir Path dir) throws Exception
	{
		OpenSSL.certificate(dir);
		Files.writeString(dir.resolve("in.txt"), "an order");

		assertEquals(0, run(dir, "out.der"));
		assertArrayEquals("an order".getBytes(), OpenSSL.decrypt(dir, Files.readAllBytes(dir.resolve("out.der"))));
		// The folder "missing" does not exist, so the output cannot be written and the command
		// exits with 1.
		assertEquals(1, run(dir, "missing/out.der"));
	}
}
