/*
 * Checks what the Linux device classes parse from system files by replacing those files with ones
 * written here. meminfo and partitions are covered by bind mounts that are lazily unmounted
 * afterwards, and resolv.conf is overwritten in place. The ifconfig symbolic link is swapped for a
 * shell script that prints a fixed interface block and is then restored. mount and writing under
 * /etc and /sbin need root rights.
 */
package org.tortator.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the Linux devices read from the system's files, on files written here and put in their
 * place, on the device of stubs/device (ControlPanelTest runs them there).
 */
public class LinuxParsers {
	@BeforeClass
	public static void load() {
		// Loaded once before any test, from java.library.path.
		System.loadLibrary("device");
	}

	/**
	 * Writes the text to a new temporary file and returns its path, for use as a mount source or
	 * as a script to copy.
	 */
	static String write(String text) throws IOException {
		File f = File.createTempFile("device", "");
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	static void run(String... command) throws Exception {
		// Inherits the test's output so that errors from mount are visible; a nonzero exit fails
		// the test.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	public void theTotalRamIsTheMemTotalLineInMegabytes() throws Exception {
		// Bind-mounting over the file makes the classes read this content while the system file
		// stays as it is; 524288 kB divided by 1024 gives the 512 MB both classes must report.
		run("mount", "--bind", write("MemTotal:       524288 kB\nMemFree:        131072 kB\n"), "/proc/meminfo");
		try {
			assertEquals(512, new LinuxSystem().getTotalRAM());
			assertEquals(512, new LinuxStorage().getTotalRAM());
		} finally {
			// Inside finally, so the lazy unmount runs even when an assertion fails, and the next
			// test reads the system file again.
			run("umount", "-l", "/proc/meminfo");
		}
	}

	@Test
	public void theStorageDevicesAreTheDiscsOfThePartitionTable() throws Exception {
		// Only the two whole-disc entries must be listed: the part1 partition is left out, and the
		// header and blank lines are skipped.
		run("mount", "--bind", write("major minor  #blocks  name\n\n   3     0       1000 ide/host0/bus0/target0/lun0/disc\n"
			+ "   3     1        400 ide/host0/bus0/target0/lun0/part1\n   8     0       2000 scsi/host1/bus0/target0/lun0/disc\n"),
			"/proc/partitions");
		try {
			LinuxStorage storage = new LinuxStorage();
			assertEquals(Arrays.asList("ide/host0/bus0/target0/lun0/disc", "scsi/host1/bus0/target0/lun0/disc"),
				Arrays.asList(storage.getStorageDevices()));
			// The table counts 1024-byte blocks, so 2000 blocks give 2000 * 1024 bytes.
			assertEquals(2000 * 1024, storage.getSize("scsi/host1/bus0/target0/lun0/disc"));
			try {
				// A name that is not in the table raises IOException and returns no size.
				storage.getSize("hda");
				fail("an unknown disc has a size");
			} catch (IOException expected) {
			}
		} finally {
			run("umount", "-l", "/proc/partitions");
		}
	}

	@Test
	public void theNameServersAreTheNameserverLinesOfResolvConf() throws Exception {
		Path resolv = Paths.get("/etc/resolv.conf");
		// Only nameserver lines count, in file order; the search line and blank lines are ignored.
		Files.write(resolv, "search example.org\nnameserver 10.0.0.1\n\nnameserver 10.0.0.2\n".getBytes());
		assertEquals(Arrays.asList("10.0.0.1", "10.0.0.2"), Arrays.asList(new LinuxNetwork().getNameservers()));
		// A nameserver keyword with no address after it must raise IOException.
		Files.write(resolv, "nameserver\n".getBytes());
		try {
			new LinuxNetwork().getNameservers();
			fail("a nameserver line without an address is read");
		} catch (IOException expected) {
		}
	}

	/**
	 * The device's ifconfig gives the address; the default route of stubs/device's eth0 (listed
	 * before the route of its own network) gives the gateway.
	 */
	@Test
	public void anInterfacesSettingsComeFromIfconfigAndTheDefaultRoute() throws Exception {
		// ifconfig is a symbolic link; its target is kept so the link can be recreated afterwards.
		Path ifconfig = Paths.get("/sbin/ifconfig"), standIn = Files.readSymbolicLink(ifconfig);
		Files.delete(ifconfig);
		// The script prints one ifconfig-style block through a here-document, which supplies the
		// address, broadcast and mask; the gateway in the expected string comes from eth0's
		// default route, not from this output.
		Files.copy(Paths.get(write("#!/bin/sh\ncat <<EOF\neth0      Link encap:Ethernet  HWaddr 00:50:56:C0:00:08\n"
			+ "          inet addr:10.1.2.3  Bcast:10.1.255.255  Mask:255.255.0.0\n"
			+ "          UP BROADCAST RUNNING MULTICAST  MTU:1500  Metric:1\n\nEOF\n")), ifconfig);
		// The temporary file was not created executable, so the bit is set before the class runs
		// the script.
		ifconfig.toFile().setExecutable(true);
		try {
			assertEquals("eth0 (Ethernet): address 10.1.2.3, netmask 255.255.0.0, broadcast 10.1.255.255, gateway 192.168.0.1, up",
				new LinuxNetwork().getSettings("eth0").toString());
		} finally {
			// Inside finally, so ifconfig is restored even when the assertion fails.
			Files.delete(ifconfig);
			Files.createSymbolicLink(ifconfig, standIn);
		}
	}
}
