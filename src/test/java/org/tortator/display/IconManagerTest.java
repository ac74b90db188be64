/*
 * Checks the order in which IconManager looks up an icon for a content type: mimetype first, then
 * suffix, then the default icon, with a separate default for stash directories. A second test
 * installs a test package whose icons section maps content to an icon inside the package. Those
 * mappings must disappear again when the package is uninstalled.
 */
package org.tortator.display;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

import org.tortator.core.Engine;
import org.tortator.core.content.ContentType;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.XoePackage;

/**
 * Icons by mimetype, then suffix, then the default; a package's icons section adds icons while
 * it is installed.
 */
public class IconManagerTest {
	@BeforeClass
	public static void boot() throws Exception {
		Engine.boot(new File("conf/bootstrap-debug.xml"));
	}

	@Test
	public void mimetypeThenSuffixThenDefault() throws Exception {
		// Suffix tst with null as the third argument; before any setIcon it gets the default icon.
		ContentType type = new ContentType("text/x-test", "tst", null);
		URL bySuffix = new URL("file:/icons/suffix.gif"), byType = new URL("file:/icons/type.gif");
		assertEquals(IconManager.getDefaultIcon(), IconManager.getIconURL(type));
		// Set with a leading dot but unset below without it, so the default icon coming back
		// afterwards shows both spellings reach the same entry.
		IconManager.setIcon(".tst", bySuffix);
		assertEquals(bySuffix, IconManager.getIconURL(type));
		// The mimetype entry wins over the suffix entry that is already set.
		IconManager.setIcon("text/x-test", byType);
		assertEquals(byType, IconManager.getIconURL(type));
		IconManager.unsetIcon("text/x-test");
		IconManager.unsetIcon("tst");
		assertEquals(IconManager.getDefaultIcon(), IconManager.getIconURL(type));
		assertEquals(IconManager.getDefaultDirectoryIcon(), IconManager.getIconURL(new ContentType("application/x-stashdir")));
	}

	@Test
	public void aPackagesIconsComeAndGoWithIt() throws Exception {
		XoePackage p = new XoePackage(getClass().getResource("/org/tortator/iconpkg/package.xml"));
		ContentType foo = new ContentType("application/octet-stream", "foo", null);
		ContentType bar = new ContentType("application/x-bar", "b", null);
		ContentType baz = new ContentType("application/octet-stream", "baz", null);
		PackageManager.install(p);
		// Icon paths in the package resolve against the package's URL.
		URL icon = new URL(p.getURL(), "foo.gif");
		assertEquals(icon, IconManager.getIconURL(foo));
		assertEquals(icon, IconManager.getIconURL(bar));
		// baz has the same mimetype as foo yet gets the default, so foo's icon cannot come from
		// its generic mimetype.
		assertEquals(IconManager.getDefaultIcon(), IconManager.getIconURL(baz));
		PackageManager.uninstall(p);
		assertEquals(IconManager.getDefaultIcon(), IconManager.getIconURL(foo));
		assertEquals(IconManager.getDefaultIcon(), IconManager.getIconURL(bar));
	}
}
