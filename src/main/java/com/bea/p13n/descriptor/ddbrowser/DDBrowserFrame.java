package com.bea.p13n.descriptor.ddbrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Deployment descriptor browser: one tree with the application, the plan and each library, every
 * descriptor opened into its XML. The plan and libraries are shown beside the application, not
 * merged into it; that is the server's work.
 */
public class DDBrowserFrame extends JFrame {

  /** An .xml file directly inside a META-INF or WEB-INF folder. */
  private static final String DESCRIPTOR = "(.*/)?(META-INF|WEB-INF)/[^/]+\\.xml";

  /** A module held as a nested archive; an exploded one is walked as a folder. */
  private static final String MODULE = ".+\\.[wjr]ar";

  /** Looked up once; all parsing happens on the event thread. */
  private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

  DDBrowserFrame(File application, File plan, List<File> libraries) {
    super("ddbrowser - " + application);

    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    root.add(archiveNode("Application: ", application));
    if (plan != null) {
      root.add(descriptorNode("Plan: " + plan, new InputSource(plan.toURI().toString())));
    }
    for (File l : libraries) {
      root.add(archiveNode("Library: ", l));
    }

    JTree tree = new JTree(root);
    tree.setRootVisible(false);
    tree.setShowsRootHandles(true);
    add(new JScrollPane(tree));

    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setSize(600, 700);
    setLocationRelativeTo(null);
  }

  /**
   * Called by DDBrowser through the class loader it built; the window outlives the caller's
   * thread.
   */
  public static void startBrowserAsync(final File application, final File plan, final List<File> libraries) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        new DDBrowserFrame(application, plan, libraries).setVisible(true);
      }
    });
  }

  /**
   * An .ear, .war or exploded folder; when it can't be read its node says why.
   */
  private static DefaultMutableTreeNode archiveNode(String kind, File file) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(kind + file);
    try {
      if (file.isDirectory()) {
        addFolder(node, file, "");
      } else {
        InputStream in = new FileInputStream(file);
        try {
          addArchive(node, new ZipInputStream(in), "");
        } finally {
          in.close();
        }
      }
    } catch (Exception e) {
      node.setUserObject(kind + file + " - " + e.getMessage());
    }
    return node;
  }

  private static void addFolder(DefaultMutableTreeNode node, File folder, String path) throws IOException {
    File[] files = folder.listFiles();
    Arrays.sort(files);
    for (File f : files) {
      String name = path + f.getName();
      if (f.isDirectory()) {
        addFolder(node, f, name + "/");
      } else if (name.matches(DESCRIPTOR) || name.matches(MODULE)) {
        InputStream in = new FileInputStream(f);
        try {
          addEntry(node, name, in);
        } finally {
          in.close();
        }
      }
    }
  }

  private static void addArchive(DefaultMutableTreeNode node, ZipInputStream zin, String path) throws IOException {
    // The parser closes what it reads, which would end the whole archive.
    InputStream entry = new FilterInputStream(zin) {
      @Override
      public void close() {
      }
    };
    for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
      if (!e.isDirectory()) {
        addEntry(node, path + e.getName(), entry);
      }
    }
  }

  private static void addEntry(DefaultMutableTreeNode node, String path, InputStream in) {
    if (path.matches(DESCRIPTOR)) {
      node.add(descriptorNode(path, new InputSource(in)));
    } else if (path.matches(MODULE)) {
      try {
        addArchive(node, new ZipInputStream(in), path + "/");
      } catch (IOException e) {
        node.add(new DefaultMutableTreeNode(path + " - " + e.getMessage()));
      }
    }
  }

  private static DefaultMutableTreeNode descriptorNode(String label, InputSource source) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(label);
    try {
      DocumentBuilder db = FACTORY.newDocumentBuilder();
      // A DOCTYPE's DTD is not fetched: there may be no network.
      db.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      node.add(elementNode(db.parse(source).getDocumentElement()));
    } catch (Exception e) {
      node.setUserObject(label + " - " + e.getMessage());
    }
    return node;
  }

  /**
   * Shows the attributes in the label; an element that holds only text shows as name = value.
   */
  private static DefaultMutableTreeNode elementNode(Element element) {
    StringBuilder label = new StringBuilder(element.getTagName());
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      Node a = attributes.item(i);
      label.append(' ').append(a.getNodeName()).append("=\"").append(a.getNodeValue()).append('"');
    }

    DefaultMutableTreeNode node = new DefaultMutableTreeNode();
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        node.add(elementNode((Element) child));
      }
    }
    String text = element.getTextContent().trim();
    if (node.isLeaf() && text.length() != 0) {
      label.append(" = ").append(text);
    }
    node.setUserObject(label.toString());
    return node;
  }

}
