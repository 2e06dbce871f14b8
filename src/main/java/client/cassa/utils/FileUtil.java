/*
 * Keeps a temporary folder whose path is remembered in preferences, and writes byte arrays into
 * files inside a given folder.
 */
package client.cassa.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.annotations.NotNull;

public class FileUtil
{
	@NotNull
	public static final String TMP_FOLDER_KEY = "tmpFolderPath";

	private FileUtil()
	{
	}

	public static File getCassaTmpFolder()
	{
		return getCassaTmpFolder(Pref.getMainPref());
	}

	public static File getCassaTmpFolder(Pref pref)
	{
		return getTmpFolder(pref, TMP_FOLDER_KEY, "cassa");
	}

	public static @NotNull File getTmpFolder(@NotNull Pref pref, @NotNull String folderPathKey, @NotNull String folderPreffix)
	{
		try
		{
			String folderPath = pref.get(folderPathKey, null);
			File tmpFolder = null;
			if(folderPath != null)
				tmpFolder = new File(folderPath);

			// Both an unset key and a folder deleted since its path was saved lead to a new temp
			// directory with the given prefix, whose absolute path is stored back so later calls
			// reuse it.
			if((tmpFolder == null) || !tmpFolder.exists())
			{
				// если старая папка удалена, создаем новую
				tmpFolder = Files.createTempDirectory(folderPreffix).toFile();

				pref.put(folderPathKey, tmpFolder.getAbsolutePath());
			}

			return tmpFolder;
		}
		catch(Exception e)
		{
			// Wraps any failure, including the IOException from creating the directory, in an
			// unchecked exception so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	public static File writeToFile(@NotNull File folder, @NotNull String filename, @NotNull byte[] bytes) throws IOException
	{
		File file = new File(folder, filename);
		// Creates the file or overwrites an existing one with exactly these bytes.
		Files.write(file.toPath(), bytes);
		return file;
	}
}
