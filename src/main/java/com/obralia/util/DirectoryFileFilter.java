package com.obralia.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accept only directories, none of the files.
 */
public class DirectoryFileFilter implements FileFilter
{

	/**
   * Tests whether or not the specified abstract pathname should be
   * included in a pathname list.
   *
   * @return <code>true</code> if and only if <code>file</code>
   *          is a directory
   */
	public boolean accept(File file)
  {
    // Paths that do not exist return false, as plain files do.
    return file.isDirectory();
  }
}
