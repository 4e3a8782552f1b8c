/*
 * Checks how the launcher turns its arguments into its private fields, read back by reflection:
 * application, plan, libraries and class path. A fake server install is laid out once before all
 * tests. It gives a chain of manifests for the class path and one deployable library, which shows
 * up first in every library list.
 */
package com.bea.p13n.descriptor.ddbrowser;

import static com.bea.p13n.descriptor.ddbrowser.TestSupport.field;
import static com.bea.p13n.descriptor.ddbrowser.TestSupport.write;
import static com.bea.p13n.descriptor.ddbrowser.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DDBrowserTest {

  /** The server install that pom.xml names in WL_HOME; it gives one library, d.ear. */
  private static final File WL_HOME = new File(System.getenv("WL_HOME"));

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void layOutServerInstall() throws Exception {
    File lib = new File(WL_HOME, "server/lib");
    // The first jar's manifest names a.jar and b.jar, and a.jar names the first jar back. The
    // expected class path therefore lists each jar once despite the cycle.
    write(new File(lib, "weblogic.jar"), zip("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nClass-Path: a.jar b.jar\r\n"));
    write(new File(lib, "a.jar"), zip("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nClass-Path: weblogic.jar\r\n"));
    write(new File(lib, "b.jar"), zip());
    // readme.txt sits beside p.jar but is absent from the expected class path. The archives with
    // no entries or no bytes are enough because only their paths are compared.
    write(new File(WL_HOME, "platform/lib/x/p.jar"), zip());
    write(new File(WL_HOME, "platform/lib/x/readme.txt"), new byte[0]);
    write(new File(WL_HOME, "common/deployable-libraries/d.ear"), new byte[0]);
  }

  @Test
  public void folderGivesApplicationAndPlanInside() throws Exception {
    // A folder argument is expected to give the single item under its app folder as the
    // application and the file under plan as the plan. Without a plan folder, plan stays null.
    File shop = new File(tmp.getRoot(), "shop");
    new File(shop, "app/shop").mkdirs();
    File plan = write(new File(shop, "plan/plan.xml"), new byte[0]);

    DDBrowser b = new DDBrowser(new String[] {shop.getPath()});
    assertEquals(new File(shop, "app/shop"), field(b, "application"));
    assertEquals(plan, field(b, "plan"));

    File store = new File(tmp.getRoot(), "store");
    File ear = write(new File(store, "app/store.ear"), new byte[0]);

    b = new DDBrowser(new String[] {store.getPath()});
    assertEquals(ear, field(b, "application"));
    assertNull(field(b, "plan"));
  }

  @Test
  public void argumentsGivePlanThenLibraries() throws Exception {
    // The expected files are built from the canonical root because File equality compares paths as
    // text.
    File root = tmp.getRoot().getCanonicalFile();
    File plan = write(new File(root, "my-plan.xml"), new byte[0]);
    File war = write(new File(root, "lib.war"), new byte[0]);
    File libs = new File(root, "libs");
    File ear = write(new File(libs, "a.ear"), new byte[0]);
    File war2 = write(new File(libs, "b.war"), new byte[0]);
    write(new File(libs, "c.jar"), new byte[0]);
    write(new File(libs, "sub/d.ear"), new byte[0]);

    // lib.war is passed twice, once through a dot segment, and is expected once. c.jar and
    // sub/d.ear in the libs folder are expected to be left out.
    DDBrowser b = new DDBrowser(new String[] {root.getPath(), plan.getPath(), war.getPath(),
        root.getPath() + "/./lib.war", libs.getPath()});
    assertEquals(plan, field(b, "plan"));
    List<?> libraries = (List<?>) field(b, "libraries");
    // After the server's d.ear: the file once, then the folder's .ear and .war in any order.
    assertEquals(war, libraries.get(1));
    assertEquals(new HashSet<File>(Arrays.asList(ear, war2)), new HashSet<Object>(libraries.subList(2, libraries.size())));
  }

  @Test
  public void serverInstallGivesLibrariesAndClasspath() throws Exception {
    // With only a bare folder given, the server's d.ear is the only library. The class path is
    // expected in manifest order, with canonical paths.
    DDBrowser b = new DDBrowser(new String[] {tmp.getRoot().getPath()});
    assertEquals(Arrays.asList(new File(WL_HOME, "common/deployable-libraries/d.ear")), field(b, "libraries"));

    File home = WL_HOME.getCanonicalFile();
    assertEquals(Arrays.asList(new File(home, "server/lib/weblogic.jar"), new File(home, "server/lib/a.jar"),
        new File(home, "server/lib/b.jar"), new File(home, "platform/lib/x/p.jar")), field(b, "classpath"));
  }

}
