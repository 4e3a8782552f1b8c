/*
 * Drives the browser end to end. Each test builds archives and folders in a temporary folder,
 * starts the launcher with their paths and waits for the frame to show. It then flattens the
 * frame's tree model to indented text, so each test can check labels with plain string checks.
 * After each test, open browser frames are disposed, so the next test's search for a showing frame
 * finds its own window.
 */
package com.bea.p13n.descriptor.ddbrowser;

import static com.bea.p13n.descriptor.ddbrowser.TestSupport.edt;
import static com.bea.p13n.descriptor.ddbrowser.TestSupport.find;
import static com.bea.p13n.descriptor.ddbrowser.TestSupport.showing;
import static com.bea.p13n.descriptor.ddbrowser.TestSupport.write;
import static com.bea.p13n.descriptor.ddbrowser.TestSupport.zip;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DDBrowserFrameTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @After
  public void closeBrowsers() throws Throwable {
    // Disposal goes through invokeAndWait, so Swing state is touched only on the event thread and
    // the frames are gone before the next test starts.
    edt(new Runnable() {
      public void run() {
        for (Frame f : Frame.getFrames()) {
          if (f instanceof DDBrowserFrame) {
            f.dispose();
          }
        }
      }
    });
  }

  /** The tree as text, a line a node, indented two spaces a level. */
  private static void outline(TreeModel model, Object node, String indent, StringBuilder out) {
    // Walks the model rather than the visible rows, so collapsed nodes are printed too; the hidden
    // root itself is skipped and only its descendants appear.
    for (int i = 0; i < model.getChildCount(node); i++) {
      Object child = model.getChild(node, i);
      out.append(indent).append(child).append('\n');
      outline(model, child, indent + "  ", out);
    }
  }

  /** Starts the browser as OK in the dialog does, and returns its window's title and tree as text. */
  private static String browse(String... args) throws Throwable {
    new DDBrowser(args).startBrowser();
    // showing polls up to 100 times, 100 ms apart, so the check does not depend on when the frame
    // appears.
    DDBrowserFrame frame = showing(DDBrowserFrame.class);
    TreeModel model = find(frame, JTree.class).get(0).getModel();
    StringBuilder out = new StringBuilder(frame.getTitle()).append('\n');
    outline(model, model.getRoot(), "", out);
    return out.toString();
  }

  @Test
  public void showsTheDescriptorsOfApplicationPlanAndLibrary() throws Throwable {
    // The ear holds a manifest, which matches neither pattern and must not appear. It also holds a
    // nested war whose web.xml names a DTD at a path that doesn't exist; the frame's entity
    // resolver hands the parser empty input instead, so the parse succeeds.
    File ear = write(tmp.newFile("my.ear"), zip(
        "META-INF/application.xml", "<application><display-name>shop</display-name></application>",
        "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n",
        "web.war", zip("WEB-INF/web.xml", "<!DOCTYPE web-app PUBLIC \"-//x//DTD Web Application 2.3//EN\" "
            + "\"missing/web-app_2_3.dtd\"><web-app version=\"2.3\"/>")));
    File plan = write(tmp.newFile("plan.xml"), "<plan><name>shop</name></plan>".getBytes("UTF-8"));
    File lib = write(tmp.newFile("lib.war"), zip("WEB-INF/web.xml", "<web-app/>", "index.xml", "<x/>"));

    String tree = browse(ear.getPath(), plan.getPath(), lib.getPath());
    // Descriptors inside a nested module are labelled with the module's entry name and a slash in
    // front. An element holding only text reads name = value, and attributes are quoted in the
    // element's label.
    assertTrue(tree, tree.startsWith("ddbrowser - " + ear + "\n"
        + "Application: " + ear + "\n"
        + "  META-INF/application.xml\n"
        + "    application\n"
        + "      display-name = shop\n"
        + "  web.war/WEB-INF/web.xml\n"
        + "    web-app version=\"2.3\"\n"
        + "Plan: " + plan + "\n"
        + "  plan\n"
        + "    name = shop\n"));
    // Only the end is checked, and with the canonical path. index.xml lies outside META-INF and
    // WEB-INF, so it must not show.
    assertTrue(tree, tree.endsWith("Library: " + lib.getCanonicalFile() + "\n"
        + "  WEB-INF/web.xml\n"
        + "    web-app\n"));
  }

  @Test
  public void unreadableFilesSaySoAndTheRestOpens() throws Throwable {
    File app = tmp.newFolder("app");
    write(new File(app, "META-INF/application.xml"), "<application/>".getBytes("UTF-8"));
    // broken.xml never closes its root element, so its parse fails and its label gets " - " and
    // the message, while application.xml beside it still opens.
    write(new File(app, "WEB-INF/broken.xml"), "<web-app>".getBytes("UTF-8"));
    // cut off inside web.xml's data, which starts after a 30 byte header and the name
    File lib = write(tmp.newFile("lib.war"), Arrays.copyOf(zip("WEB-INF/web.xml", "<web-app/>"), 50));

    String tree = browse(app.getPath(), lib.getPath());
    assertTrue(tree, tree.contains("Application: " + app + "\n"
        + "  META-INF/application.xml\n"
        + "    application\n"
        + "  WEB-INF/broken.xml - "));
    // The truncated war is expected to report its error on the library's own node, with the rest
    // of the tree still built.
    assertTrue(tree, tree.contains("Library: " + lib.getCanonicalFile() + " - "));
  }

}
