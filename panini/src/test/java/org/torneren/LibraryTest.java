/*
 * Unit tests of Regex, IOAssistance.readEntireFile and TextFormatter, each pinning one behaviour
 * the other code relies on.
 */
package org.torneren;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*------------------------------------------------------------------------------------------------
 * Rules of the shared classes that the jobs rest on.
 */
class LibraryTest
{
	@Test
	void regexReplacesAllWhileFindGoesOn()
	{
		Regex re = new Regex("x=1, y=22, z=333", "\\w=(\\d+)");
		StringBuilder seen = new StringBuilder();
		while (re.find())
		{
			// "\\\\" is the replacement \\, one literal backslash
			assertEquals("1\\, 22\\, 333\\", re.replace("$1\\\\"));
			// Offsets count from the start of the input: x=1 puts its digit at 2, y=22 at 7, z=333
			// at 13. The replace() calls inside the loop do not move the matcher between finds.
			seen.append(re.getGroup(1)).append('@').append(re.getOffset(1)).append(' ');
		}
		assertEquals("1@2 22@7 333@13 ", seen.toString());
	}

	@Test
	void readEntireFileKeepsTheBytesAsText(@TempDir Path dir) throws Exception
	{
		// A BOM, CRLF endings and box-drawing characters must all come back unchanged.
		String text = "\uFEFFgrammar\r\n├─ rules\r\n│  └─ rule\r\n";
		Path file = dir.resolve("tree.txt");
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		assertEquals(text, IOAssistance.readEntireFile(file.toString()));
	}

	@Test
	void intToStringPadsWithZeros()
	{
		assertEquals("007", TextFormatter.intToString(7, 3));
	}
}
