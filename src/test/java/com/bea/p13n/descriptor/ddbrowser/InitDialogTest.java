/*
 * Drives the launcher's setup dialog the way a user would. Each test runs initByGui on its own
 * thread and finds the dialog once it shows. It then edits fields and presses buttons on the event
 * thread, and finally reads the boolean result and the launcher's fields. launcher, result and
 * dialog are shared between showDialog and the tests, so showDialog must run before any lookup or
 * wait.
 */
package com.bea.p13n.descriptor.ddbrowser;

import static com.bea.p13n.descriptor.ddbrowser.TestSupport.edt;
import static com.bea.p13n.descriptor.ddbrowser.TestSupport.field;
import static com.bea.p13n.descriptor.ddbrowser.TestSupport.find;
import static com.bea.p13n.descriptor.ddbrowser.TestSupport.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InitDialogTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private DDBrowser launcher;
  private FutureTask<Boolean> result;
  private JDialog dialog;

  /** Runs initByGui on a thread of its own, as main does, and waits for its dialog. */
  private void showDialog(String... args) throws Exception {
    launcher = new DDBrowser(args);
    // initByGui runs off the test thread, leaving the test free to find and work the dialog. The
    // FutureTask lets the test wait for the boolean with a timeout and rethrows from get whatever
    // initByGui threw.
    result = new FutureTask<Boolean>(new Callable<Boolean>() {
      public Boolean call() {
        return launcher.initByGui();
      }
    });
    new Thread(result).start();
    dialog = showing(JDialog.class);
  }

  /**
   * Labels and buttons are matched by exact text, so a changed caption makes these lookups fail
   * with an AssertionError naming the missing text.
   */
  private JLabel label(String text) {
    for (JLabel l : find(dialog, JLabel.class)) {
      if (text.equals(l.getText())) {
        return l;
      }
    }
    throw new AssertionError(text);
  }

  private JButton button(String text) {
    for (JButton b : find(dialog, JButton.class)) {
      if (text.equals(b.getText())) {
        return b;
      }
    }
    throw new AssertionError(text);
  }

  @Test
  public void okPutsTheEditedValuesIntoTheLauncher() throws Throwable {
    final File ear = tmp.newFile("my.ear");
    final File lib = tmp.newFile("lib.war").getCanonicalFile();
    final File app = tmp.newFolder("app");
    final File plan = tmp.newFile("plan.xml");
    showDialog(ear.getPath(), tmp.newFile("lib2.war").getPath(), lib.getPath());
    // The list is copied before the dialog is used; the expected result is this copy with the
    // removed library taken out.
    List<?> libraries = new ArrayList<Object>((List<?>) field(launcher, "libraries"));

    edt(new Runnable() {
      public void run() {
        List<JTextField> fields = find(dialog, JTextField.class);
        JLabel appLabel = label("Application:");
        JLabel planLabel = label("Plan:");
        Color normal = appLabel.getForeground();

        // Each setText is expected to recolour its label at once: red for an application file that
        // doesn't exist, and red for an .ear given as plan. The label goes back to its normal
        // colour for a blank plan or an existing .xml one.
        fields.get(0).setText(tmp.getRoot() + "/my.txt");
        assertEquals(Color.RED, appLabel.getForeground());
        fields.get(0).setText(app.getPath());
        assertEquals(normal, appLabel.getForeground());

        fields.get(1).setText(ear.getPath());
        assertEquals(Color.RED, planLabel.getForeground());
        fields.get(1).setText(" ");
        assertEquals(normal, planLabel.getForeground());
        fields.get(1).setText(plan.getPath());
        assertEquals(normal, planLabel.getForeground());

        // lib was made canonical so that it equals the list's entry and setSelectedValue can find
        // it.
        find(dialog, JList.class).get(0).setSelectedValue(lib, false);
        button("Remove").doClick();
        button("OK").doClick();
      }
    });

    assertTrue(result.get(10, TimeUnit.SECONDS));
    assertEquals(app, field(launcher, "application"));
    assertEquals(plan, field(launcher, "plan"));
    libraries.remove(lib);
    assertEquals(libraries, field(launcher, "libraries"));
  }

  @Test
  public void cancelAndCloseKeepTheLauncherValues() throws Throwable {
    File ear = tmp.newFile("my.ear");
    // The same checks run once for Cancel and once for closing the window, each pass with a new
    // launcher and dialog from showDialog.
    for (final boolean cancel : new boolean[] {true, false}) {
      showDialog(ear.getPath());
      Object libraries = field(launcher, "libraries");

      edt(new Runnable() {
        public void run() {
          find(dialog, JTextField.class).get(0).setText("other.ear");
          if (cancel) {
            button("Cancel").doClick();
          } else {
            dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
          }
        }
      });

      assertFalse(result.get(10, TimeUnit.SECONDS));
      assertEquals(ear, field(launcher, "application"));
      // assertSame expects the very same list object back, not just an equal one.
      assertSame(libraries, field(launcher, "libraries"));
    }
  }

  /** Clicks a button that opens a chooser, checks the folder it opens in, then picks a file. */
  private void choose(final JButton button, final File opensIn, final File pick) throws Throwable {
    // The click goes through invokeLater rather than edt, so the test thread is not held while a
    // modal chooser keeps the click from returning.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        button.doClick();
      }
    });
    final JFileChooser fc = showing(JFileChooser.class);
    edt(new Runnable() {
      public void run() {
        if (opensIn != null) {
          assertEquals(opensIn, fc.getCurrentDirectory());
        }
        // The chooser moves to the picked file's folder before approving; the next chooser is
        // expected to open in that folder.
        fc.setCurrentDirectory(pick.getParentFile());
        fc.setSelectedFiles(new File[] {pick});
        fc.approveSelection();
      }
    });
  }

  @Test
  public void choosersOpenInTheLastUsedFolder() throws Throwable {
    // Canonical files, because the chooser's current folder is compared by File equality.
    File app = tmp.newFolder("a").getCanonicalFile();
    File war = new File(tmp.newFolder("b").getCanonicalFile(), "x.war");
    showDialog();
    edt(new Runnable() {
      public void run() {
        find(dialog, JTextField.class).get(0).setText("");
      }
    });

    // The first chooser's start folder is not checked. The two Add choosers are expected to open
    // where the previous pick was: first the chosen application's parent, then the war's folder.
    choose(button("Browse..."), null, app);
    choose(button("Add..."), app.getParentFile(), war);
    choose(button("Add..."), war.getParentFile(), war);
    edt(new Runnable() {
      public void run() {
        // Cancel ends the dialog, so initByGui returns false and its thread finishes.
        button("Cancel").doClick();
      }
    });
    assertFalse(result.get(10, TimeUnit.SECONDS));
  }

}
