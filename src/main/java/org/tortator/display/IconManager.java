package org.tortator.display;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.tortator.core.Constants;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.content.DefaultContentTypeResolver;
import org.tortator.core.content.Stash;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.Logger;
import org.tortator.core.util.ProviderHashtable;
import org.tortator.services.IIconResolver;

/**
 * All icons manager
 */

public class IconManager implements Constants {
  static final String DEFAULT_FILE_ICON = "file.gif";
  static final String DEFAULT_DIRECTORY_ICON = "dir.gif";
  
  private static DefaultContentTypeResolver m_instance = null;
  private static ProviderHashtable m_hash = new ProviderHashtable();
  /**
   * Private key that marks the user's own settings apart from any package's contributions. It is
   * made the overriding provider of m_hash.
   */
  private static Object m_userProvider = new Object();
  
  static {
    m_hash.setOverridingProvider(m_userProvider);
    // The directory icon is registered under a null provider, not under the user's key or a
    // package.
    setIcon("application/x-stashdir", getDefaultDirectoryIcon(), null);
  }
  
  
  
  /**
   * Returns the URL of xoe's default icon
   * @return The URL to the default icon
   */
  public static URL getDefaultIcon() {
    try {
      // Resolved against the Stash working directory of this class. A malformed URL is logged and
      // gives null.
      return new URL(Stash.getWorkingDirectory(IconManager.class),
                     DEFAULT_FILE_ICON);
    } catch (MalformedURLException e) {
      Logger.log(IconManager.class, e);
    }
    return null;
  }

  
  /**
   * Returns the URL of xoe's default icon for directories
   * @return The URL to the default icon for directories
   */
  public static URL getDefaultDirectoryIcon() {
    try {
      return new URL(Stash.getWorkingDirectory(IconManager.class),
                     DEFAULT_DIRECTORY_ICON);
    } catch (MalformedURLException e) {
      Logger.log(IconManager.class, e);
    }
    return null;
  }

  /**
   * Unset the user's icon setting for a mimetype or file suffix
   * @param mimetype the mimetype or file suffix used to unset icon
   */
  public static void unsetIcon(String mimetype) {
    unsetIcon(mimetype, m_userProvider);
  }

  
  /**
   * Unset a package's contribution for icon resolution.
   * @param mimetype the mimetype or file suffix used to unset the icon
   * @param _package the package making the icon setting
   */
  public static void unsetIcon(String mimetype, XoePackage _package) {
    unsetIcon(mimetype, (Object)_package);
  }

  
  private static void unsetIcon(String mimetype, Object provider) {
    // mimetype must be non-empty, since charAt(0) throws on an empty string. ".txt" and "txt"
    // address the same entry.
    if (mimetype.charAt(0) == '.') // a leading dot signals a file suffix
      mimetype = mimetype.substring(1);

    m_hash.remove(mimetype, provider);
  }

  
  /**
   * Removes all contributions by a package.
   * @param _package the package which settings should be removed
   */
  public static void removeProvider(XoePackage _package) {
    m_hash.removeProvider(_package);
  }

  
  /**
   * Sets an icon for a content type.
   * @param mimetype the mimetype or file suffix of the icon
   * @param icon the icon URL
   */
  public static void setIcon(String mimetype, URL icon) {
    setIcon(mimetype, icon, m_userProvider);
  }
  
  
  /**
   * Sets a package's contribution for an icon.
   * @param mimetype the mimetype or file suffix of the icon
   * @param icon the icon URL
   */
  public static void setIcon(String mimetype, URL icon, XoePackage _package) {
    setIcon(mimetype, icon, (Object)_package);
  }

  
  
  private static void setIcon(String mimetype, URL icon, Object provider) {
    // mimetype must be non-empty, since charAt(0) throws on an empty string. A suffix may be given
    // with or without its leading dot.
    if (mimetype.charAt(0) == '.') // a leading dot signals a file suffix
      mimetype = mimetype.substring(1);

    m_hash.put(mimetype,icon, provider);
  }


  private static IService[] getCustomHandlers(ContentType ct) {
    SimpleServiceQuery query = new SimpleServiceQuery("IconResolver", IIconResolver.INTERFACE);
    query.addFeature("mimetype", ct.getMimetype());
    IService[] found = ServiceLocator.findServices(query);
    if (found.length > 0 || ct.getXMLDoctypeNameNS() == null)
      return found;
    query = new SimpleServiceQuery("IconResolver", IIconResolver.INTERFACE);
    query.addFeature("doctypeNameNS", ct.getXMLDoctypeNameNS());
    return ServiceLocator.findServices(query);
  }

  
  /**
   * Lookup order: IconResolver services for the mimetype (else for the XML root element's
   * doctypeNameNS), where the first non-null answer wins;
   * then an icon set for the mimetype; then one set for the suffix; then the default file icon.
   */
  public static URL getIconURL(ContentElement content) throws IOException {
    ContentType type = content.getType();
    IService[] handlers = getCustomHandlers(type);
    URL result = null;
    for (int i=0; handlers!=null && i<handlers.length; i++) {
      IIconResolver handler = (IIconResolver)handlers[i];
      if ((result = handler.getIconURL(content)) != null) return result;
    }
    result = (URL)m_hash.get(type.getMimetype());
    if (result!=null) return result;
    result = (URL)m_hash.get(type.getSuffix());
    if (result!=null) return result;
    return getDefaultIcon();
  }
  

  public static URL getIconURL(ContentType type) {
    IService[] handlers = getCustomHandlers(type);
    URL result = null;
    for (int i=0; handlers!=null && i<handlers.length; i++) {
      IIconResolver handler = (IIconResolver)handlers[i];
      if ((result = handler.getIconURL(type)) != null) return result;
    }
    result = (URL)m_hash.get(type.getMimetype());
    if (result!=null) return result;
    result = (URL)m_hash.get(type.getSuffix());
    if (result!=null) return result;
    return getDefaultIcon();
  }

}
