package com.evvenix.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IF3DFileUtility
{
	/**
	 * @return The whole text of the file at the path, its line breaks kept.
	 * @throws IOException If the file cannot be read, for example when it is not there.
	 */
	public static String readStringFromFile(String path) throws IOException
	{
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
