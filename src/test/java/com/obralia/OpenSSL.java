/*
 * Runs the openssl command line in a given folder for tests. certificate creates a merchant key
 * and certificate in the forms the application reads, and decrypt opens PKCS#7 enveloped data with
 * that key.
 */
package com.obralia;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

/** The openssl command: a merchant's key and certificate, and opening what was encrypted for it. */
public class OpenSSL
{
	public static void run(Path dir, String... args) throws Exception
	{
		String[] command = new String[args.length + 1];
		command[0] = "openssl";
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		String strOutput = new String(process.getInputStream().readAllBytes());
		// Output is read before waiting so the process cannot stall, and a nonzero exit fails the
		// test with openssl's own output as the message.
		assertEquals(0, process.waitFor(), strOutput);
	}

	/** Writes key.pem, cert.pem and cert.p7c (PKCS#7 certs-only, DER) into dir. */
	public static void certificate(Path dir) throws Exception
	{
		// -nodes leaves key.pem unencrypted, which lets decrypt use it without a passphrase.
		run(dir, "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
			"-days", "30", "-subj", "/CN=Merchant/emailAddress=merchant@localhost");
		run(dir, "crl2pkcs7", "-nocrl", "-certfile", "cert.pem", "-outform", "DER", "-out", "cert.p7c");
	}

	/** Opens DER PKCS#7 enveloped data with dir/key.pem. */
	public static byte[] decrypt(Path dir, byte[] arrEnveloped) throws Exception
	{
		// The file names in dir are fixed, so each call overwrites the files of the previous one.
		Files.write(dir.resolve("enveloped.der"), arrEnveloped);
		run(dir, "cms", "-decrypt", "-inform", "DER", "-in", "enveloped.der", "-inkey", "key.pem", "-out", "opened.txt");
		return Files.readAllBytes(dir.resolve("opened.txt"));
	}
}
