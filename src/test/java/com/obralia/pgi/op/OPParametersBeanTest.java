/*
 * Loads order processor settings from one INI section and checks what each setting turns into:
 * folders, the debug flag, the SMTP server list, named error and service addresses, the access
 * list and the logging data source. A file that does not exist leaves every email, debug and
 * database option off. In that case the access list holds only the loopback address.
 */
package com.obralia.pgi.op;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OPParametersBeanTest
{
	@Test
	void loadsTheOrderProcessorSection(@TempDir Path dir) throws Exception
	{
		Path ini = dir.resolve("op.ini");
		Files.writeString(ini, "[PGI-OrderProcessor]\nLogFolder=/var/op/logs\nTmpFolder=/var/op/tmp\n"
			+ "TplFolder=/var/op/tpl\nExeFolder=/var/op/bin\nDebug=yes\nSMTPServer=mail1,mail2\n"
			+ "ErrorEmail=errors@example.com\nErrorEmailName=Errors\nServiceEmail=service@example.com\n"
			+ "ServiceEmailName=Service\nArchiveEmail=\nAccessList=10.0.0.,192.168.1.5\n"
			+ "LoggingDataSource=java:comp/env/jdbc/PGILog\n");
		OPParametersBean params = new OPParametersBean();
		// Set before loading: here a service email is loaded and the flag stays on, but with no
		// service email it is turned off.
		params.setSendFromService(true);

		params.loadFromINI(ini.toString(), "PGI-OrderProcessor");

		assertEquals(new File("/var/op/logs"), params.getLogFolder());
		assertEquals(new File("/var/op/tmp"), params.getTmpFolder());
		assertEquals(new File("/var/op/tpl"), params.getTplFolder());
		assertEquals(new File("/var/op/bin"), params.getExeFolder());
		assertTrue(params.isDebug());
		assertEquals(List.of("mail1", "mail2"), params.getSMTPServerList());
		assertEquals("Errors <errors@example.com>", params.getErrorEmail().toString());
		assertEquals("Service <service@example.com>", params.getServiceEmail().toString());
		assertTrue(params.isSendFromService());
		// An empty ArchiveEmail value counts as having no archive address.
		assertFalse(params.hasArchiveEmail());
		assertTrue(params.hasAccess("10.0.0.7"));
		assertTrue(params.hasAccess("127.0.0.1"));
		assertFalse(params.hasAccess("192.168.1.6"));
		assertFalse(params.hasAccess("192.168.1.50"));
		assertTrue(params.isDBLogging());
		assertEquals("java:comp/env/jdbc/PGILog", params.getDataSourceName());
	}

	@Test
	void anEmptySectionLeavesEmailsAndDBLoggingOff(@TempDir Path dir) throws Exception
	{
		OPParametersBean params = new OPParametersBean();
		params.setSendFromService(true);

		params.loadFromINI(dir.resolve("missing.ini").toString(), "PGI-OrderProcessor");

		assertFalse(params.hasErrorEmail());
		assertFalse(params.hasServiceEmail());
		assertFalse(params.isSendFromService());
		assertFalse(params.isDBLogging());
		assertFalse(params.isDebug());
		assertEquals(List.of(), params.getSMTPServerList());
		assertArrayEquals(new String[] { "127.0.0.1" }, params.getAccessIPArray());
	}
}
