package org.tortator.core.packages;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;

import org.tortator.core.Engine;
import org.tortator.core.IShell;
import org.tortator.core.content.Stash;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathParser;

/**
 * Installs packages and knows which are installed. Searches ask the package servers that the
 * configuration value "packageservers" names (TYPE:URI, separated by spaces; each through the
 * IPackageServerFactory service of its type) and the package archives opened on the device.
 */
public class PackageManager {
	private static final Vector installed = new Vector();
	private static final Hashtable servers = new Hashtable();
	private static final Vector offered = new Vector();

	/**
	 * Has the handlers of its sections install them, then starts the package's services,
	 * registers them and runs its install scripts. A package that fails is uninstalled again.
	 */
	public static void install(XoePackage pkg) throws Exception {
		pkg.store();
		installed.addElement(pkg);
		try {
			setUp(pkg);
		} catch (Exception e) {
			uninstall(pkg);
			throw e;
		}
		Logger.log(PackageManager.class, "installed " + pkg);
	}

	private static void setUp(XoePackage pkg) throws Exception {
		String[] sections = pkg.getSections();
		for (int i = 0; i < sections.length; i++) {
			IPackageXMLHandler h = getHandler(sections[i]);
			if (h == null)
				Logger.log(PackageManager.class, pkg + ": no handler for " + sections[i]);
			else {
				h.setPackage(pkg);
				Vector provides = h.generateProvides();
				if (provides != null)
					pkg.getDescription().getProvides().addAll(provides);
				h.install(pkg, new Proviso[0]);
			}
		}
		IService[] services = pkg.startServices();
		for (int i = 0; i < services.length; i++)
			ServiceLocator.registerService(services[i]);
		appEntries(pkg, services, true);
		pkg.postInstall();
	}

	/**
	 * Each application of the package (other than a shell) gets an entry in the user's apps
	 * folder: a link named after the package to its xoe-config, unless one of that name is there.
	 * Without add, the entries are removed.
	 */
	private static void appEntries(XoePackage pkg, IService[] services, boolean add) {
		for (int i = 0; i < services.length && Engine.getStashDirectory() != null; i++) {
			String[] f = services[i].getFeatures("application");
			if (services[i] instanceof IShell || f == null || f.length < 2 || !"config".equals(f[0]) || f[1] == null)
				continue;
			try {
				URL entry = new URL("stash:/home/default/apps/" + pkg.getName() + ".lnk");
				if (!add)
					Stash.remove(entry);
				else if (!Stash.contains(entry))
					Stash.put(Stash.getFactory().createContentElement(entry, ("<lnk src=\"" + f[1] + "\"/>").getBytes("UTF-8")));
			} catch (IOException e) {
				Logger.log(PackageManager.class, e);
			}
		}
	}

	/**
	 * Runs its install scripts' preUninstall, unregisters the package's services, removes its
	 * app entries and archive, and has its section handlers take back what they installed.
	 */
	public static void uninstall(XoePackage pkg) {
		pkg.preUninstall();
		IService[] services = pkg.getServices();
		appEntries(pkg, services, false);
		for (int i = 0; i < services.length; i++)
			ServiceLocator.unregisterService(services[i]);
		String[] sections = pkg.getSections();
		for (int i = 0; i < sections.length; i++) {
			IPackageXMLHandler h = getHandler(sections[i]);
			if (h != null)
				h.uninstall(pkg, new Proviso[0]);
		}
		installed.removeElement(pkg);
		pkg.discard();
		Logger.log(PackageManager.class, "uninstalled " + pkg);
	}

	private static IPackageXMLHandler getHandler(String namespace) {
		SimpleServiceQuery query = new SimpleServiceQuery("packagexmlhandler", IPackageXMLHandler.INTERFACE);
		query.addFeature("ns", namespace);
		return (IPackageXMLHandler) ServiceLocator.findService(query);
	}

	static XoePackage[] getPackages() {
		XoePackage[] all = new XoePackage[installed.size()];
		installed.copyInto(all);
		return all;
	}

	/**
	 * The installed package with the URI, or null.
	 */
	public static XoePackage getPackage(String packageURI) {
		XoePackage[] all = getPackages();
		for (int i = 0; i < all.length; i++)
			if (all[i].getPackageURI().equals(packageURI))
				return all[i];
		return null;
	}

	public static PackageDescription[] getInstalledPackages() {
		XoePackage[] all = getPackages();
		PackageDescription[] result = new PackageDescription[all.length];
		for (int i = 0; i < all.length; i++)
			result[i] = all[i].getDescription();
		return result;
	}

	/**
	 * The installed package of the name and version, or null.
	 */
	public static PackageDescription getDescription(String name, String version) {
		PackageDescription d = getInstalled(name);
		return d != null && d.getVersion().equals(version) ? d : null;
	}

	private static PackageDescription getInstalled(String name) {
		XoePackage[] all = getPackages();
		for (int i = 0; i < all.length; i++)
			if (all[i].getName().equals(name))
				return all[i].getDescription();
		return null;
	}

	/**
	 * Installs the archives kept in the stash's packages folder, as they were before a restart.
	 */
	public static void installStored() throws IOException {
		File[] files = Stash.getFile(new URL(XoePackage.ARCHIVES)).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				install(new XoePackage(new FileInputStream(files[i]), XoePackage.ARCHIVES + files[i].getName()));
			} catch (Exception e) {
				Logger.log(PackageManager.class, e);
			}
		}
	}

	static void offer(PackageDescription d) {
		offered.addElement(d);
	}

	/**
	 * The descriptions that match: of the opened archives first, then of the package servers;
	 * each name and version once.
	 */
	private static Vector find(IPackageQuery query) {
		Vector found = new Vector(), result = new Vector(), seen = new Vector();
		XPath path = XPathParser.singleton.parse(query.toXPath());
		for (int i = 0; i < offered.size(); i++)
			if (XPath.findFirstNode(((PackageDescription) offered.elementAt(i)).getDocument(), path) != null)
				found.addElement(offered.elementAt(i));
		for (StringTokenizer st = new StringTokenizer(Engine.getConfig("packageservers", "")); st.hasMoreTokens();) {
			String server = st.nextToken();
			String type = server.substring(0, Math.max(0, server.indexOf(':')));
			IPackageQueryHandler handler = (IPackageQueryHandler) servers.get(server);
			if (handler == null) {
				SimpleServiceQuery q = new SimpleServiceQuery("packageserverfactory", IPackageServerFactory.INTERFACE);
				q.addFeature("type", type);
				IPackageServerFactory factory = (IPackageServerFactory) ServiceLocator.findService(q);
				if (factory == null) {
					Logger.log(PackageManager.class, "no package server factory of type " + type);
					continue;
				}
				servers.put(server, handler = factory.getServer(type, server.substring(type.length() + 1)));
			}
			handler.performQuery(query, found);
		}
		for (int i = 0; i < found.size(); i++) {
			PackageDescription d = (PackageDescription) found.elementAt(i);
			if (!seen.contains(d.toString())) {
				seen.addElement(d.toString());
				result.addElement(d);
			}
		}
		return result;
	}

	/**
	 * The matches, newest first within a name: those installed, those that cannot be installed
	 * with the reason, and an option to install each other one with what it needs.
	 */
	public static SearchResults search(IPackageQuery query) {
		Vector matches = find(query), options = new Vector(), have = new Vector(), unavailable = new Vector();
		String min = query instanceof PackageQuery ? ((PackageQuery) query).getMinVer() : null;
		PackageDescription[] sorted = new PackageDescription[matches.size()];
		matches.copyInto(sorted);
		Arrays.sort(sorted, (a, b) -> a.getName().equals(b.getName()) ? PackageUtils.compareVersions(b.getVersion(), a.getVersion())
			: a.getName().compareTo(b.getName()));
		for (int i = 0; i < sorted.length; i++) {
			PackageDescription d = sorted[i];
			if (min != null && PackageUtils.compareVersions(d.getVersion(), min) <= 0)
				continue;
			PackageDescription old = getInstalled(d.getName());
			if (old != null && PackageUtils.compareVersions(d.getVersion(), old.getVersion()) < 0)
				continue;
			if (old != null && old.getVersion().equals(d.getVersion())) {
				have.addElement(d);
				continue;
			}
			Plan plan = new Plan(matches);
			String reason = plan.add(d);
			if (reason != null)
				unavailable.addElement(new UninstallablePackage(d, reason));
			else
				options.addElement(plan.option(d));
		}
		InstallOption[] o = new InstallOption[options.size()];
		options.copyInto(o);
		UninstallablePackage[] u = new UninstallablePackage[unavailable.size()];
		unavailable.copyInto(u);
		return new SearchResults(o, (PackageDescription[]) PackageUtils.getValues(have), u);
	}

	/**
	 * What installing packages takes: the packages they need, found among the installed ones,
	 * the candidates and the package servers' packages of that name, then themselves.
	 */
	private static class Plan {
		final Vector candidates, news = new Vector(), replaced = new Vector(), gone = new Vector(), seen = new Vector();

		Plan(Vector candidates) {
			this.candidates = (Vector) candidates.clone();
		}

		/**
		 * Plans the package; gives why it cannot be installed, or null.
		 */
		String add(PackageDescription d) {
			if (seen.contains(d.getName()))
				return null;
			seen.addElement(d.getName());
			Vector requires = d.children("requires");
			for (int i = 0; i < requires.size(); i++) {
				String name = ((Element) requires.elementAt(i)).getAttribute("name");
				String min = ((Element) requires.elementAt(i)).getAttribute("version");
				min = min == null ? "0" : min;
				PackageDescription have = getInstalled(name);
				if (have != null && PackageUtils.compareVersions(have.getVersion(), min) >= 0)
					continue;
				PackageDescription best = best(name, min);
				if (best == null) {
					candidates.addAll(find(new PackageQuery().setName(name)));
					best = best(name, min);
				}
				String reason = best == null ? "needs " + name + " " + min + ", which no package server has" : add(best);
				if (reason != null)
					return reason;
			}
			PackageDescription old = getInstalled(d.getName());
			if (old != null)
				replaced.addElement(new PackageDescription[] { old, d });
			else
				news.addElement(d);
			Vector conflicts = d.children("conflicts");
			for (int i = 0; i < conflicts.size(); i++) {
				PackageDescription c = getInstalled(((Element) conflicts.elementAt(i)).getAttribute("name"));
				if (c != null && !gone.contains(c))
					gone.addElement(c);
			}
			return null;
		}

		private PackageDescription best(String name, String min) {
			PackageDescription best = null;
			for (int i = 0; i < candidates.size(); i++) {
				PackageDescription c = (PackageDescription) candidates.elementAt(i);
				if (c.getName().equals(name) && PackageUtils.compareVersions(c.getVersion(), min) >= 0
					&& (best == null || PackageUtils.compareVersions(c.getVersion(), best.getVersion()) > 0))
					best = c;
			}
			return best;
		}

		InstallOption option(PackageDescription primary) {
			PackageDescription[][] r = new PackageDescription[replaced.size()][];
			replaced.copyInto(r);
			return new InstallOption(primary, (PackageDescription[]) PackageUtils.getValues(news), r,
				(PackageDescription[]) PackageUtils.getValues(gone));
		}
	}

	/**
	 * Uninstalls what the option removes and replaces, then installs the new packages and the
	 * replacements, each from its archive.
	 */
	public static void commit(InstallOption option) throws PackageException {
		PackageDescription[] gone = option.getUninstalls(), news = option.getNewInstalls();
		PackageDescription[][] replaced = option.getReplacements();
		for (int i = 0; i < gone.length; i++)
			uninstall(getPackage(gone[i].getPackageURI()));
		for (int i = 0; i < replaced.length; i++) {
			XoePackage p = fetch(replaced[i][1]);
			uninstall(getPackage(replaced[i][0].getPackageURI()));
			install(p, replaced[i][1]);
		}
		for (int i = 0; i < news.length; i++)
			install(fetch(news[i]), news[i]);
	}

	private static XoePackage fetch(PackageDescription d) throws PackageException {
		try {
			return new XoePackage(new URL(d.getSuggestedURL()).openStream(), d.getSuggestedURL());
		} catch (IOException e) {
			throw new PackageException(e, d + ": no archive at " + d.getSuggestedURL());
		}
	}

	private static void install(XoePackage p, PackageDescription d) throws PackageException {
		try {
			install(p);
		} catch (Exception e) {
			throw new PackageException(e, d + ": " + e);
		}
	}
}
