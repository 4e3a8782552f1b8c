package com.bea.p13n.descriptor.ddbrowser;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

/**
 * Shared by the tests: the launcher's private fields, files and archives, and the windows on
 * screen.
 */
class TestSupport {

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static File write(File f, byte[] content) throws IOException {
    f.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(f);
    try {
      out.write(content);
    } finally {
      out.close();
    }
    return f;
  }

  /** Entries as name, content pairs; content is a String or, for a nested archive, a byte[]. */
  static byte[] zip(Object... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream out = new ZipOutputStream(bytes);
    for (int i = 0; i < entries.length; i += 2) {
      out.putNextEntry(new ZipEntry((String) entries[i]));
      Object content = entries[i + 1];
      out.write(content instanceof String ? ((String) content).getBytes("UTF-8") : (byte[]) content);
    }
    out.close();
    return bytes.toByteArray();
  }

  /** The components of that type in c, c itself included, in the order they were added. */
  static <T> List<T> find(Component c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(c)) {
      found.add(type.cast(c));
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        found.addAll(find(child, type));
      }
    }
    return found;
  }

  /** Waits for a showing window that holds a component of that type. */
  static <T> T showing(Class<T> type) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && !find(w, type).isEmpty()) {
          return find(w, type).get(0);
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no window shows a " + type.getSimpleName());
  }

  /** Runs r on the event thread and rethrows what it throws. */
  static void edt(Runnable r) throws Throwable {
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

}
