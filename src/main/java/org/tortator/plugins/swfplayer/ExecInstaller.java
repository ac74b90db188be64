package org.tortator.plugins.swfplayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.tortator.core.Engine;
import org.tortator.core.packages.InstallScript;
import org.tortator.core.packages.XoeClassLoader;
import org.tortator.core.packages.XoePackage;

public class ExecInstaller implements InstallScript {
	public static boolean postinstall =false;
	public static boolean preuninstall =false;
	// A folder of the stash, where no other user of the machine can plant or swap the files.
	static final String execPath=new File(Engine.getStashDirectory(),"plugins").getPath();

	private void makeExecutable(String filepath) {
		try {
			String[] cmd={"chmod","a+x",filepath};
			Runtime.getRuntime().exec(cmd);
		} catch(Exception e) {}
	}

	// Copies the named entry out of the package archive into execPath and marks it executable.
	private void installExec(XoePackage pkg,String entry,String name) {
		String filepath=execPath + "/" + name;
		try {
			ZipInputStream zis=pkg.getZipInputStream();
			ZipEntry ze=zis.getNextEntry();
			while(ze!=null) {
				if (entry.equals(ze.getName())) {
					int size=4096;
					byte[] buf=new byte[size];
					File file=new File(filepath);
					file.getParentFile().mkdirs();
					file.delete();
					if (!file.createNewFile()) {
						throw new IOException("cannot create "+filepath);
					}
					FileOutputStream fos=new FileOutputStream(file);
					int numRead=zis.read(buf,0,size);
					while (numRead > -1) {
						fos.write(buf,0,numRead);
						numRead=zis.read(buf, 0, size);
					}
					fos.close();
					System.err.println("installed netscape plugin: "+filepath);
					break;
				}
				ze=zis.getNextEntry();
			}
			zis.close();
			makeExecutable(filepath);
		} catch(Exception e) {}
	}

	private void uninstallExec (String name) {
		File file=new File(execPath,name);
		file.delete();
	}

	public void postInstall() {
		XoeClassLoader xoeCL=(XoeClassLoader)this.getClass().getClassLoader();
		XoePackage pkg=xoeCL.getPackage();
		installExec(pkg,"swfplayer","swfplayer");
		// The library is stored in the package under a different name than the installed file.
		installExec(pkg,"libswfplayer.sox","libswfplayer.so");
		postinstall=true;
	}

	public void preUninstall() {
		uninstallExec("swfplayer");
		uninstallExec("libswfplayer.so");
		preuninstall=true;
	}

}
