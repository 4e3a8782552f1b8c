/*
 * Works out which application, optional deployment plan, library archives and classpath to browse,
 * using the command line, WL_HOME/BEA_HOME and the usual directory layouts. It then lets the user
 * confirm or edit them in InitDialog, and on OK starts the browser frame through a class loader
 * built from that classpath. The constructor's init steps must run in order, because each one
 * either consumes entries from the shared args list or reads a field set by an earlier step.
 */
package com.bea.p13n.descriptor.ddbrowser;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.UIManager;

public class DDBrowser {

  /**
   * Arguments not yet consumed: initApplication and initPlan remove what they use, and
   * initLibraries treats every remaining entry as a library path.
   */
  private final List<String> args = new ArrayList<String>();

  private File application = null;
  private File plan = null;
  private File weblogicHome;
  private List<File> libraries = new ArrayList<File>();
  private List<File> classpath = new ArrayList<File>();
  
  DDBrowser(String[] args) {
    this.args.addAll(Arrays.asList(args));

    initApplication();
    initPlan();
    // Must run before initLibraries and initClasspath, which both read weblogicHome.
    initWlHome();
    initLibraries();
    initClasspath();
  }

  void initApplication() {
    File app;
    if (args.isEmpty()) {
      // no arguments, use user.dir
      app = new File(System.getProperty("user.dir"));
    } else {
      app = new File(args.remove(0));
    }

    // For a domain directory such as /d/myapp, the exploded /d/myapp/app/myapp is preferred over
    // /d/myapp/app/myapp.ear; if neither exists the directory itself is kept.
    if (app.isDirectory()) {
      // check for ear or webapp under app

      String name = app.getName();

      File exploded = new File(app, "app/" + name);
      File ear = new File(app, "app/" + name + ".ear");

      if (exploded.isDirectory()) {
        app = exploded;
      } else if (ear.isFile()) {
        app = ear;
      }
    }
    this.application = app;
  }

  void initPlan() {
    // if we have 2 arguments and the second one looks like a plan, use it

    if (!args.isEmpty() && args.get(0).endsWith("plan.xml")) {
      File plan = new File(args.get(0));
      if (plan.isFile()) {
        this.plan = plan;
        args.remove(0);
      }
    }

    // try to guess a plan, if we have an app

    if ((plan == null) && (application != null) && (application.getParentFile() != null)) {
      // Goes two levels up from the application, so for /d/myapp/app/myapp this probes
      // /d/myapp/plan/plan.xml.
      File plan = new File(application.getParentFile().getParentFile(), "plan/plan.xml");
      if (plan.isFile()) {
        this.plan = plan;
      }
    }
  }

  void initWlHome() {
    String wlHome = System.getenv("WL_HOME");

    if (wlHome == null) {
      String beaHome = System.getenv("BEA_HOME");
      if (beaHome != null) {
        wlHome = beaHome + "/wlserver_10.0";
      }
    }

    if (wlHome != null) {
      weblogicHome = new File(wlHome);
      // A path that is not an existing directory leaves weblogicHome null, so initLibraries skips
      // the server library folders.
      if (!weblogicHome.isDirectory()) {
        weblogicHome = null;
      }
    }
  }

  void initLibraries() {
    if (weblogicHome != null) {
      addLibraries(new File(weblogicHome, "common/deployable-libraries"));
      addLibraries(new File(weblogicHome, "common/p13n/lib/modules"));
      addLibraries(new File(weblogicHome, "portal/lib/modules"));
      addLibraries(new File(weblogicHome, "cm/lib/modules"));
    }

    for (String l : args) {
      addLibraries(new File(l));
    }
  }

  /**
   * A single file is made canonical and added once; for a directory, each direct child file ending
   * in .ear or .war is added as listed, without that check; other paths add nothing.
   */
  void addLibraries(File lib) {
    if (lib.isFile()) {
      lib = lib.getAbsoluteFile();

      try {
        lib = lib.getCanonicalFile();
      } catch (IOException ignore) {
      }

      if (!libraries.contains(lib)) {
        libraries.add(lib);
      }

    } else if (lib.isDirectory()) {
      libraries.addAll(Arrays.asList(lib.listFiles(new FileFilter() {
        public boolean accept(File path) {
          return path.isFile() && path.getName().matches("^.+\\.[ew]ar$");
        }
      })));
    }
  }
  
  void initClasspath() {
    // weblogic.jar comes first, then each .jar one level down in the platform/lib subdirectories,
    // each followed through its manifest Class-Path by addClasspath.
    addClasspath(new File(weblogicHome, "server/lib/weblogic.jar"));
    
    File platformLib = new File(weblogicHome, "platform/lib");
    File[] platformLibDirs = platformLib.listFiles(new FileFilter() {
      public boolean accept(File path) {
        return path.isDirectory();
      }
    });
    if (platformLibDirs != null) {
      for (File dir : platformLibDirs) {
        addClasspath(Arrays.asList(dir.listFiles(new FileFilter() {
          public boolean accept(File path) {
            return path.isFile() && path.getName().endsWith(".jar");
          }
        })));
      }
    }
  }

  void addClasspath(List<File> cp) {
    for (File c : cp) {
      addClasspath(c);
    }
  }
  
  void addClasspath(File cp) {
    if (!cp.exists()) {
      return;
    }

    cp = cp.getAbsoluteFile();

    try {
      cp = cp.getCanonicalFile();
    } catch (IOException ignore) {
    }

    if (classpath.contains(cp)) {
      return; // already there, assume we had already considered the manifest CP
    }
    
    // Adding before reading the manifest makes a jar reached again through a chain of manifests
    // stop at the contains check, so cyclic Class-Path references cannot recurse forever.
    classpath.add(cp);
    
    if (cp.isFile() && cp.getName().endsWith(".jar")) {
      String cpAttr = null;
      
      JarFile jf = null;
      // An unreadable jar stays on the classpath but contributes no manifest entries.
      try {
        jf = new JarFile(cp);
        Manifest mf = jf.getManifest();
        if (mf != null) {
          Attributes mainAttributes = mf.getMainAttributes();
          if (mainAttributes != null) {
            cpAttr = (String) mainAttributes.get(Attributes.Name.CLASS_PATH);
          }
        }
      } catch (IOException ignore) {
      } finally {
        try {
          if (jf != null) {
            jf.close();
          }
        } catch (IOException ignore) {
        }
      }
      
      if (cpAttr != null) {
        // Entries may be split by spaces, colons or semicolons and resolve against the jar's
        // directory: "a.jar lib/b.jar" in /w/x.jar yields /w/a.jar and /w/lib/b.jar.
        String[] mcp = cpAttr.split("[ :;]");
        
        File relPath = cp.getParentFile();
        
        for (String c : mcp) {
          addClasspath(new File(relPath, c));
        }
      }
    }
  }
  
  /**
   * Entries that cannot become URLs are dropped; the loader's parent is the system class loader.
   */
  ClassLoader getClassLoader() {
    List<URL> classpathUrls = new ArrayList<URL>();
    
    for (File f : classpath) {
      try {
        classpathUrls.add(f.toURL());
      } catch (MalformedURLException ignore) {
      }
    }
    
    return new URLClassLoader(classpathUrls.toArray(new URL[classpathUrls.size()]));      
  }
  
  /**
   * On OK the four fields take the dialog's values; on cancel they keep the guesses and main does
   * not start the browser.
   */
  boolean initByGui() {
    InitDialog id = new InitDialog(application, plan, libraries, classpath);
    boolean ok = id.showDialog();

    if (ok) {
      application = id.getApplication();
      plan = id.getPlan();
      libraries = id.getLibraries();
      classpath = id.getClasspath();
    }

    return ok;
  }
  
  void startBrowser() throws Throwable {
    ClassLoader cl = getClassLoader();

    Thread.currentThread().setContextClassLoader(cl);

    // Loaded reflectively through the assembled loader so the frame and the server classes it
    // needs resolve from the chosen classpath; it must have a public static
    // startBrowserAsync(File, File, List).
    Class browser = Class.forName("com.bea.p13n.descriptor.ddbrowser.DDBrowserFrame", true, cl);
    Method startMethod = browser.getMethod("startBrowserAsync", File.class, File.class, List.class);

    try {
      startMethod.invoke(null, application, plan, libraries);
    } catch (InvocationTargetException ite) {
      // Unwraps the reflective wrapper so main's caller sees the frame's own exception.
      throw ite.getTargetException();
    }
  }

  public static void main(String[] args) throws Throwable {
    // Turns on antialiased text unless already set; if the system look and feel fails, Swing's
    // default stays.
    if (System.getProperty("swing.aatext") == null) {
      System.setProperty("swing.aatext", "true");
    }
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ignore) {
    }

    DDBrowser b = new DDBrowser(args);
    boolean ok = b.initByGui();

    if (ok) {
      b.startBrowser();
    }
  }

}
