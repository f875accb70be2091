/*
 * File and number helpers that accept null and report failure by a false return or by doing
 * nothing. Masks pass through globPattern, which turns '*' masks into regular expressions. listDir
 * feeds that pattern to collect, and removeFiles applies it to a single directory. copyDir walks a
 * tree through copyFile, and removeDir walks one through delete.
 */
package br.com.prisara.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Funções utilitárias de arquivos e números.
 */
public class Function
{
	/**
	 * Os nomes dos arquivos de dir que casam com a máscara (ex. "*.xml"), ordenados.
	 */
	public static String[] listDir(String dir, String mask, boolean flag)
	{
		return listDir(dir, mask, flag, false, false);
	}

	public static String[] listDir(String dir, String mask, boolean flag, boolean recursive)
	{
		return listDir(dir, mask, flag, recursive, false);
	}

	/**
	 * Com recursive, os nomes são relativos a dir e separados por '/', ex. "sub/a.xml".
	 */
	public static String[] listDir(String dir, String mask, boolean flag, boolean recursive, boolean flag2)
	{
		List names = new ArrayList();
		// A null dir, or a path that is not a directory, yields an empty array rather than null.
		if (dir != null)
		{
			File root = new File(dir);
			if (root.isDirectory())
			{
				collect(root, "", globPattern(mask), recursive, names);
			}
		}
		String[] result = (String[]) names.toArray(new String[names.size()]);
		// Names are sorted in String natural order, so case matters: "B.xml" comes before "a.xml".
		Arrays.sort(result);
		return result;
	}

	public static boolean copyFile(String from, String to)
	{
		return copyFile(from, to, false);
	}

	public static boolean copyFile(String from, String to, boolean mkdirs)
	{
		// Returns false instead of throwing for null paths, for a source that is not a regular
		// file (a directory included) and for any I/O failure.
		if (from == null || to == null)
		{
			return false;
		}
		File src = new File(from);
		File dest = new File(to);
		if (!src.isFile())
		{
			return false;
		}
		try
		{
			if (mkdirs)
			{
				// The absolute form is taken so a bare name like "out.txt" still has a parent
				// directory to create.
				File parent = dest.getAbsoluteFile().getParentFile();
				if (parent != null)
				{
					parent.mkdirs();
				}
			}
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Copia recursivamente o diretório from para to, sobrescrevendo os arquivos existentes.
	 */
	public static void copyDir(String from, String to, boolean flag)
	{
		if (from == null || to == null)
		{
			return;
		}
		File src = new File(from);
		File dest = new File(to);
		if (!src.isDirectory())
		{
			return;
		}
		// The destination tree is created first, so the copyFile calls below need no mkdirs; a
		// file that fails to copy is skipped and the loop goes on.
		dest.mkdirs();
		File[] files = src.listFiles();
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			File target = new File(dest, files[i].getName());
			if (files[i].isDirectory())
			{
				copyDir(files[i].getPath(), target.getPath(), flag);
			}
			else
			{
				copyFile(files[i].getPath(), target.getPath());
			}
		}
	}

	public static void removeDir(String dir)
	{
		removeDir(dir, false);
	}

	/**
	 * Remove o diretório e tudo que há nele; com onlyContent, apenas o esvazia.
	 */
	public static void removeDir(String dir, boolean onlyContent)
	{
		// Children are deleted before the directory itself, because File.delete only removes empty
		// directories.
		if (dir == null || dir.length() == 0)
		{
			return;
		}
		File root = new File(dir);
		if (!root.exists())
		{
			return;
		}
		File[] files = root.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				delete(files[i]);
			}
		}
		if (!onlyContent)
		{
			root.delete();
		}
	}

	public static void removeFiles(String dir, String mask)
	{
		if (dir == null)
		{
			return;
		}
		File[] files = new File(dir).listFiles();
		if (files == null)
		{
			return;
		}
		Pattern pattern = globPattern(mask);
		// Only regular files directly inside dir are removed; subdirectories are neither matched
		// nor entered.
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile() && pattern.matcher(files[i].getName()).matches())
			{
				files[i].delete();
			}
		}
	}

	/**
	 * O inteiro do texto, ou 0 quando o texto não é numérico.
	 */
	public static int parseInt(String s)
	{
		if (s == null)
		{
			return 0;
		}
		try
		{
			// Whitespace is trimmed first, so " 42 " gives 42; "4.2", "" and values beyond int
			// range such as "3000000000" all give 0.
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * O diretório temporário, sem separador no final.
	 */
	public static String tmpDir()
	{
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		tmp.mkdirs();
		String path = tmp.getAbsolutePath();
		// Trailing '/' or '\\' characters are stripped, but a length of 1 is kept, so a root "/"
		// stays "/".
		while (path.length() > 1 && (path.endsWith("/") || path.endsWith("\\")))
		{
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static void collect(File dir, String prefix, Pattern pattern, boolean recursive, List names)
	{
		File[] files = dir.listFiles();
		if (files == null)
		{
			return;
		}
		for (int i = 0; i < files.length; i++)
		{
			// Directories themselves are never listed, and the mask is matched against the bare
			// file name, not the prefixed path.
			if (files[i].isDirectory())
			{
				if (recursive)
				{
					collect(files[i], prefix + files[i].getName() + "/", pattern, recursive, names);
				}
			}
			else if (pattern.matcher(files[i].getName()).matches())
			{
				names.add(prefix + files[i].getName());
			}
		}
	}

	private static void delete(File f)
	{
		// A symbolic link to a directory is not followed: only the link is deleted and its
		// target's contents stay.
		File[] files = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				delete(files[i]);
			}
		}
		f.delete();
	}

	/** Máscara com '*' (qualquer sequência) para expressão regular. */
	private static Pattern globPattern(String mask)
	{
		// Only '*' is special and every other run is quoted, so "*.xml" matches "a.xml" but not
		// "axml"; a null or empty mask matches every name.
		if (mask == null || mask.length() == 0)
		{
			mask = "*";
		}
		StringBuffer re = new StringBuffer();
		int start = 0;
		int pos = mask.indexOf('*');
		while (pos != -1)
		{
			if (pos > start)
			{
				re.append(Pattern.quote(mask.substring(start, pos)));
			}
			re.append(".*");
			start = pos + 1;
			pos = mask.indexOf('*', start);
		}
		if (start < mask.length())
		{
			re.append(Pattern.quote(mask.substring(start)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}
}
