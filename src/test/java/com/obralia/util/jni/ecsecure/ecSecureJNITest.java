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
			byte[] arrEnveloped = ecSecureJNI.encryptData(dir.resolve(strCert).toString(), arrPlain);
			assertFalse(new String(arrEnveloped).contains("MTI"));
			assertArrayEquals(arrPlain, OpenSSL.decrypt(dir, arrEnveloped), strCert);
		}
	}

	@Test
	void aMissingOrBadCertificateFails(@TempDir Path dir) throws Exception
	{
		assertThrows(FileNotFoundException.class,
			() -> ecSecureJNI.encryptData(dir.resolve("missing.pem").toString(), new byte[1]));
		Files.writeString(dir.resolve("bad.pem"), "no certificate");
		Exception ex = assertThrows(Exception.class,
			() -> ecSecureJNI.encryptData(dir.resolve("bad.pem").toString(), new byte[1]));
		assertTrue(ex.getMessage().startsWith("Cannot read certificate: "), ex.getMessage());
	}
}
