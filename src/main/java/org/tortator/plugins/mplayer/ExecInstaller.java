/*
 * Package install script that, after install, copies entries from the package's own archive into
 * the plugins folder of the stash, and deletes those files before uninstall. postInstall gets the
 * package from this class's loader, so the class must be loaded by an XoeClassLoader. installExec
 * scans the zip entries for a matching name, streams the first match to disk and, for the two
 * binaries, runs chmod a+x on it.
 */
package org.tortator.plugins.mplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.tortator.core.Engine;
import org.tortator.core.packages.InstallScript;
import org.tortator.core.packages.XoeClassLoader;
import org.tortator.core.packages.XoePackage;

public class ExecInstaller implements InstallScript
{
	// A folder of the stash, where no other user of the machine can plant or swap the files.
	static final String execPath = new File(Engine.getStashDirectory(), "plugins").getPath();
	/**
	 * Set true once each hook finishes; nothing here resets them.
	 */
	public static boolean postinstall = false;
	public static boolean preuninstall = false;
	private void makeExecutable(String path)
	{
		try
		{
			String [] chmod_cmd = new String [3];
			chmod_cmd[0] = "chmod";
			chmod_cmd[1] = "a+x";
			chmod_cmd[2] = path;
			Runtime.getRuntime().exec(chmod_cmd);
		}
		catch(Exception ex){}
	}
	/**
	 * Every exception is swallowed; if no entry matches, nothing is written, yet chmod still runs
	 * on the path when exec is true.
	 */
	private void installExec(XoePackage pkg, String sourceName, String execFile, boolean exec)
	{
		String execAbsolutePath = execPath + "/" + execFile;
		try
		{
			ZipInputStream zis = pkg.getZipInputStream();
			ZipEntry ze = zis.getNextEntry();		
			while(ze != null)
			{
				if(sourceName.equals(ze.getName()))
				{
					int size = 4096;
					byte[] buffer = new byte[size];
					File target = new File(execAbsolutePath);
					target.getParentFile().mkdirs();
					// Any old file is removed first so createNewFile can succeed; if it still
					// fails, the IOException ends the copy silently.
					target.delete();
					if(!target.createNewFile())
						throw new IOException("cannot create " + execAbsolutePath);
					FileOutputStream fos = new FileOutputStream(target);
					size = zis.read(buffer,0,size);
					while(size > -1)
					{
						fos.write(buffer, 0, size);
						size = zis.read(buffer,0,size);
					}   
					fos.close();
					System.err.println("installed netscape plugin: " + execAbsolutePath);
					// Only the first matching entry is copied; the archive stream is closed after
					// the scan either way.
					break;
				}
				ze = zis.getNextEntry();
			}
			zis.close();
			// Make it executable
			if(exec)
				makeExecutable(execAbsolutePath);
		}catch(Exception ex){}
	}
	private void uninstallExec(String execFile)
	{
		File file = new File(execPath, execFile);
		file.delete();
	}
	public void postInstall()
	{
		XoeClassLoader xcl = (XoeClassLoader) this.getClass().getClassLoader();
		XoePackage pkg = xcl.getPackage();
		installExec(pkg,"mplayer","mplayer",true);
		installExec(pkg,"libmplayer.sox","libmplayer.so",true);
		// The config file is copied but not made executable.
		installExec(pkg,"resources/codecs.conf","codecs.conf",false);
		postinstall = true;
	}
	public void preUninstall()
	{
		uninstallExec("mplayer");
		uninstallExec("libmplayer.so");
		uninstallExec("codecs.conf");
		preuninstall = true;
	}
}
