/*
 * Modal Swing dialog in which the user confirms or edits the application, optional plan, library
 * list and classpath that DDBrowser guessed. The constructor only fills the text fields and list
 * models, and createDialog builds the window each time showDialog runs. showDialog then blocks
 * until OK, Cancel, Escape or the close box hides the window. The getters read the fields and
 * models directly, so they still answer after the window is disposed. The Application and Plan
 * labels turn red while their field does not point at something usable, rechecked on every edit.
 */
package com.bea.p13n.descriptor.ddbrowser;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class InitDialog {

  /**
   * Set true only by the OK button; showDialog returns it after the modal window closes.
   */
  private boolean returnValue = false;
  private JDialog dialog;

  private final JLabel appLabel = new JLabel("Application:");
  private final JLabel planLabel = new JLabel("Plan:");
  private final JLabel libLabel = new JLabel("Libraries:");
  private final JLabel cpLabel = new JLabel("ClassPath:");

  /**
   * Default label colour, restored when a field that was flagged red becomes valid again.
   */
  private final Color fgColor = appLabel.getForeground();

  private final JTextField appField = new JTextField();
  private final JTextField planField = new JTextField();

  private final JButton appButton = new JButton("Browse...");
  private final JButton planButton = new JButton("Browse...");

  private final JButton libAddButton = new JButton("Add...");
  private final JButton libRemoveButton = new JButton("Remove");
  
  private final JButton cpAddButton = new JButton("Add...");
  private final JButton cpRemoveButton = new JButton("Remove");

  private final JButton cancelButton = new JButton("Cancel");
  private final JButton okButton = new JButton("OK");

  private final DefaultListModel libModel = new DefaultListModel();
  private final DefaultListModel cpModel = new DefaultListModel();
  
  private final JList libList = new JList(libModel);
  private final JScrollPane libScroll = new JScrollPane(libList);

  private final JList cpList = new JList(cpModel);
  private final JScrollPane cpScroll = new JScrollPane(cpList);
  
  /**
   * Directory the last approved chooser ended in, shared by every Browse and Add chooser as a
   * starting point.
   */
  private File lastDir;

  public InitDialog(File application, File plan, List<File> libraries, List<File> classpath) {
    setApplication(application);
    setPlan(plan);

    for (File f : libraries) {
      libModel.addElement(f);
    }

    for (File f : classpath) {
      cpModel.addElement(f);
    }
  }

  /**
   * setVisible(true) blocks here because the dialog is modal; after dispose the fields and models
   * still hold the input for the getters.
   */
  public boolean showDialog() {
    createDialog();
    dialog.setVisible(true);
    dialog.dispose();
    dialog = null;

    return returnValue;
  }

  void createDialog() {
    dialog = new JDialog() {
      @Override
      public void setVisible(boolean v) {
        super.setVisible(v);
        if (v) {
          appField.requestFocus();
        }
      }
    };
    dialog.setModal(true);
    dialog.setTitle("ddbrowser - Configuration");

    // setup lists

    libList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    cpList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    // add components

    dialog.setLayout(new GridBagLayout());

    // Column 0 holds labels, column 1 fields and lists, column 2 buttons.
    GridBagConstraints gbc = new GridBagConstraints();

    gbc.anchor = GridBagConstraints.NORTHEAST;
    gbc.fill = GridBagConstraints.NONE;

    // labels

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 0, 5, 0);

    dialog.add(appLabel, gbc);

    gbc.gridy++;
    dialog.add(planLabel, gbc);

    gbc.gridy++;
    // Libraries spans rows 2 and 3 so the library Add and Remove buttons sit beside its list in
    // column 2; ClassPath uses rows 4 and 5 the same way.
    gbc.gridheight = 2;
    dialog.add(libLabel, gbc);

    gbc.gridy += 2;
    dialog.add(cpLabel, gbc);

    // fields

    gbc.gridheight = 1;
    
    gbc.gridy = 0;
    gbc.gridx = 1;
    // Column 1 takes all extra width, and the lists below also take all extra height through
    // weighty.
    gbc.weightx = 1;
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    dialog.add(appField, gbc);

    gbc.gridy++;
    dialog.add(planField, gbc);

    gbc.gridy++;
    gbc.weighty = 1;
    gbc.gridheight = 2;
    gbc.fill = GridBagConstraints.BOTH;
    dialog.add(libScroll, gbc);

    gbc.gridy += 2;
    dialog.add(cpScroll, gbc);

    // buttons

    gbc.weightx = 0;
    gbc.weighty = 0;

    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.gridheight = 1;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    dialog.add(appButton, gbc);

    gbc.gridy++;
    dialog.add(planButton, gbc);

    gbc.gridy++;
    dialog.add(libAddButton, gbc);

    gbc.gridy++;
    dialog.add(libRemoveButton, gbc);

    gbc.gridy++;
    dialog.add(cpAddButton, gbc);

    gbc.gridy++;
    dialog.add(cpRemoveButton, gbc);

    // dialog buttons

    gbc.anchor = GridBagConstraints.SOUTHEAST;
    gbc.fill = GridBagConstraints.NONE;

    // After the last button gridy is 5, so the panel goes in row 6, spanning all three columns and
    // anchored bottom-right.
    gbc.gridwidth = 3;

    gbc.gridx = 0;
    gbc.gridy++;

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(cancelButton);
    buttonPanel.add(okButton);
    dialog.add(buttonPanel, gbc);

    // add event handlers

    appField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      public void handleUpdate(DocumentEvent e) {
        flagAppOK();
      }
    });

    appButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A cancelled chooser returns the field's current path, so the field is rewritten with its
        // own text; if the field is blank it returns null and setApplication leaves it alone.
        setApplication(chooseFile(appField.getText(), null, true));
      }
    });

    planField.getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      public void handleUpdate(DocumentEvent e) {
        flagPlanOK();
      }
    });

    planButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The application path is the fallback start, so with an empty Plan field the chooser
        // opens next to the application.
        setPlan(chooseFile(planField.getText(), appField.getText(), false));
      }
    });

    libAddButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // On cancel choosePath returns an empty array, so nothing is added; duplicates are not
        // filtered.
        for (File f : choosePath()) {
          libModel.addElement(f);
        }
      }
    });

    libRemoveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        for (Object o : libList.getSelectedValues()) {
          libModel.removeElement(o);
        }
      }
    });
    
    cpAddButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        for (File f : choosePath()) {
          cpModel.addElement(f);
        }
      }
    });

    cpRemoveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        for (Object o : cpList.getSelectedValues()) {
          cpModel.removeElement(o);
        }
      }
    });

    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing through the window's close box counts as cancel.
        returnValue = false;
      }
    });

    ActionListener cancelListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        returnValue = false;
        dialog.setVisible(false);
      }
    };
    cancelButton.addActionListener(cancelListener);
    KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // Registered for the whole focused window, so Escape cancels wherever focus is.
    dialog.getRootPane().registerKeyboardAction(cancelListener, escape, JComponent.WHEN_IN_FOCUSED_WINDOW);

    okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        returnValue = true;
        dialog.setVisible(false);
      }
    });

    // Enter presses OK.
    dialog.getRootPane().setDefaultButton(okButton);

    // size and position the dialog

    dialog.pack();

    dialog.setLocationRelativeTo(dialog.getParent());
  }

  /**
   * Null leaves the field untouched; otherwise the text is replaced and the label rechecked.
   */
  void setApplication(File app) {
    if (app == null) {
      return;
    }
    appField.setText(app.getPath());
    flagAppOK();
  }

  void flagAppOK() {
    File appFile = getApplication();
    // Valid means an existing directory or an existing file ending in .ear; a blank field gives
    // null and is flagged red.
    boolean ok = (appFile != null) && (appFile.isDirectory() || appFile.isFile() && appFile.getName().endsWith(".ear"));
    appLabel.setForeground(ok ? fgColor : Color.RED);
  }

  void setPlan(File pln) {
    if (pln == null) {
      return;
    }
    planField.setText(pln.getPath());
    flagPlanOK();
  }

  void flagPlanOK() {
    File planFile = getPlan();
    // A blank plan is accepted because the plan is optional; otherwise it must be an existing file
    // ending in .xml.
    boolean ok = (planFile == null) || (planFile.isFile() && planFile.getName().endsWith(".xml"));
    planLabel.setForeground(ok ? fgColor : Color.RED);
  }

  /**
   * Starts in currentPath (its parent if it is a file), else altPath treated the same way, else
   * lastDir; e.g. a blank current path with altPath /d/x/app/x.ear opens /d/x/app. Returns the
   * chosen file, or on cancel the file named by currentPath, null if blank.
   */
  private File chooseFile(String currentPath, String altPath, boolean includeDirs) {
    File dir = lastDir;
    File currentFile = null;
    currentPath = currentPath.trim();
    if (currentPath.length() != 0) {
      currentFile = new File(currentPath);
      dir = currentFile.isFile() ? currentFile.getParentFile() : currentFile;
    } else {
      if ((altPath == null) || altPath.trim().length() == 0) {
        // pass - use last used
      } else {
        File altLoc = new File(altPath.trim());
        dir = altLoc.isFile() ? altLoc.getParentFile() : altLoc;
      }
    }
    JFileChooser fc = new JFileChooser(dir);
    if (includeDirs) {
      fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    }
    int retVal = fc.showOpenDialog(dialog);
    if (retVal == JFileChooser.APPROVE_OPTION) {
      lastDir = fc.getCurrentDirectory();
      return fc.getSelectedFile();
    }
    return currentFile;
  }

  private File[] choosePath() {
    // Multi-selection of files and directories starting in lastDir.
    JFileChooser fc = new JFileChooser(lastDir);
    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fc.setMultiSelectionEnabled(true);
    int retVal = fc.showOpenDialog(dialog);
    if (retVal == JFileChooser.APPROVE_OPTION) {
      lastDir = fc.getCurrentDirectory();
      return fc.getSelectedFiles();
    }
    return new File[0];
  }

  public File getApplication() {
    // Blank or whitespace-only text yields null, which flagAppOK treats as invalid and DDBrowser
    // receives as no application.
    String name = appField.getText().trim();

    if (name.length() == 0) {
      return null;
    }

    return new File(name);
  }

  public File getPlan() {
    String name = planField.getText().trim();

    if (name.length() == 0) {
      return null;
    }

    return new File(name);
  }

  public List<File> getClasspath() {
    // Copies the model in display order into a new list, which DDBrowser keeps as its classpath.
    List<File> l = new ArrayList<File>();

    Enumeration<File> e = cpModel.elements();
    while (e.hasMoreElements()) {
      l.add(e.nextElement());
    }

    return l;
  }
  
  public List<File> getLibraries() {
    List<File> l = new ArrayList<File>();

    Enumeration<File> e = libModel.elements();
    while (e.hasMoreElements()) {
      l.add(e.nextElement());
    }

    return l;
  }

  /**
   * Sends all three DocumentListener callbacks to one handleUpdate so subclasses react to any text
   * change.
   */
  private abstract static class DocumentAdapter implements DocumentListener {
    public void changedUpdate(DocumentEvent e) {
      handleUpdate(e);
    }

    public void insertUpdate(DocumentEvent e) {
      handleUpdate(e);
    }

    public void removeUpdate(DocumentEvent e) {
      handleUpdate(e);
    }

    protected abstract void handleUpdate(DocumentEvent e);
  }
  
}
