/*
 * Runs a desktop HTML converter: a Swing frame previews a page laid out by the library's HTML
 * parser, and buttons render the address in the combo box to a temporary PDF or RTF file that is
 * then handed to an external viewer. All settings live in one PD4Converter instance, which loads a
 * properties file when it is built, is edited through the options dialog and is written back when
 * the window closes. main must set the static configFile before any converter is built, and
 * showGUI fixes the start-up order of construction, initGUI, loadHistory, first preview and
 * display. Loads and conversions run on worker threads that show a busy panel in the scroll pane
 * until they finish. Without the GUI, main can convert an address straight to a file or generate a
 * font properties file.
 */
package org.wellarel.pd4ml.tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

import org.wellarel.cache.ResourceCache;
import org.wellarel.font.FontCache;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.PD4MLHtmlParser;
import org.wellarel.html.doc.css.CssStyleCache;
import org.wellarel.pd4ml.PD4Constants;
import org.wellarel.pd4ml.PD4ML;
import org.wellarel.pd4ml.PD4PageMark;
import org.wellarel.pd4ml.PD4Util;
import org.wellarel.pd4ml.pdf.PD4Device;

/**
 * Main window. It also implements HyperlinkListener, so activated links passed to hyperlinkUpdate
 * become entries of the address combo box.
 */
public class PD4Browser extends JFrame implements HyperlinkListener
{
  
  protected boolean ready = false;
  
  /**
   * Static so that the static nested HtmlWidthLabel can share it with the "[ -" and "+ ]" width
   * controls built in initGUI.
   */
  private static final Font labelFont = new Font("Tahoma", Font.PLAIN, 11);

  /**
   * Editable address history. Index 0 holds the most recent entry, and loadDocument, convertToPdf
   * and convertToRtf read whichever item is selected.
   */
  private JComboBox urlCombo;
  /**
   * Built in the constructor, before initGUI runs, so the GUI code and the dialogs can read and
   * write its settings without null checks.
   */
  PD4Converter converter = null;
  
  private JLabel pictureLabel;
  
  /**
   * Set together with htmlParser in loadDocument; renderPreview returns early while this is null
   * and relies on the parser being present once it is not.
   */
  protected Document document;
  
  private PD4MLHtmlParser htmlParser;
  
  /**
   * Passed to the parser's setProfile on each load; nothing in this class sets it to true.
   */
  private boolean profiling = false;
  
  /**
   * Filled by loadProperties from "dir.tmp". While null, createTempFile uses the system default
   * temporary directory; saveProperties writes it back only when it is set.
   */
  private static String tempDir;
  
  /**
   * Set by main, from the -config argument or a default name relative to the working directory,
   * before any PD4Converter loads or saves settings.
   */
  private static File configFile = null;
  
  /**
   * Absolute candidate paths checked in this order when the file separator is "/"; the first one
   * that is an existing regular file is used.
   */
  private String[] unixPdfViewers = 
  { 
    "/usr/bin/acroread",
    "/usr/local/bin/acroread",
    "/bin/acroread",
    "/sbin/acroread",
    "/usr/X11R6/bin/acroread"
  };
  
  /**
   * Path suffixes appended to each entry of windowsProgramDirs; findExecutable tries every suffix
   * under one base directory before it moves to the next base.
   */
  private String[] windowsPdfViewers = 
  {
    "/Adobe/Reader 13.0/Reader/AcroRd32.exe",
    "/Adobe/Reader 12.0/Reader/AcroRd32.exe",
    "/Adobe/Reader 11.0/Reader/AcroRd32.exe",
    "/Adobe/Reader 10.0/Reader/AcroRd32.exe",
    "/Adobe/Reader 9.0/Reader/AcroRd32.exe",
    "/Adobe/Reader 8.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat Reader DC/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 13.0/Acrobat/Acrobat.exe",
    "/Adobe/Acrobat 12.0/Acrobat/Acrobat.exe",
    "/Adobe/Acrobat 11.0/Acrobat/Acrobat.exe",
    "/Adobe/Acrobat 10.0/Acrobat/Acrobat.exe",
    "/Adobe/Acrobat 9.0/Acrobat/Acrobat.exe",
    "/Adobe/Acrobat 13.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 12.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 11.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 10.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 9.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 9.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 8.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 7.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 6.0/Reader/AcroRd32.exe",
    "/Adobe/Acrobat 5.0/Reader/AcroRd32.exe",
  };
  
  /**
   * Base directories searched in this order for the PDF viewer when the file separator is a
   * backslash.
   */
  private String[] windowsProgramDirs = 
  { 
    "C:/Program Files",
    "C:/Programme",
    "C:/Program Files (x86)",
    "C:/Programme (x86)",
    "D:/Program Files",
    "D:/Programme",
    "D:/Program Files (x86)",
    "D:/Programme (x86)"
  };
  
  /**
   * Candidate RTF viewer paths for systems whose file separator is "/".
   */
  private String[] unixRtfViewers = 
  {
    "/usr/local/bin/openoffice"
  };
  
  /**
   * Suffixes combined with windowsRtfDirs; the last one only resolves under the two system
   * directories at the end of that list.
   */
  private String[] windowsRtfViewers = 
  {
    "/Microsoft Office/OFFICE19/winword.exe",
    "/Microsoft Office/OFFICE18/winword.exe",
    "/Microsoft Office/OFFICE17/winword.exe",
    "/Microsoft Office/OFFICE16/winword.exe",
    "/Microsoft Office/OFFICE15/winword.exe",
    "/Microsoft Office/OFFICE14/winword.exe",
    "/Microsoft Office/OFFICE13/winword.exe",
    "/Microsoft Office/OFFICE12/winword.exe",
    "/Microsoft Office/OFFICE11/winword.exe",
    "/system32/write.exe"
  };
  
  /**
   * Same bases as windowsProgramDirs plus two system directories, so that "C:/windows" +
   * "/system32/write.exe" can be found when no other suffix matches.
   */
  private String[] windowsRtfDirs = 
  { 
    "C:/Program Files",
    "C:/Programme",
    "C:/Program Files (x86)",
    "C:/Programme (x86)",
    "D:/Program Files",
    "D:/Programme",
    "D:/Program Files (x86)",
    "D:/Programme (x86)",
    "C:/windows",
    "D:/windows"
  };
  
  /**
   * Cleared just before the options dialog opens and set by applyOptions when patch rendering, the
   * proxy host or the proxy port changes; the menu handler reloads the document only when it is
   * set.
   */
  protected boolean optionsChanged = false;

  /**
   * Shows the width that renderPreview last used for layout.
   */
  HtmlWidthLabel htmlWidthLabel;

  /**
   * Its viewport width is the HTML layout width for the preview and for conversions, and its
   * viewport is swapped between pictureLabel and busyPanel by IndeterminateRunner.
   */
  JScrollPane scrollPane;
  
  /**
   * Copies history.0 to history.9 into the combo at the same positions and stops at the first
   * missing key, so a gap at history.3 hides history.4 onwards. When history.0 is missing, one
   * built-in start entry is inserted instead. Needs urlCombo, so it must run after initGUI.
   */
  private void loadHistory()
  {
    // Ten entries, matching the ten that exitApplication writes back.
    for (int i = 0; i < 10; i++)
    {
      String historyItem = converter.properties.getProperty("history."+i);
      if (historyItem != null)
      {
        urlCombo.insertItemAt(historyItem, i);
      }
      else
      {
        if (i == 0)
        {
          urlCombo.insertItemAt("http://converter.example/", 0);
        }
        break;
      }
    }
  }
  
  public PD4Browser()
  {
    // The converter loads the configuration file here, so configFile must already be set; both
    // viewer paths are then replaced by findExecutable's result, which can be null and overrides
    // the field defaults.
    super();
    
    // reading configuration:
    converter = new PD4Converter();
    
    // replacing pdf viewer settings with the file found:
    String viewerCache = converter.properties.getProperty("viewer.executeble");
    // The cached path from a previous run is checked first; a null result leaves the viewer unset,
    // and convertToPdf then asks the user through browseViewer.
    converter.pdfViewerExe = 
      findExecutable(viewerCache, windowsProgramDirs, windowsPdfViewers, unixPdfViewers);
    
    // replacing rtf viewer settings with the file found:
    String viewerRtfCache = converter.properties.getProperty("viewer.rtf.executeble");
    converter.rtfViewerExe = 
      findExecutable(viewerRtfCache, windowsRtfDirs, windowsRtfViewers, unixRtfViewers);
  }
  
  
  /**
   * Returns the cached path when it still names an existing file, otherwise the first existing
   * candidate for the platform chosen by the file separator, "open" for an unknown separator, or
   * null. For the RTF lists, "C:/windows" + "/system32/write.exe" gives
   * "C:/windows/system32/write.exe"; the outer loop walks base directories, so an earlier base
   * with any matching suffix beats a later base with an earlier suffix.
   */
  private String findExecutable(
    String preCachedFullPath, String[] windowsProgramDirs, 
    String[] windowsPrograms, String[] unixPrograms)
  {
    // if config contains a correct result of a previous search -
    // cheking it forst:
    File preCachedFile = preCachedFullPath == null ? null : new File(preCachedFullPath);
    // All four conditions are needed: an empty string or a directory must not count as a found
    // executable, and the null check guards the File calls.
    if (preCachedFullPath != null 
            && preCachedFullPath.length() != 0 
            && preCachedFile.exists() 
            && preCachedFile.isFile())
    {
      return preCachedFullPath;
    }
    
    // branching on system:
    String fs = System.getProperty("file.separator");
    // A backslash separator selects the Windows search, "/" the Unix one.
    if (fs.equals("\\")) // windows
    {
      // searching for the viewer in default dirs:
      for (int i = 0; i < windowsProgramDirs.length; i++)
      {
        String dir = windowsProgramDirs[i];
        for (int k = 0; k < windowsPrograms.length; k++)
        {
          String pdfViewerPathDefault = dir + windowsPrograms[k];
          File pdfViewerDefFile = new File(pdfViewerPathDefault);
          if (pdfViewerDefFile.exists() && pdfViewerDefFile.isFile())
          {
            return pdfViewerPathDefault;
          }
        }
      }
    }
    else if (fs.equals("/")) // unix
    {
      // searching for the viewer in default location:
      for (int i = 0; i < unixPrograms.length; i++)
      {
        String pdfViewerPathDefault = unixPrograms[i];
        File pdfViewerDefFile = new File(pdfViewerPathDefault);
        if (pdfViewerDefFile.exists() && pdfViewerDefFile.isFile())
        {
          return pdfViewerPathDefault;
        }
      }
    }
    else 
    {
      // unknown fs. trying system's open function:
      return "open";
    }
    
    // nothing found:
    return null;
  }
  
  /**
   * Formats a colour as "#rrggbb" with each channel padded to two lowercase hex digits, so red
   * 255, green 8, blue 0 gives "#ff0800". Color.decode reads this form back in loadProperties and
   * applyOptions. Alpha is dropped.
   */
  private static String toHexColor(Color src)
  {
    String result = "#";
    String c;
    c = Integer.toHexString(src.getRed());
    // toHexString gives a single digit for values below 16, so 8 becomes "08" to keep six digits.
    if (c.length() < 2) c = "0" + c;
    result += c;
    c = Integer.toHexString(src.getGreen());
    if (c.length() < 2) c = "0" + c;
    result += c;
    c = Integer.toHexString(src.getBlue());
    if (c.length() < 2) c = "0" + c;
    result += c;
    return result;
  }
  

  /**
   * Builds the whole window: the address bar with GO, PDF and RTF buttons, the menus, the
   * scrolling preview with its ruler, the width controls, the busy panel, the size and position,
   * and the resize listener. Any exception is printed to stderr instead of being thrown, so
   * showGUI carries on with whatever was built. Must run after the constructor, because it reads
   * window bounds from converter.
   */
  public void initGUI()
  {
    try
    {
      // initializing window:
      addWindowListener(new WindowAdapter() 
      {
        // Closing the window goes through exitApplication so that history and settings are saved
        // before the JVM exits.
        public void windowClosing(WindowEvent e) 
        {
          exitApplication();
        }
      });
      setTitle("PD4ML Converter"); 
      
      // url and go:
      urlCombo = new JComboBox();
      // Selection changes and finished edits both arrive here and are told apart by their action
      // command in onUrlChanged.
      urlCombo.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onUrlChanged(e);
        }
      });
      urlCombo.getEditor().getEditorComponent().addFocusListener(new FocusListener()
      {
        public void focusGained(FocusEvent e)
        {
          // The default combo editor is a JTextField; selecting its whole text on focus lets a
          // newly typed address replace the old one.
          JTextField field = (JTextField)urlCombo.getEditor().getEditorComponent();
          field.selectAll();
        }
        public void focusLost(FocusEvent e)
        {
        }
      });
      {
        JButton button = new JButton();
        button.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            onGoClicked(e);
          }
        });
        JButton buttonPdf = new JButton();
        buttonPdf.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            onPdfClicked(e);
          }
        });
        JButton buttonRtf = new JButton();
        buttonRtf.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            onRtfClicked(e);
          }
        });
        
        JPanel panel = new JPanel(new GridBagLayout());
        getContentPane().setLayout(new BorderLayout());

        urlCombo.setEditable(true);
        urlCombo.setAutoscrolls(true);
        // Only the combo column has weightx 1.0, so it takes up all extra width while the three
        // buttons keep their 60 by 22 size.
        panel.add(urlCombo, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 5, 0), 0, 0));

        button.setText("GO");
        button.setPreferredSize(new Dimension(60, 22));
        panel.add(button, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5,
                5, 0), 0, 0));

        buttonPdf.setText("PDF");
        buttonPdf.setPreferredSize(new Dimension(60, 22));
        panel.add(buttonPdf, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5,
                5, 0), 0, 0));

        buttonRtf.setText("RTF");
        buttonRtf.setPreferredSize(new Dimension(60, 22));
        panel.add(buttonRtf, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5,
                5, 5), 0, 0));
        
        // The string "North" is the BorderLayout.NORTH constraint.
        getContentPane().add("North", panel);
      }

      {
        JMenuBar mainMenu = new JMenuBar();
        {
          JMenu menu = new JMenu();
          menu.setText("File");
          menu.setVisible(true);
          mainMenu.add(menu);
          
          JMenuItem item = new JMenuItem();
          item.setText("Open local file...");
          item.setVisible(true);
          // Menu bars lay out their items themselves, so these bounds have no lasting effect on
          // the item's position.
          item.setBounds(new Rectangle(5, 5, 100, 30));
          item.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              browseOpenFile();
            }
          });
          menu.add(item);
          
          JSeparator separator = new JSeparator();
          separator.setLayout(null);
          separator.setVisible(true);
          separator.setBounds(new Rectangle(5, 5, 100, 80));
          menu.add(separator);
          
          JMenuItem itemExit = new JMenuItem();
          itemExit.setText("Exit");
          itemExit.setVisible(true);
          itemExit.setBounds(new Rectangle(5, 5, 100, 30));
          itemExit.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              exitApplication();
            }
          });
          menu.add(itemExit);
        }
        {
          JMenu menu = new JMenu();
          menu.setText("Edit");
          menu.setVisible(true);
          mainMenu.add(menu);

          JMenuItem item = new JMenuItem();
          item.setText("Options...");
          item.setVisible(true);
          item.setBounds(new Rectangle(5, 5, 100, 16));
          item.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              // Cleared first so that only changes made in this dialog session lead to a reload.
              optionsChanged = false;
              PD4BrowserOptions options = new PD4BrowserOptions(PD4Browser.this);
              options.setResizable(false);
              options.setModal(true);
              // Older JVMs get a manual centring: on a 1920 by 1080 screen a 500 by 400 dialog
              // lands at (710, 340).
              if (PD4Device.isVersionOlder14()) {
                Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension optDim = options.getSize();
                options.setLocation((screenDim.width-optDim.width)/2, (screenDim.height-optDim.height)/2);
              } else {
                Frame[] fr = Frame.getFrames();
                // Frame.getFrames lists the application's frames; the first one is used as the
                // anchor for centring.
                options.setLocationRelativeTo(fr[0]);
              }
              // show on a modal dialog blocks until it is closed, so the optionsChanged check
              // below sees the effect of Apply or OK.
              options.show();
              if (optionsChanged)
              {
                // Options that change how pages are fetched or drawn only take effect after a new
                // parse, so the current address is loaded again.
                loadInBackground();
              }
            }
          });
          menu.add(item);
        }
        {
          JMenu menu = new JMenu();
          menu.setText("About");
          menu.setVisible(true);
          mainMenu.add(menu);

          JMenuItem item = new JMenuItem();
          item.setText("About...");
          item.setVisible(true);
          item.setBounds(new Rectangle(5, 5, 100, 16));
          item.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              PD4BrowserAbout about = new PD4BrowserAbout(PD4Browser.this);
              about.setResizable(false);
              about.setModal(true);
              if (PD4Device.isVersionOlder14()) {
                Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
                Dimension optDim = about.getSize();
                about.setLocation((screenDim.width-optDim.width)/2, (screenDim.height-optDim.height)/2);
              } else {
                Frame[] fr = Frame.getFrames();
                about.setLocationRelativeTo(fr[0]);
              }
              about.show();
            }
          });
          menu.add(item);
        }
        setJMenuBar(mainMenu);
      }
      
      // Holds the rendered preview as an icon; the vertical scrollbar is always shown and the
      // horizontal one never, because the layout width is the viewport width.
      pictureLabel = new ScrollablePicture(this);
      pictureLabel.setBackground(Color.white);
      scrollPane = new JScrollPane(
        pictureLabel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, 
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.setOpaque(false);
      pictureLabel.setOpaque(true);
      // The ruler sits in the column header, so it scrolls horizontally with the content and its
      // pixel marks line up with the HTML width.
      Rule rule = new Rule();
      scrollPane.setColumnHeaderView(rule);
      // A 5 pixel empty gap outside the shadow border separates the preview from the window edges.
      scrollPane.setBorder(new CompoundBorder(new EmptyBorder(5,5,5,5), new ShadowBorder()));
      getContentPane().add("Center", scrollPane);
      
      // preview width adjustment:
      {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
        htmlWidthLabel = new HtmlWidthLabel();
        panel.add(htmlWidthLabel);
      
        JLabel subtractWidthLabel = new JLabel();
        subtractWidthLabel.setText("[ -");
        subtractWidthLabel.setPreferredSize(new java.awt.Dimension(16, 17));
        subtractWidthLabel.setBorder(new EmptyBorder(0,0,7,0));
        subtractWidthLabel.setFont(labelFont);
        // This listener has no bounds methods of its own, so getBounds and setBounds act on the
        // enclosing frame: each click narrows the whole window by one pixel, down to 100, and
        // componentResized then lays the page out again at the new viewport width.
        subtractWidthLabel.addMouseListener(new MouseListener()
        {
          public void mouseClicked(MouseEvent e)
          {
            Rectangle r = getBounds();
            r.width--;
            // Lower limit keeps the frame from shrinking to an unusable width through repeated
            // clicks.
            if (r.width < 100) r.width = 100;
            setBounds(r);
          }
          public void mouseExited(MouseEvent arg0)
          {
          }
          public void mouseEntered(MouseEvent arg0)
          {
          }
          public void mousePressed(MouseEvent arg0)
          {
          }
          public void mouseReleased(MouseEvent arg0)
          {
          }
        });
        panel.add(subtractWidthLabel);

        JLabel addWidthLabel = new JLabel();
        addWidthLabel.setText("+ ]");
        addWidthLabel.setPreferredSize(new java.awt.Dimension(16, 17));
        addWidthLabel.setBorder(new EmptyBorder(0,0,7,0));
        addWidthLabel.setFont(labelFont);
        addWidthLabel.addMouseListener(new MouseListener()
        {
          // Widens the frame by one pixel per click with no upper limit; the resize listener
          // re-renders at the new width.
          public void mouseClicked(MouseEvent arg0)
          {
            Rectangle r = getBounds();
            r.width++;
            setBounds(r);
          }
          public void mouseExited(MouseEvent arg0)
          {
          }
          public void mouseEntered(MouseEvent arg0)
          {
          }
          public void mousePressed(MouseEvent arg0)
          {
          }
          public void mouseReleased(MouseEvent arg0)
          {
          }
        });
        panel.add(addWidthLabel);
        getContentPane().add(panel, BorderLayout.SOUTH);
      }
      
      // setting up loading pane:
      {
          // Swapped into the scroll pane by IndeterminateRunner while a load or conversion runs;
          // the animated icon is loaded from the classpath.
          busyPanel = new JPanel();
          busyPanel.setBackground(Color.white);
          busyPanel.setLayout(new BorderLayout());
          java.net.URL imgURL = getClass().getResource("/resources/icons/busy.gif");
          ImageIcon icon = new ImageIcon(imgURL);
          busyPanel.add(new JLabel(icon), BorderLayout.CENTER);
      }
      
      // finally set size and location of the window:
      setSize(new Dimension(converter.windowWidth, converter.windowHeight));
      int x, y;
      // -1 in either coordinate is the "never saved" value from PD4Converter; any other value
      // restores the saved position.
      if (converter.windowX != -1 && converter.windowY != -1)
      {
        x = converter.windowX;
        y = converter.windowY;
      }
      else
      {
        // setting the initial location to be centered in the default screen:
        GraphicsDevice fullscreen = 
          GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        // Centres on the default screen: a 1920 by 1080 screen at origin and the default 780 by
        // 580 window give x = 570 and y = 250.
        GraphicsConfiguration config = fullscreen.getDefaultConfiguration();
        Rectangle screen = config.getBounds();
        x = screen.x + (screen.width - converter.windowWidth)/2;
        y = screen.y + (screen.height - converter.windowHeight)/2;
      }
      setLocation(x, y);
      
      // Each resize starts a new thread that lays out again at the new viewport width. Rapid
      // resizes run their layouts one after another.
      addComponentListener(new ComponentAdapter()
      {
        // Every resize, including the width controls' one-pixel steps, schedules a new layout off
        // the event thread.
        public void componentResized(ComponentEvent e)
        {
          // re-layouting the preview for the new width:
          new Thread(new Runnable()
          {
            public void run()
            {
              renderPreview();
            }
          }).start();
        }
      });
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
  }
  
  /**
   * Fixed-size label in the bottom bar; renderPreview updates it before checking for a document,
   * so it shows the width even when nothing is loaded.
   */
  static class HtmlWidthLabel extends JLabel
  {
    public HtmlWidthLabel()
    {
      setPreferredSize(new java.awt.Dimension(150, 16));
      setBorder(new EmptyBorder(0,2,8,0));
      setFont(labelFont);
    }
    public void setHtmlWidth(int width)
    {
      setText("HTML WIDTH: "+width+"px");
    }
  }

  
  /**
   * Opens a chooser in the last directory used, limited by HtmlFilter to folders and HTML or SVG
   * files. On approval it remembers the directory for the next call and the next config save, then
   * adds the file's "file:" URL to the combo and selects it.
   */
  protected void browseOpenFile()
  {
    final JFileChooser fc = new JFileChooser(converter.openLocalFileDir);
    fc.setFileFilter(new HtmlFilter(this));
    int result = fc.showOpenDialog(this);
    if (result == JFileChooser.APPROVE_OPTION )
    {
      converter.openLocalFileDir = fc.getCurrentDirectory();
      File file = fc.getSelectedFile();
      try
      {
        // Passing true selects the entry, which raises the combo's action event and so reaches
        // onUrlChanged.
        selectUrl(file.toURL().toString(), true);
      }
      catch (MalformedURLException mfe)
      {
        mfe.printStackTrace();
      }
    }
  }
  
  /**
   * Saves up to the first ten combo entries as history.0 onward, so the most recent address is
   * stored as history.0. The frame bounds and the current viewport width go to saveProperties,
   * which stores that width as userSpace.width, and then the JVM exits, ending any running worker
   * thread.
   */
  protected void exitApplication()
  {
    for (int i = 0; i < 10 && i < urlCombo.getItemCount(); i++)
    {
      String item = urlCombo.getItemAt(i).toString();
      converter.properties.setProperty("history."+i, item);
    }
    converter.saveProperties(getBounds(), scrollPane.getViewport().getWidth());
    System.exit(0);
  }

  /**
   * Handles the two action commands of an editable JComboBox: "comboBoxChanged" after a selection
   * and "comboBoxEdited" after Enter in the editor.
   */
  protected void onUrlChanged(ActionEvent event)
  {
    if ("comboBoxChanged".equals(event.getActionCommand()))
    {
      int i = urlCombo.getSelectedIndex();
      // Moves the chosen entry to the front, so selecting index 3 puts it at 0 and shifts the
      // former entries 0 to 2 down by one. Index 0 needs no move and -1 means the text is not in
      // the list.
      if (i > 0)
      {
        String item = (String)urlCombo.getSelectedItem();
        urlCombo.removeItemAt(i);
        urlCombo.insertItemAt(item, 0);
        urlCombo.setSelectedIndex(0);
        urlCombo.repaint();
      }
      // Runs for every selection change, whether or not the entry moved.
      loadInBackground();
    }
    else if ("comboBoxEdited".equals(event.getActionCommand()))
    {
      String item = (String)urlCombo.getSelectedItem();
      // reomoveing item if exists in history:
      int index = urlCombo.getSelectedIndex();
      // An empty edit is ignored; otherwise the text is normalised, removed from other history
      // positions, checked as a URL and added to the list.
      if (item.length() > 0)
      {
        if (!item.startsWith("http://") && !item.startsWith("https://") && !item.startsWith("file:"))
        {
          item = "http://"+item;
          JTextField editor = (JTextField)urlCombo.getEditor().getEditorComponent();
          editor.setText(item);
          urlCombo.repaint();
        }
        // Backslashes in file addresses become slashes, so "file:C:\docs\a.html" turns into
        // "file:C:/docs/a.html".
        if (item.startsWith("file:") && item.indexOf('\\') > 0)
        {
          item = item.replace('\\', '/');
          JTextField editor = (JTextField)urlCombo.getEditor().getEditorComponent();
          editor.setText(item);
          urlCombo.repaint();
        }
   
        // if the switched to entry exists somewhere else
        // within history - removing it:
        for (int i = 0; i < urlCombo.getItemCount(); i++)
        {
          // Skips the edited entry's own slot and removes only the first other copy, which keeps
          // the history free of duplicates as long as it was free of them before.
          if (i == index) continue;
          String anotherItem = (String)urlCombo.getItemAt(i);
          if (item.equals(anotherItem))
          {
            urlCombo.removeItemAt(i);
            break;
          }
        }

        // setting the url:
        try
        {
          // The URL constructor serves as a syntax check; a malformed address leaves the history
          // as it is. selectUrl with false adds the entry at the front without selecting it, and
          // this branch does not itself start a load.
          new URL(item);
          selectUrl(item, false);
        }
        catch (MalformedURLException mue)
        {
          return;
        }
      }
    }
  }

  
  private void loadUrl(String loadUrl)
  {
    // Selecting the entry lets the combo's action listener start the load.
    selectUrl(loadUrl,true);
  }
  
  protected void onGoClicked(ActionEvent event)
  {
    // Reloads whatever the combo currently shows.
    loadInBackground();
  }
  
  
  protected void onPdfClicked(ActionEvent event)
  {
    // The conversion runs on a worker thread while the busy panel replaces the preview.
    new IndeterminateRunner(new IndeterminateOperation(){
      public void run()
      {
        convertToPdf();
      }      
    });    
  }
  
  protected void onRtfClicked(ActionEvent event)
  {
    new IndeterminateRunner(new IndeterminateOperation(){
      public void run()
      {
        convertToRtf();
      }      
    });    
  }
  
  /**
   * Renders the selected address to a temporary PDF at the preview's width and opens it. When no
   * viewer path points to an existing file, the user is asked to pick one; if that is cancelled,
   * the PDF is written but not opened. I/O failures are printed and do not reach the caller.
   */
  protected void convertToPdf()
  {
    String item = (String)urlCombo.getSelectedItem();
    if (item != null && item.length() > 0)
    {
      // Same scheme completion as onUrlChanged, also written back into the editor so the user sees
      // the address that was used.
      if (!item.startsWith("http://") && !item.startsWith("https://") && !item.startsWith("file:"))
      {
        item = "http://"+item;
        JTextField editor = (JTextField)urlCombo.getEditor().getEditorComponent();
        editor.setText(item);
        urlCombo.repaint();
      }

      try
      {
        File file;
        // The "pd4ml" prefix and ".pdf" suffix get a unique generated name; a configured dir.tmp
        // overrides the system temporary directory.
        if (tempDir == null) file = File.createTempFile("pd4ml", ".pdf");
        else file = File.createTempFile("pd4ml", ".pdf", new File(tempDir));
        // The file lasts until the JVM exits, so the external viewer can still open it after this
        // method returns.
        file.deleteOnExit();
        // Using the viewport width makes the PDF break lines the same way as the on-screen
        // preview.
        converter.renderPdf(item, file, scrollPane.getViewport().getWidth(), false);

        String pdfPath = file.getAbsolutePath();
        if (converter.pdfViewerExe == null || !new File(converter.pdfViewerExe).exists())
        {
          browseViewer(false);
        }
        // Checked again because browseViewer may just have set a path, or may have been cancelled.
        if (converter.pdfViewerExe != null && new File(converter.pdfViewerExe).exists())
        {
          // exec(String) splits this line on whitespace, so an empty viewerParams only adds spaces
          // that disappear in tokenising.
          String command = 
            converter.pdfViewerExe + " "
            + converter.viewerParams + " "
            + pdfPath;
          Runtime.getRuntime().exec(command);
        }
      }
      catch (java.io.IOException ioe)
      {
        ioe.printStackTrace(System.err);
      }
    }
  }

  /**
   * Same flow as convertToPdf, but renderPdf is asked for RTF output and the RTF viewer path is
   * used. Both viewers share viewerParams.
   */
  protected void convertToRtf()
  {
    String item = (String)urlCombo.getSelectedItem();
    if (item != null && item.length() > 0)
    {
      if (!item.startsWith("http://") && !item.startsWith("https://") && !item.startsWith("file:"))
      {
        item = "http://"+item;
        JTextField editor = (JTextField)urlCombo.getEditor().getEditorComponent();
        editor.setText(item);
        urlCombo.repaint();
      }

      try
      {
        File file;
        if (tempDir == null) file = File.createTempFile("pd4ml", ".rtf");
        else file = File.createTempFile("pd4ml", ".rtf", new File(tempDir));
        file.deleteOnExit();
        // The true flag makes renderPdf switch the library's output format to RTF while using the
        // same page settings.
        converter.renderPdf(item, file, scrollPane.getViewport().getWidth(), true);

        String pdfPath = file.getAbsolutePath();
        if (converter.rtfViewerExe == null || !new File(converter.rtfViewerExe).exists())
        {
          browseViewer(true);
        }
        if (converter.rtfViewerExe != null && new File(converter.rtfViewerExe).exists())
        {
          String command = 
            converter.rtfViewerExe + " "
            + converter.viewerParams + " "
            + pdfPath;
          Runtime.getRuntime().exec(command);
        }
      }
      catch (java.io.IOException ioe)
      {
        ioe.printStackTrace(System.err);
      }
    }
  }
  

  /**
   * Parses and previews the current address on a worker thread, with the busy panel shown
   * meanwhile.
   */
  protected void loadInBackground()
  {
    new IndeterminateRunner(new IndeterminateOperation(){
      public void run()
      {
        loadDocument();
      }      
    });    
  }
  
  /**
   * Applies proxy settings, normalises the selected address, parses it into a Document with the
   * configured fonts and extra style, then lays it out and paints it with renderPreview. An empty
   * selection does nothing.
   */
  protected void loadDocument()
  {
    // setting proxy:
    if (converter.proxyHost != null && converter.proxyHost.length() != 0 && converter.proxyPort != 0) 
    {
      // Proxy settings are JVM-wide system properties and stay in force for later connections.
      // Older JVMs read the unprefixed keys, newer ones the "http."-prefixed keys. No proxy is set
      // unless both host and a non-zero port are given.
      if (PD4Device.isVersionOlder14()) {
        System.getProperties().setProperty("proxySet", "true");
        System.getProperties().setProperty("proxyHost", converter.proxyHost);
        System.getProperties().setProperty("proxyPort", ""+converter.proxyPort);
      } else {
        System.getProperties().setProperty("http.proxySet", "true");
        System.getProperties().setProperty("http.proxyHost", converter.proxyHost);
        System.getProperties().setProperty("http.proxyPort", ""+converter.proxyPort);
      }
    }
    
    String item = (String)urlCombo.getSelectedItem();
    if (item != null && item.length() > 0)
    {
      if (!item.startsWith("http://") && !item.startsWith("https://") && !item.startsWith("file:"))
      {
        item = "http://"+item;
        // The completed address is put into the history and selected.
        selectUrl(item, true);
      }
      
      URL url = null;
      try
      {
        url = new URL(item);
      }
      catch (MalformedURLException mue)
      {
        mue.printStackTrace(System.err);
        // A malformed address at this point ends the whole application with exit status 1.
        System.exit(1);
      }

      // A blank font directory is passed as null rather than as an empty or space-only path.
      String ttfFontsDir = null;
      if (converter.ttfFontsDir != null 
       && converter.ttfFontsDir.trim().length() > 0 )
      {
        ttfFontsDir = converter.ttfFontsDir;
      }

      htmlParser = new PD4MLHtmlParser(
        url, ttfFontsDir, converter.serifFont, converter.sansSerifFont, converter.monospaceFont, 
        false, null, null, converter.debugInfo, null, null, -1.0, converter.pdfa);
      // Profiling is off by default; when on, the profile calls in renderPreview mark layout and
      // paint times.
      htmlParser.setProfile(profiling);
      // The user's extra CSS is added as one additional style sheet; null means none is
      // configured.
      if (converter.extraStyle != null)
      {
        PD4MLHtmlParser.AdditionalStyle[] moreStyles = new PD4MLHtmlParser.AdditionalStyle[1];
        moreStyles[0] = new PD4MLHtmlParser.AdditionalStyle(converter.extraStyle, true);
        htmlParser.setMoreStyles(moreStyles);
      }
      // The document is only parsed here; splitting, post-parsing and layout happen in
      // renderPreview, which resize events also call.
      document = htmlParser.buildDocument(null);
      
      renderPreview();
    }
  }

  /**
   * Finds the first entry equal to item, or inserts item at index 0 when it is absent. Only when
   * compareToOriginal is true is the entry selected, which raises the combo's action event; with
   * false the list changes without starting anything.
   */
  void selectUrl(String item, boolean compareToOriginal)
  { 
    ComboBoxModel model = urlCombo.getModel();
    int index = -1;
    for (int i = 0; i < model.getSize(); i++)
    {
      String anotherItem = (String)model.getElementAt(i);
      if (item.equals(anotherItem))
      {
        index = i;
        break;
      }
    }
    if (index == -1)
    {
      urlCombo.insertItemAt(item, 0);
      index = 0;
    }
    if (compareToOriginal && index != -1)
    {
      urlCombo.setSelectedIndex(index);
    }
  }
  

  
  /**
   * Synchronized on the frame, so resize threads and loads never lay out the shared Document
   * concurrently. Lays the document out at the viewport width, paints it into an off-screen image
   * on a white background and shows that image in pictureLabel. Returns after updating the width
   * label when nothing is loaded.
   */
  final synchronized void renderPreview()
  {
    long ms = System.currentTimeMillis();
    int newHtmlWidth = scrollPane.getViewport().getWidth();
    htmlWidthLabel.setHtmlWidth(newHtmlWidth);
    if (document == null) return;
    
    // Splitting and post-parsing run before every layout, including repeated ones for the same
    // document after resizes.
    document.splitContentElementsByScriptGroups();
    document.postParse(0);

    document.layout(newHtmlWidth);
    int mdocheight = document.getHeight();
    int scrollPaneHeight = scrollPane.getViewport().getHeight();
    // The image is at least as tall as the viewport so the white background fills the visible
    // area: a 1200 pixel document in a 500 pixel viewport gives 1200, a 300 pixel one gives 500.
    int imageHeight = mdocheight > scrollPaneHeight? mdocheight: scrollPaneHeight;
    // Upper limit on image height; a 45000 pixel document is cut to 30000 and the rest is not
    // shown.
    if (imageHeight > 30000) imageHeight = 30000;
    
    BufferedImage image = new BufferedImage(newHtmlWidth, imageHeight, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics g = image.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, newHtmlWidth, imageHeight);
    
    // The clip rectangle covers the whole image, so the entire layout down to the cap is painted.
    document.paint(0, 0, new Rectangle(0, 0, newHtmlWidth, imageHeight), g);
    // Replacing the icon changes the label's preferred size, which sets the scroll range for the
    // new image.
    pictureLabel.setIcon(new ImageIcon(image));
    htmlParser.profile("layouted");
    repaint();
    htmlParser.profile("painted");
    
    // Timing covers splitting, layout, painting and the repaint request.
    if (document.isDebugOn())
    {
      long found = System.currentTimeMillis() - ms;
      System.out.println("done in "+found+"ms.");
    }
    boolean doNotUseCache = false;
    try
    {
      // The cache switch is a JVM system property; only a value equal to "false", ignoring case,
      // disables it, and any error while reading it leaves caching on.
      if ("false".equalsIgnoreCase(System.getProperty("pd4ml.cache.enable", "true")))
      {
        doNotUseCache = true;
      }
    }
    catch (Throwable th)
    {
    }
    if (doNotUseCache)
    {
      // With caching off, the three shared caches are emptied after each preview so the next load
      // fetches resources, styles and fonts again.
      ResourceCache.clearCache();
      CssStyleCache.clearCache();
      FontCache.clearCache();
    }
  }

  
  /**
   * Accepts "-configure.fonts dir [propsFile]", "-config file", then an address and an output file
   * as the first two other arguments. Font configuration ends the run; an address alone opens the
   * GUI on it, no address opens an empty GUI, and address plus output file converts without a GUI.
   */
  public static void main( String[] args )
  {
    String url = null;
    String outputFile = null;
    String userPropsFile = null;
    String paramFontsDir = null;
    String fontPropsFile = null;
    for (int i = 0; i < args.length; i++)
    {
      if ("-configure.fonts".equals(args[i]))
      {
        // The flag needs a directory after it; when it is the last argument the run ends with a
        // message.
        if (++i == args.length)
        {
          System.out.println("invalid parameters. using default properties file location");
          return;
        }
        paramFontsDir = args[i];
        // The properties file name is optional; when absent, fontPropsFile stays null.
        if (++i < args.length) 
        {
          fontPropsFile = args[i];
        }
        // Everything after the font arguments is ignored, including a later -config.
        break;
      }
      if ("-config".equals(args[i]))
      {
        // A trailing -config with no file name also ends the run.
        if (++i == args.length)
        {
          System.out.println("invalid parameters. using default properties file location");
          return;
        }
        userPropsFile = args[i];
      }
      else if (url == null)
      {
        url = args[i];
      }
      else if (outputFile == null)
      {
        outputFile = args[i];
      }
    }
    if (userPropsFile != null)
    {
      configFile = new File(userPropsFile);
    }
    else
    {
      // Default configuration file, relative to the working directory.
      configFile = new File("pd4browser.properties");
    }
    
    // preprocess fonts:
    if (paramFontsDir != null)
    {
      // Writes a font properties file for the directory; an I/O failure is printed and ends the
      // run.
      try
      {
        PD4Util.generateFontPropertiesFile(paramFontsDir, fontPropsFile);
      }
      catch (java.io.IOException ioe)
      {
        ioe.printStackTrace(System.err);
        return;
      }
      // An existing configuration is left unchanged; only a missing one is created with the font
      // directory.
      if (!configFile.exists())
      {
        // if properties file was not there - creating it with specified dir:
        PD4Converter cc = new PD4Converter();
        // This converter has just loaded defaults, since the file does not exist yet.
        cc.ttfFontsDir = paramFontsDir;
        // Rectangle arguments are x, y, width, height, so the saved window is at (850, 600) with
        // size 100 by 100; 800 becomes userSpace.width.
        Rectangle r = new Rectangle(850, 600, 100, 100);
        cc.saveProperties(r, 800);
      }
      System.out.println("done.");
      
      return;
    }
    
    // An output file without an address cannot occur, because the first free argument always
    // becomes the address.
    if (url == null && outputFile == null)
    {
      showGUI(null);
    }
    else if (url != null && outputFile == null)
    {
      showGUI(url);
    }
    else
    {
      // Batch mode: width -1 makes renderPdf use userSpace.width from the configuration, and the
      // process exits with status 0 even when conversion failed.
      PD4Converter cc = new PD4Converter();
      try
      {
        cc.renderPdf(url, new File(outputFile), -1, false);
      }
      catch (java.io.IOException ioe)
      {
        ioe.printStackTrace(System.err);
      }
      System.exit(0);
    }
  }
  
  
  /**
   * Builds and shows the window in the order the parts depend on: the constructor loads settings,
   * initGUI creates the widgets, loadHistory fills the combo, and only then is the frame shown and
   * an initial address loaded. Exceptions are printed rather than thrown.
   */
  public static void showGUI(String initUrl)
  {
    try
    {
      PD4Browser pt = new PD4Browser();
      pt.initGUI();
      pt.loadHistory();
      
      try
      {
        // When this look and feel is not available, an error line is printed and the current one
        // stays; updateComponentTreeUI restyles the components initGUI already built.
        javax.swing.UIManager.setLookAndFeel(
            "com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
        SwingUtilities.updateComponentTreeUI(pt);
      }
      catch (Exception e)
      {
        System.err.println("Could not load LookAndFeel");
      }
      
      // No document is loaded yet, so this only updates the width label.
      pt.renderPreview();
      pt.setVisible(true);
      if (initUrl != null)
      {
        // Loading happens after setVisible so the busy panel can be seen.
        pt.loadUrl(initUrl);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
  }

  /**
   * Acts on ACTIVATED events only. Frame-targeted links are passed to the editor pane's own
   * HTMLDocument; other links are added to the history and selected, which starts a load through
   * the combo's listener. The event source must be a JEditorPane.
   */
  public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent e)
  {
    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
    {
      JEditorPane pane = (JEditorPane) e.getSource();
      if (e instanceof HTMLFrameHyperlinkEvent)
      {
        HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)e;
        HTMLDocument doc = (HTMLDocument)pane.getDocument();
        doc.processHTMLFrameHyperlinkEvent(evt);
      }
      else 
      {
        try
        {
          // Errors, including a link with no URL, are printed and the link is ignored.
          selectUrl(e.getURL().toString(), true);
        }
        catch (Throwable tt)
        {
          tt.printStackTrace(System.err);
        }
      }
    }
  }
  
  /**
   * Lets the user pick the RTF or PDF viewer executable, starting in the last viewer directory.
   * Approval stores both the directory and the full path; cancelling leaves both unchanged.
   */
  protected void browseViewer(boolean rtf)
  {
    if (rtf)
    {
      final JFileChooser fc = new JFileChooser(converter.viewerDir);
      fc.setDialogTitle("Browse for RTF Viewer");
      
      int result = fc.showOpenDialog(this);
      
      if (result == JFileChooser.APPROVE_OPTION )
      {
        converter.viewerDir = fc.getCurrentDirectory();
        File file = fc.getSelectedFile();
        converter.rtfViewerExe = file.getPath();
      }
    }
    else
    {
      final JFileChooser fc = new JFileChooser(converter.viewerDir);
      fc.setDialogTitle("Browse for PDF Viewer");
      
      int result = fc.showOpenDialog(this);
      
      if (result == JFileChooser.APPROVE_OPTION )
      {
        converter.viewerDir = fc.getCurrentDirectory();
        File file = fc.getSelectedFile();
        converter.pdfViewerExe = file.getPath();
      }
    }
  }
  
  /**
   * Replaces every literal occurrence of find without regular expressions. The search resumes
   * after the inserted text, so a replacement containing find is not scanned again. A null src is
   * returned as is and a null replace deletes matches; for example the two characters backslash
   * and n in "a\nb" typed in a field become a real line break.
   */
  private static String replaceAll(String src, String find, String replace)
  {
    if (src == null) return src;
    if (find == null) return src;
    if (replace == null) replace = "";
    int i = src.indexOf(find);
    while (i != -1)
    {
      src = 
        src.substring(0, i)
        +replace
        +src.substring(i+find.length());
      i = src.indexOf(find, i+replace.length());
    }
    return src;
  }
  
  /**
   * Holds every conversion and window setting, loads them from configFile in its constructor,
   * writes them back in saveProperties, and renders an address to a PDF or RTF file in renderPdf.
   * The GUI and its dialogs change the fields directly.
   */
  public static class PD4Converter
  {
    /**
     * On newer JVMs, failures in put or setProperty are swallowed and null is returned, so one bad
     * entry cannot stop loading or saving the rest.
     */
    Properties properties = PD4Device.isVersionOlder14()? new Properties(): new Properties()
    {
      // ignores failures when storing single entries:
      public synchronized Object put(Object k, Object v) 
      {
        try
        {
          return super.put(k, v); 
        } 
        catch (Throwable th)
        {
          return null;
        }
      }

      public synchronized Object setProperty(String k, String v) 
      {
        try
        {
          return super.setProperty(k, v);
        } 
        catch (Throwable th)
        {
          return null;
        }
      }
    };
    
    // personal
    
    protected File openLocalFileDir = null;
    /**
     * Start directory for the viewer chooser, saved as dir.viewer when set.
     */
    protected File viewerDir = null;
    protected int windowHeight = 580;
    protected int windowWidth = 780;
    /**
     * -1 means no saved position; initGUI then centres the window.
     */
    protected int windowX = -1;
    protected int windowY = -1;

    // settable properties:
    
    protected String pageFormat = "A4";
    /**
     * The field name of the page size looked up in PD4Constants is held in pageFormat, which must
     * match one of those constants, such as "A4"; landscape swaps the orientation in renderPdf.
     */
    protected boolean landscape = false;
    /**
     * Page margins in the unit given by units: "mm" selects millimetres, any other value points.
     */
    protected int insetTop = 10;
    protected int insetLeft = 10;
    protected int insetRight = 10;
    protected int insetBottom = 10;
    protected String units = "mm";
    protected boolean patchRendering = true;
    protected boolean splitRendering = true;
    protected boolean interpolateImages = false;
    protected boolean adobeFontMetrics = true;
    protected String ttfFontsDir = "";
    protected String serifFont, sansSerifFont, monospaceFont;
    protected boolean bookmarkDestinations = false;
    protected boolean bookmarkHeadings = false;
    protected boolean hyperlinks = true;
    protected boolean debugInfo = false;
    protected boolean smartTableBreaks = false;
    protected boolean pdfForms = false;
    
    /**
     * Default viewer paths; the PD4Browser constructor replaces both with the result of
     * findExecutable.
     */
    protected String pdfViewerExe = "acroread.exe";
    protected String rtfViewerExe = "word.exe";
    protected String viewerParams = "";
    protected String proxyHost = "";
    protected int proxyPort = 0;
    protected String documentAuthor = "";
    protected String documentTitle = "";
    private boolean strongEncryption = false;

    private int permissionsMask = 0;
    private String permissionsPassword = null;

    protected PD4PageMark headerMark = new PD4PageMark();
    protected PD4PageMark footerMark = new PD4PageMark();

    /**
     * Layout width used when renderPdf gets a negative width, as in command-line conversion;
     * saveProperties stores the width it is passed instead.
     */
    protected int userSpaceWidth = 780;
    protected boolean adjustToContent = false;
    protected boolean protectPud = false;
    /**
     * Optional "columns,gap" definition such as "3,10mm", parsed in renderPdf; null means single
     * column.
     */
    private String multicolumn;
    private String extraStyle;
    private boolean pdfa = false;
    
    
    /**
     * Kept apart from the marks so renderPdf can write them back into the marks before each
     * render.
     */
    private int headerHeight, footerHeight;
    
    public PD4Converter()
    {
      // Loading must happen here because every field default above can be overridden from the
      // file.
      loadProperties();
    }
    
    /**
     * Writes every setting into the shared Properties and stores it to configFile; storing errors
     * are ignored. The parameter userSpaceWidth shadows the field, so the stored width is the one
     * passed in, which exitApplication takes from the viewport. Keys loaded from the file and not
     * written here, such as history entries beyond the current count, remain in the file.
     */
    public void saveProperties(Rectangle windowRect, int userSpaceWidth)
    {
      // Written only when set, so an unset value is not saved as the string "null".
      if (multicolumn != null)
      {
        properties.setProperty("pdf.multicolumn", multicolumn);
      }
      
      properties.setProperty("insets.top", ""+insetTop);
      properties.setProperty("insets.left", ""+insetLeft);
      properties.setProperty("insets.right", ""+insetRight);
      properties.setProperty("insets.bottom", ""+insetBottom);
      properties.setProperty("insets.units", units);
      properties.setProperty("page.format", pageFormat);
      properties.setProperty("page.orientation", ""+landscape);
      properties.setProperty("rendering.patch", ""+patchRendering);
      properties.setProperty("rendering.split", ""+splitRendering);
      properties.setProperty("images.interpolate", ""+interpolateImages);
      properties.setProperty("adobe.font.metrics", ""+adobeFontMetrics);
      properties.setProperty("pdf.pdfa", ""+pdfa);
      properties.setProperty("userSpace.width", ""+userSpaceWidth);
      properties.setProperty("ttf.fonts.dir", ttfFontsDir);
      // Null default fonts are saved as empty strings because setProperty does not accept null
      // values.
      properties.setProperty("ttf.fonts.default.serif", serifFont == null? "": serifFont);
      properties.setProperty("ttf.fonts.default.sansserif", sansSerifFont == null? "": sansSerifFont);
      properties.setProperty("ttf.fonts.default.monospace", monospaceFont == null? "": monospaceFont);
      properties.setProperty("page.bookmarks.destinations", ""+bookmarkDestinations);
      properties.setProperty("page.bookmarks.headings", ""+bookmarkHeadings);
      properties.setProperty("page.hyperlinks", ""+hyperlinks);
      properties.setProperty("debug.info.enable", ""+debugInfo);
      properties.setProperty("table.breaks.enable", ""+smartTableBreaks);
      properties.setProperty("pdf.forms.enable", ""+pdfForms);
      properties.setProperty("pdf.protect.pud", ""+protectPud);
      
      // viewers:
      properties.setProperty("viewer.rtf.executeble", rtfViewerExe);
      properties.setProperty("viewer.executeble", pdfViewerExe);
      properties.setProperty("viewer.params", viewerParams);
      properties.setProperty("proxy.host", proxyHost);
      properties.setProperty("proxy.port", ""+proxyPort);
      // A null extraStyle is written as "null", and loadProperties turns "null" back into null so
      // the round trip preserves it.
      properties.setProperty("style.add", ""+extraStyle);
      properties.setProperty("document.author", ""+documentAuthor);
      properties.setProperty("document.title", ""+documentTitle);
      
      properties.setProperty("header.font.style", ""+headerMark.getFont().getStyle());
      properties.setProperty("header.font.face", headerMark.getFont().getFontName());
      properties.setProperty("header.font.size", ""+headerMark.getFontSize());
      properties.setProperty("header.height", ""+headerHeight);
      properties.setProperty("header.color", ""+toHexColor(headerMark.getColor()));
      properties.setProperty("header.init.page.num", ""+headerMark.getInitialPageNumber());
      // Alignment codes 0, 1 and 2 are written as "left", "center" and "right"; any other code is
      // saved as an empty string, which loadProperties ignores.
      String pageNumberAlignment = "";
      switch (headerMark.getPageNumberAlignment())
      {
        case 1:
        {
          pageNumberAlignment = "center";
          break;
        }
        case 0:
        {
          pageNumberAlignment = "left";
          break;
        }
        case 2:
        {
          pageNumberAlignment = "right";
          break;
        }
      }
      properties.setProperty("header.page.num.align", ""+pageNumberAlignment);
      properties.setProperty("header.page.num.template", ""+headerMark.getPageNumberTemplate());
      properties.setProperty("header.pages.to.skip", ""+headerMark.getPagesToSkip());
      String titleAlignment = "";
      switch (headerMark.getTitleAlignment())
      {
        case 1:
        {
          titleAlignment = "center";
          break;
        }
        case 0:
        {
          titleAlignment = "left";
          break;
        }
        case 2:
        {
          titleAlignment = "right";
          break;
        }
      }
      properties.setProperty("header.title.align", ""+titleAlignment);
      properties.setProperty("header.title.template", ""+headerMark.getTitleTemplate());
      
      properties.setProperty("footer.font.style", ""+footerMark.getFont().getStyle());
      properties.setProperty("footer.font.face", footerMark.getFont().getFontName());
      properties.setProperty("footer.font.size", ""+footerMark.getFontSize());
      properties.setProperty("footer.height", ""+footerHeight);
      properties.setProperty("footer.color", ""+toHexColor(footerMark.getColor()));
      properties.setProperty("footer.init.page.num", ""+footerMark.getInitialPageNumber());
      pageNumberAlignment = "";
      switch (footerMark.getPageNumberAlignment())
      {
        case 1:
        {
          pageNumberAlignment = "center";
          break;
        }
        case 0:
        {
          pageNumberAlignment = "left";
          break;
        }
        case 2:
        {
          pageNumberAlignment = "right";
          break;
        }
      }
      // The temporary directory is written only when one was configured.
      if (tempDir != null) properties.setProperty("dir.tmp", tempDir);
      properties.setProperty("footer.page.num.align", ""+pageNumberAlignment);
      properties.setProperty("footer.page.num.template", ""+footerMark.getPageNumberTemplate());
      properties.setProperty("footer.pages.to.skip", ""+footerMark.getPagesToSkip());
      titleAlignment = "";
      switch (footerMark.getTitleAlignment())
      {
        case 1:
        {
          titleAlignment = "center";
          break;
        }
        case 0:
        {
          titleAlignment = "left";
          break;
        }
        case 2:
        {
          titleAlignment = "right";
          break;
        }
      }
      properties.setProperty("footer.title.align", ""+titleAlignment);
      properties.setProperty("footer.title.template", ""+footerMark.getTitleTemplate());
      
      Rectangle headerWatermarkBounds = headerMark.getWatermarkBounds();
      String headerWatermarkUrl = headerMark.getWatermarkUrl();
      // Watermarks are saved only with both bounds and a non-blank URL, as "x,y,width,height" such
      // as "10,20,100,50", the format loadProperties parses.
      if (headerWatermarkBounds != null && headerWatermarkUrl != null && headerWatermarkUrl.trim().length() > 0)
      {
        properties.setProperty("header.watermark.bounds", 
          ((int)headerWatermarkBounds.getX())+","+((int)headerWatermarkBounds.getY())+
          ","+((int)headerWatermarkBounds.getWidth())+","+((int)headerWatermarkBounds.getHeight()));
        properties.setProperty("header.watermark.opacity", ""+headerMark.getWatermarkOpacity());
        properties.setProperty("header.watermark.url", headerWatermarkUrl);
      }
      Rectangle footerWatermarkBounds = footerMark.getWatermarkBounds();
      String footerWatermarkUrl = footerMark.getWatermarkUrl();
      if (footerWatermarkBounds != null && footerWatermarkUrl != null && footerWatermarkUrl.trim().length() > 0)
      {
        properties.setProperty("footer.watermark.bounds", 
          ((int)footerWatermarkBounds.getX())+","+((int)footerWatermarkBounds.getY())+
          ","+((int)footerWatermarkBounds.getWidth())+","+((int)footerWatermarkBounds.getHeight()));
        properties.setProperty("footer.watermark.opacity", ""+footerMark.getWatermarkOpacity());
        properties.setProperty("footer.watermark.url", footerWatermarkUrl);
      }

      
      String htmlHeaderTemplate = headerMark.getHtmlTemplate();
      // Blank HTML templates are not written, so any older value already in the file stays.
      if (htmlHeaderTemplate != null && htmlHeaderTemplate.trim().length() > 0)
      {
        properties.setProperty("header.html.template", htmlHeaderTemplate);
      }
      String htmlFooterTemplate = footerMark.getHtmlTemplate();
      if (htmlFooterTemplate != null && htmlFooterTemplate.trim().length() > 0)
      {
        properties.setProperty("footer.html.template", htmlFooterTemplate);
      }
      
      // window bounds:
      properties.setProperty("window.width", ""+windowRect.width);
      // Window bounds come from the caller, not from the fields, so the frame's current bounds are
      // what the next start restores.
      properties.setProperty("window.height", ""+windowRect.height);
      properties.setProperty("window.x", ""+windowRect.x);
      properties.setProperty("window.y", ""+windowRect.y);
      
      // extra:
      properties.setProperty("userSpace.adjustToContent", ""+adjustToContent);
      
      // other personal:
      if (openLocalFileDir != null)
      {
        // Directories are saved as absolute paths so a later start in another working directory
        // finds them.
        properties.setProperty("dir.openlocalfile", openLocalFileDir.getAbsolutePath());
      }
      if (viewerDir != null)
      {
        properties.setProperty("dir.viewer", viewerDir.getAbsolutePath());
      }
      
      try
      {
        OutputStream os = 
          new BufferedOutputStream(
            new FileOutputStream(configFile));
        // The empty string is the comment written to the file's header.
        properties.store(os, "");
        os.close();
      }
      catch (IOException ioe)
      {
      }
    }
    
    /**
     * Loads configFile into properties, then sets every field from its key, falling back to the
     * field's current default. A missing or unreadable file leaves all defaults. Numeric keys with
     * non-numeric values throw NumberFormatException out of the constructor; boolean keys are true
     * only for "true", ignoring case.
     */
    private void loadProperties()
    {
      // loading properties to use for default values:
      try
      {
        // A missing file is normal on the first start and is silently skipped.
        InputStream is = 
          new BufferedInputStream(
            new FileInputStream(configFile));
        properties.load(is);
        is.close();
      }
      catch (FileNotFoundException e)
      {
        // do nithing.
      }
      catch (IOException e)
      {
        // do nithing.
      }
      
      // Null when the key is absent, which selects the system temporary directory.
      tempDir = properties.getProperty("dir.tmp");
      multicolumn = properties.getProperty("pdf.multicolumn", multicolumn);
      insetTop = Integer.parseInt(properties.getProperty("insets.top", ""+insetTop));
      insetLeft = Integer.parseInt(properties.getProperty("insets.left", ""+insetLeft));
      insetRight = Integer.parseInt(properties.getProperty("insets.right", ""+insetRight));
      insetBottom = Integer.parseInt(properties.getProperty("insets.bottom", ""+insetBottom));
      units = properties.getProperty("insets.units", units);
      pageFormat = properties.getProperty("page.format", pageFormat);
      landscape = "true".equalsIgnoreCase(properties.getProperty("page.orientation", ""+landscape));
      patchRendering = "true".equalsIgnoreCase(properties.getProperty("rendering.patch", ""+patchRendering));
      splitRendering = "true".equalsIgnoreCase(properties.getProperty("rendering.split", ""+splitRendering));
      userSpaceWidth = Integer.parseInt(properties.getProperty("userSpace.width", ""+userSpaceWidth));
      interpolateImages = "true".equalsIgnoreCase(properties.getProperty("images.interpolate", ""+interpolateImages));
      adobeFontMetrics = "true".equalsIgnoreCase(properties.getProperty("adobe.font.metrics", ""+adobeFontMetrics));
      
      // Permission keys are read but never written by saveProperties, so they only come from a
      // hand-edited file.
      permissionsPassword = properties.getProperty("permissions.password");
      permissionsMask = Integer.parseInt(properties.getProperty("permissions.mask", "0"));
      // Unlike the other booleans, this one is case-sensitive: only the exact value "true" enables
      // it.
      strongEncryption = 
        "true".equals(properties.getProperty("permissions.encryption.strong", "false"));
      
      ttfFontsDir = properties.getProperty("ttf.fonts.dir", ttfFontsDir);
      serifFont = properties.getProperty("ttf.fonts.default.serif", serifFont);
      sansSerifFont = properties.getProperty("ttf.fonts.default.sansserif", sansSerifFont);
      monospaceFont = properties.getProperty("ttf.fonts.default.monospace", monospaceFont);
      bookmarkDestinations = "true".equalsIgnoreCase(properties.getProperty("page.bookmarks.destinations", ""+bookmarkDestinations));
      bookmarkHeadings = "true".equalsIgnoreCase(properties.getProperty("page.bookmarks.headings", ""+bookmarkHeadings));
      hyperlinks = "true".equalsIgnoreCase(properties.getProperty("page.hyperlinks", ""+hyperlinks));
      debugInfo = "true".equalsIgnoreCase(properties.getProperty("debug.info.enable", ""+debugInfo));
      smartTableBreaks = "true".equalsIgnoreCase(properties.getProperty("table.breaks.enable", ""+smartTableBreaks));
      pdfForms = "true".equalsIgnoreCase(properties.getProperty("pdf.forms.enable", ""+pdfForms));
      pdfa = "true".equalsIgnoreCase(properties.getProperty("pdf.pdfa", ""+pdfa));
      protectPud = "true".equalsIgnoreCase(properties.getProperty("pdf.protect.pud", ""+protectPud));
      
      documentAuthor = properties.getProperty("document.author", documentAuthor);
      documentTitle = properties.getProperty("document.title", documentTitle);
      // The text "null" is how saveProperties stores a null value, so it is mapped back here.
      if ("null".equals(documentTitle)) documentTitle = null;
      extraStyle = properties.getProperty("style.add");
      if ("null".equals(extraStyle)) extraStyle = null;
      
      viewerParams = properties.getProperty("viewer.params", viewerParams);
      proxyHost = properties.getProperty("proxy.host", proxyHost);
      proxyPort = Integer.parseInt(properties.getProperty("proxy.port", ""+proxyPort));
      
      // personal app:
      windowWidth = Integer.parseInt(properties.getProperty("window.width", ""+windowWidth));
      windowHeight = Integer.parseInt(properties.getProperty("window.height", ""+windowHeight));
      windowX = Integer.parseInt(properties.getProperty("window.x", ""+windowX));
      windowY = Integer.parseInt(properties.getProperty("window.y", ""+windowY));
      
      // extra:
      adjustToContent = "true".equalsIgnoreCase(properties.getProperty("userSpace.adjustToContent", ""+adjustToContent));
      
      // other personal:
      {
        // Saved directories are only restored when present; otherwise the choosers start at their
        // default location.
        String cache = properties.getProperty("dir.openlocalfile");
        if (cache != null) openLocalFileDir = new File(cache);
      }
      {
        String cache = properties.getProperty("dir.viewer");
        if (cache != null) viewerDir = new File(cache);
      }
      
      // header and footer:
      footerMark.setHtmlTemplate(properties.getProperty("footer.html.template", footerMark.getHtmlTemplate()));
      // The footer font is rebuilt from size, style and face keys, each defaulting to the mark's
      // current font, so a file with only footer.font.size keeps the existing face and style.
      int footerFontSize = 
        Integer.parseInt(properties.getProperty("footer.font.size", ""+footerMark.getFontSize()));
      int footerFontStyle = 
        Integer.parseInt(properties.getProperty("footer.font.style", ""+footerMark.getFont().getStyle()));
      String footerFontName = 
        properties.getProperty("footer.font.face", ""+footerMark.getFont().getFontName());
      footerMark.setFont(new Font(footerFontName, footerFontStyle, footerFontSize));
      footerMark.setAreaHeight(Integer.parseInt(properties.getProperty("footer.height", ""+footerMark.getAreaHeight())));
      // Mirror of the mark's height, needed because renderPdf sets the mark's height from this
      // field before rendering.
      footerHeight = footerMark.getAreaHeight();
      footerMark.setInitialPageNumber(Integer.parseInt(properties.getProperty("footer.init.page.num", ""+footerMark.getInitialPageNumber())));
      footerMark.setPagesToSkip(Integer.parseInt(properties.getProperty("footer.pages.to.skip", ""+footerMark.getPagesToSkip())));
      footerMark.setPageNumberTemplate(properties.getProperty("footer.page.num.template", footerMark.getPageNumberTemplate()));
      footerMark.setTitleTemplate(properties.getProperty("footer.title.template", footerMark.getTitleTemplate()));
      String tt = footerMark.getPageNumberTemplate();
      // An empty or "null" template is stored as null.
      if ("null".equals(tt) || "".equals(tt)) footerMark.setPageNumberTemplate(null);
      tt = footerMark.getTitleTemplate();
      if ("null".equals(tt) || "".equals(tt)) footerMark.setTitleTemplate(null);
      tt = properties.getProperty("footer.color");
      // A missing or malformed colour leaves the mark's current colour; saveProperties writes the
      // "#rrggbb" form Color.decode accepts.
      try
      {
        Color c = Color.decode(tt);
        footerMark.setColor(c);
      }
      catch (Exception e)
      {
      }
      tt = properties.getProperty("footer.page.num.align");
      // Text alignment names map back to codes 0, 1 and 2; any other value keeps the mark's
      // current alignment.
      if (tt != null)
      {
        tt = tt.toLowerCase().trim();
        if (tt.equals("left"))
        {
          footerMark.setPageNumberAlignment(0);
        }
        else if (tt.equals("center"))
        {
          footerMark.setPageNumberAlignment(1);
        }
        else if (tt.equals("right"))
        {
          footerMark.setPageNumberAlignment(2);
        }
      }
      tt = properties.getProperty("footer.title.align");
      if (tt != null)
      {
        tt = tt.toLowerCase().trim();
        if (tt.equals("left"))
        {
          footerMark.setTitleAlignment(0);
        }
        else if (tt.equals("center"))
        {
          footerMark.setTitleAlignment(1);
        }
        else if (tt.equals("right"))
        {
          footerMark.setTitleAlignment(2);
        }
      }
      
      // The header is restored with exactly the same steps as the footer above.
      headerMark.setHtmlTemplate(properties.getProperty("header.html.template", headerMark.getHtmlTemplate()));
      int headerFontSize = 
        Integer.parseInt(properties.getProperty("header.font.size", ""+headerMark.getFontSize()));
      int headerFontStyle = 
        Integer.parseInt(properties.getProperty("header.font.style", ""+headerMark.getFont().getStyle()));
      String headerFontName = 
        properties.getProperty("header.font.face", ""+headerMark.getFont().getFontName());
      headerMark.setFont(new Font(headerFontName, headerFontStyle, headerFontSize));
      headerMark.setAreaHeight(Integer.parseInt(properties.getProperty("header.height", ""+headerMark.getAreaHeight())));
      headerHeight = headerMark.getAreaHeight();
      headerMark.setInitialPageNumber(Integer.parseInt(properties.getProperty("header.init.page.num", ""+headerMark.getInitialPageNumber())));
      headerMark.setPagesToSkip(Integer.parseInt(properties.getProperty("header.pages.to.skip", ""+headerMark.getPagesToSkip())));
      headerMark.setPageNumberTemplate(properties.getProperty("header.page.num.template", headerMark.getPageNumberTemplate()));
      headerMark.setTitleTemplate(properties.getProperty("header.title.template", headerMark.getTitleTemplate()));
      tt = headerMark.getPageNumberTemplate();
      if ("null".equals(tt) || "".equals(tt)) headerMark.setPageNumberTemplate(null);
      tt = headerMark.getTitleTemplate();
      if ("null".equals(tt) || "".equals(tt)) headerMark.setTitleTemplate(null);
      tt = properties.getProperty("header.color");
      try
      {
        Color c = Color.decode(tt);
        headerMark.setColor(c);
      }
      catch (Exception e)
      {
      }
      tt = properties.getProperty("header.page.num.align");
      if (tt != null)
      {
        tt = tt.toLowerCase().trim();
        if (tt.equals("left"))
        {
          headerMark.setPageNumberAlignment(0);
        }
        else if (tt.equals("center"))
        {
          headerMark.setPageNumberAlignment(1);
        }
        else if (tt.equals("right"))
        {
          headerMark.setPageNumberAlignment(2);
        }
      }
      tt = properties.getProperty("header.title.align");
      if (tt != null)
      {
        tt = tt.toLowerCase().trim();
        if (tt.equals("left"))
        {
          headerMark.setTitleAlignment(0);
        }
        else if (tt.equals("center"))
        {
          headerMark.setTitleAlignment(1);
        }
        else if (tt.equals("right"))
        {
          headerMark.setTitleAlignment(2);
        }
      }
      
      tt = properties.getProperty("header.watermark.bounds");
      Rectangle headerWatermarkBounds = null;
      // Bounds need four comma-separated integers such as "10,20,100,50"; a missing key, fewer
      // tokens or bad numbers are caught and leave the bounds null.
      try
      {
        StringTokenizer st = new StringTokenizer(tt, ",");
        int x = Integer.parseInt(st.nextToken());
        int y = Integer.parseInt(st.nextToken());
        int width = Integer.parseInt(st.nextToken());
        int height = Integer.parseInt(st.nextToken());
        headerWatermarkBounds = new Rectangle(x, y, width, height);
      }
      catch (Exception e)
      {
      }
      // Opacity defaults to 100 when absent; a non-numeric value throws out of loadProperties.
      int opacity = Integer.parseInt(properties.getProperty("header.watermark.opacity", "100"));
      String headerWatermarkUrl = properties.getProperty("header.watermark.url");
      // A watermark is set only when both URL and bounds were read.
      if (headerWatermarkUrl != null && headerWatermarkBounds != null)
      {
        headerMark.setWatermark(headerWatermarkUrl, headerWatermarkBounds, opacity);
      }
      
      tt = properties.getProperty("footer.watermark.bounds");
      Rectangle footerWatermarkBounds = null;
      try
      {
        StringTokenizer st = new StringTokenizer(tt, ",");
        int x = Integer.parseInt(st.nextToken());
        int y = Integer.parseInt(st.nextToken());
        int width = Integer.parseInt(st.nextToken());
        int height = Integer.parseInt(st.nextToken());
        footerWatermarkBounds = new Rectangle(x, y, width, height);
      }
      catch (Exception e)
      {
      }
      opacity = Integer.parseInt(properties.getProperty("footer.watermark.opacity", "100"));
      String footerWatermarkUrl = properties.getProperty("footer.watermark.url");
      if (footerWatermarkUrl != null && footerWatermarkBounds != null)
      {
        footerMark.setWatermark(footerWatermarkUrl, footerWatermarkBounds, opacity);
      }
    }
    
    /**
     * Configures a new PD4ML instance from this converter's fields and renders url into pdfFile,
     * or as RTF when outputRtf is set. A negative htmlWidth selects userSpaceWidth; an empty url
     * writes nothing. Configuration problems are printed and rendering continues with the
     * library's defaults, while I/O errors are thrown to the caller.
     */
    private void renderPdf(String url, File pdfFile, int htmlWidth, boolean outputRtf)
      throws IOException
    {
      if (htmlWidth < 0)
      {
        htmlWidth = userSpaceWidth;
      }
      
      if (url.length() > 0)
      {
        // Same scheme completion as in the GUI, needed here because command-line conversion calls
        // this directly.
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file:"))
        {
          url = "http://"+url;
        }
        
        // The output file is opened before any option is applied, so it exists even if rendering
        // later fails.
        FileOutputStream os = new FileOutputStream(pdfFile);
        
        // setting proxy:
        if (proxyHost != null && proxyHost.length() != 0 && proxyPort != 0) 
        {
          // Same JVM-wide proxy properties as in loadDocument, so command-line conversions use the
          // configured proxy as well.
          if (PD4Device.isVersionOlder14()) {
            System.getProperties().setProperty("proxySet", "true");
            System.getProperties().setProperty("proxyHost", proxyHost);
            System.getProperties().setProperty("proxyPort", ""+proxyPort);
          } else {
            System.getProperties().setProperty("http.proxySet", "true");
            System.getProperties().setProperty("http.proxyHost", proxyHost);
            System.getProperties().setProperty("http.proxyPort", ""+proxyPort);
          }
        }

        PD4ML pdf = new PD4ML();
        try
        {
          // The page size is looked up by reflection on the PD4Constants field named by
          // pageFormat, so "A4" reads PD4Constants.A4; an unknown name prints the exception and
          // keeps the default size.
          Dimension dim = (Dimension)PD4Constants.class.getField(pageFormat).get(pdf);
          if (landscape) dim = pdf.changePageOrientation(dim);
          pdf.setPageSize(dim);
        }
        catch (SecurityException se)
        {
          se.printStackTrace(System.err);
        }
        catch (NoSuchFieldException se)
        {
          se.printStackTrace(System.err);
        }
        catch (IllegalArgumentException iae)
        {
          iae.printStackTrace(System.err);
        }
        catch (IllegalAccessException iae)
        {
          iae.printStackTrace(System.err);
        }

        // Insets are built in the order top, left, bottom, right; "mm" selects millimetres, any
        // other units value points.
        if (units.equals("mm"))
        {
          pdf.setPageInsetsMM(new Insets(insetTop, insetLeft, insetBottom, insetRight));
        }
        else
        {
          pdf.setPageInsets(new Insets(insetTop, insetLeft, insetBottom, insetRight));
        }
        if (htmlWidth > 0)
        {
          pdf.setHtmlWidth(htmlWidth);
        }
        else
        {
          pdf.setHtmlWidth(htmlWidth);
        }
        // When set, the library adjusts the layout width to the content after the explicit width
        // is applied.
        if (adjustToContent)
        {
          pdf.adjustHtmlWidth();
        }
        pdf.enableImgSplit(splitRendering);
        pdf.interpolateImages(interpolateImages);
        pdf.enableSmartTableBreaks(smartTableBreaks);
        if (protectPud)
        {
          pdf.protectPhysicalUnitDimensions();
        }
        pdf.generatePdfForms(pdfForms, null);
        pdf.generatePdfa(pdfa);
        
        pdf.useTTF(ttfFontsDir, true);
        pdf.setDefaultTTFs(serifFont, sansSerifFont, monospaceFont);

        if (headerMark != null) 
        {
          // Heights are copied back from the separate fields before each render, so the marks
          // match what was loaded or applied in the options dialog.
          headerMark.setAreaHeight(headerHeight);
        }
        if (footerMark != null) 
        {
          footerMark.setAreaHeight(footerHeight);
        }
        
        pdf.setPageHeader(headerMark);
        pdf.setPageFooter(footerMark);

        // The extra CSS is the same one the preview adds in loadDocument, so preview and output
        // share styles.
        if (extraStyle != null)
        {
          pdf.addStyle(extraStyle, true);
        }
        
        if (debugInfo)
        {
          pdf.enableDebugInfo();
        }
        
        // Both outline options call generateOutlines; when both are set, the later call with true
        // wins and a warning is printed.
        if (bookmarkDestinations)
        {
          pdf.generateOutlines(false);
        }
        if (bookmarkHeadings)
        {
          if (bookmarkDestinations)
          {
            System.err.println("Warning: both page.bookmarks.destinations and page.bookmarks.headings "
              +"are set to true. Ignoring page.bookmarks.destinations");
          }
          pdf.generateOutlines(true);
        }
        if (!hyperlinks)
        {
          pdf.disableHyperlinks();
        }
        
        if (documentTitle != null && documentTitle.length() > 0) 
        {
          pdf.setDocumentTitle(documentTitle);
        }
        if (documentAuthor != null && documentAuthor.length() > 0) 
        {
          pdf.setAuthorName(documentAuthor);
        }
        
        // Permissions are applied when a non-blank password or a non-zero mask is set; a mask
        // without a password gets a fixed placeholder password so setPermissions always has one.
        if ((permissionsPassword != null && permissionsPassword.trim().length() != 0)
         || permissionsMask != 0)
        {
          if (permissionsPassword == null || permissionsPassword.trim().length() == 0)
          {
            permissionsPassword = "empty";
          }
          pdf.setPermissions(permissionsPassword, permissionsMask, strongEncryption);
        }
        
        // Parses "columns,gap[unit]": "3,10mm" gives 3 columns and a 10 gap in millimetres;
        // "2,25pt" gives 2 and 25 in points; "2,25" has no unit suffix and is read as points. A
        // missing comma or a bad number prints the usage message and renders without columns.
        if (multicolumn != null)
        {
          String def = multicolumn.trim();
          int commaIndex = def.indexOf(',');
          try
          {
            if (commaIndex < 0) 
            {
              throw new Exception();
            }
            int columnNumber = Integer.parseInt(def.substring(0, commaIndex));
            // The last two characters are taken as the unit before the gap is parsed; the unit is
            // then cut off so the gap text is numeric.
            String units = def.substring(def.length()-2);
            boolean inMm = false;
            if ("mm".equalsIgnoreCase(units)) 
            {
              inMm = true;
              def = def.substring(0, def.length()-2);
            }
            if ("pt".equalsIgnoreCase(units)) 
            {
              def = def.substring(0, def.length()-2);
            }
            int sideGap = Integer.parseInt(def.substring(commaIndex+1));
            pdf.generateMulticolumn(columnNumber, sideGap, inMm);
          }
          catch (Exception e)
          {
            System.err.println("Invalid multicolumn definition: "+multicolumn+"\n"
              + "Example: '3,10mm' or '2,25pt'");
          }
        }
        
        if (outputRtf)
        {
          // Must be set before render, which writes the chosen format to the stream.
          pdf.outputFormat("rtf");
        }
        
        pdf.render(url, os);
       
        boolean doNotUseCache = false;
        try
        {
          // Same system property as in renderPreview; with caching off the library's caches are
          // cleared after each render.
          if ("false".equalsIgnoreCase(System.getProperty("pd4ml.cache.enable", "true")))
          {
            doNotUseCache = true;
          }
        }
        catch (Throwable th)
        {
        }
        if (doNotUseCache)
        {
          pdf.clearCache();
        }
      }
    }
  }
  
  
  /**
   * Modal About dialog showing the library version and contact labels over a background image;
   * clicking the image or OK closes it.
   */
  public static class PD4BrowserAbout extends JDialog
  {
    final PD4Browser browser;
    
    public PD4BrowserAbout(PD4Browser s)
    {
      super(s, "About PD4ML Converter", /*modal*/true);
      browser = s;
      initGUI();
    }
    

    public void initGUI()
    {
      try
      {
        // Null layout means the labels below are placed at absolute pixel positions over the
        // background image.
        PD4Panel panel = new PD4Panel(browser, "/resources/dialogs/about.gif");
        panel.setLayout(null); 
        // A click anywhere on the image closes the dialog, in addition to the OK button.
        panel.addMouseListener(new MouseAdapter() 
        {
          public void mouseClicked(java.awt.event.MouseEvent arg0)
          {
            PD4Browser.PD4BrowserAbout.this.dispose();
          }
        });
        
        BorderLayout thisLayout = new BorderLayout();
        getContentPane().setLayout(thisLayout);
        thisLayout.setHgap(0);
        thisLayout.setVgap(0);
        
        this.setSize(new Dimension(400, 300));
        JPanel buttonPane = new JPanel();
        FlowLayout jPanel1Layout = new FlowLayout();
        jPanel1Layout.setAlignment(FlowLayout.RIGHT);
        buttonPane.setLayout(jPanel1Layout);

        JButton okButton = new JButton(); 
        buttonPane.add(okButton);
        okButton.setText(" OK ");
        okButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            dispose();
          }
        });
        
        boolean jdk14 = true;
        {
          String testStr = "test";
          PD4PageMark mark = new PD4PageMark();
          try
          {
            mark.setHtmlTemplate(testStr);
            jdk14 = testStr.equals(mark.getHtmlTemplate());
          }
          catch (Throwable th)
          {
            jdk14 = false;
          }
        }
        // The version text comes from the library, so the dialog shows the version actually on the
        // classpath.
        String version = PD4ML.getVersion();

        Font font = new Font("Tahoma", Font.BOLD, 15);
        JLabel label = new JLabel("version: "+version);
        label.setFont(font);
        label.setBounds(180, 30, 200, 20);
        panel.add(label);
        
        font = new Font("Tahoma", Font.PLAIN, 12);
        label = new JLabel("web: http://converter.example");
        label.setFont(font);
        label.setBounds(180, 100, 200, 20);
        panel.add(label);

        label = new JLabel("tech support: support@converter.example");
        label.setFont(font);
        label.setBounds(180, 120, 200, 20);
        panel.add(label);
        
        label = new JLabel("sales: sales@converter.example");
        label.setFont(font);
        label.setBounds(180, 140, 200, 20);
        panel.add(label);
        
        // getYear counts from 1900, so subtracting 100 gives the year within the century; results
        // below 4 are raised to 4 and values below 10 get a leading zero, keeping the suffix at
        // least two digits.
        int year = Math.max(4, new Date().getYear()-100);
        label = new JLabel("Copyright \ufffd2004-"+(year<10? "0":"")+year+" Example Software");
        label.setFont(font);
        label.setBounds(180, 180, 200, 20);
        panel.add(label);
        
        this.getContentPane().add(panel);
        this.getContentPane().add(BorderLayout.SOUTH, buttonPane);
      }
      catch (Exception e)
      {
        e.printStackTrace(System.err);
      }
    }
    
  }
  
  /**
   * Modal options dialog with six tabs of fields; refreshFields fills them from the browser's
   * converter, and applyOptions writes them back and flags changes that require a reload.
   */
  public static class PD4BrowserOptions extends JDialog
  {
    protected JTextField viewerPathField = null;
    protected JComboBox pageFormatBox = null;
    protected JCheckBox landscapeCheck = null;
    protected JTextField insetTopField = null;
    protected JTextField insetLeftField = null;
    protected JTextField insetRightField = null;
    protected JTextField insetBottomField = null;
    protected JComboBox unitsBox = null;
    protected JCheckBox patchCheck = null;
    protected JCheckBox splitCheck = null;
    protected JTextField viewerParamsField = null;
    protected JTextField proxyHostField = null;
    protected JTextField proxyPortField = null;
    
    protected JTextField headerHeightField = null;
    protected JTextField headerSkipField = null;
    protected JTextField headerFontSizeField = null;
    protected JTextField headerColorField = null;
    protected JTextField headerTitleField = null;
    protected JComboBox headerTitleAlignBox = null;
    protected JTextField headerPageNumField = null;
    protected JComboBox headerPageNumAlignBox = null;
    protected JTextField headerStartPageField = null;

    protected JTextField footerHeightField = null;
    protected JTextField footerSkipField = null;
    protected JTextField footerFontSizeField = null;
    protected JTextField footerColorField = null;
    protected JTextField footerTitleField = null;
    protected JComboBox footerTitleAlignBox = null;
    protected JTextField footerPageNumField = null;
    protected JComboBox footerPageNumAlignBox = null;
    protected JTextField footerStartPageField = null;
    
    final PD4Browser browser;
    
    /**
     * Modal through the super call; initGUI builds and fills the tabs right away, so the dialog is
     * ready to show after construction.
     */
    public PD4BrowserOptions(PD4Browser s)
    {
      super(s, "Options", /*modal*/true);
      this.browser = s;
      initGUI();
    }
    

    /**
     * Each tab is a PD4Panel whose background image carries the labels, with widgets placed at
     * fixed pixel positions on top. Apply, OK and Cancel sit in a right-aligned row below the
     * tabs. Exceptions are printed and leave the dialog partly built.
     */
    public void initGUI()
    {
      try
      {
        JTabbedPane tabbedPane = new JTabbedPane();

        PD4Panel pagePanel = new PD4Panel(browser, "/resources/dialogs/options1.gif");
        pagePanel.setLayout(null); 
        {
          // Entries must match PD4Constants field names, because renderPdf looks the page size up
          // by this text.
          pageFormatBox = new JComboBox();
          pageFormatBox.setBounds(29, 32, 120, 21);
          pageFormatBox.addItem("A10");
          pageFormatBox.addItem("A9");
          pageFormatBox.addItem("A8");
          pageFormatBox.addItem("A7");
          pageFormatBox.addItem("A6");
          pageFormatBox.addItem("A5");
          pageFormatBox.addItem("A4");
          pageFormatBox.addItem("A3");
          pageFormatBox.addItem("A2");
          pageFormatBox.addItem("A1");
          pageFormatBox.addItem("A0");
          pageFormatBox.addItem("ISOB5");
          pageFormatBox.addItem("ISOB4");
          pageFormatBox.addItem("ISOB3");
          pageFormatBox.addItem("ISOB2");
          pageFormatBox.addItem("ISOB1");
          pageFormatBox.addItem("ISOB0");
          pageFormatBox.addItem("HALFLETTER");
          pageFormatBox.addItem("LETTER");
          pageFormatBox.addItem("TABLOID");
          pageFormatBox.addItem("LEDGER");
          pageFormatBox.addItem("NOTE");
          pageFormatBox.addItem("LEGAL");
          pageFormatBox.addItem("ArchA");
          pageFormatBox.addItem("ArchB");
          pageFormatBox.addItem("ArchC");
          pageFormatBox.addItem("ArchD");
          pageFormatBox.addItem("ArchE");
          pageFormatBox.addItem("ArchE1");
          // A4 is a placeholder selection; refreshFields replaces it with the saved format.
          pageFormatBox.setSelectedItem("A4");
          pagePanel.add(pageFormatBox);
        }
        {
          landscapeCheck = new JCheckBox(""); 
          landscapeCheck.setOpaque(false);
          landscapeCheck.setBounds(23, 93, 150, 20);
          pagePanel.add(landscapeCheck);
        }
        {
          insetTopField = new JTextField(); 
          insetTopField.setBounds(282, 32, 30, 20);
          pagePanel.add(insetTopField);
        }
        {
          insetLeftField = new JTextField(); 
          insetLeftField.setBounds(282, 57, 30, 20);
          pagePanel.add(insetLeftField);
        }
        {
          insetRightField = new JTextField(); 
          insetRightField.setBounds(282, 81, 30, 20);
          pagePanel.add(insetRightField);
        }
        {
          insetBottomField = new JTextField(); 
          insetBottomField.setBounds(282, 105, 30, 20);
          pagePanel.add(insetBottomField);
        }
        {
          // Only "mm" is treated specially by renderPdf, so "points" means any non-millimetre
          // unit.
          unitsBox = new JComboBox();
          unitsBox.setBounds(212, 137, 99, 21);
          unitsBox.addItem("mm");
          unitsBox.addItem("points");
          unitsBox.setSelectedIndex(0);
          pagePanel.add(unitsBox);
        }

        PD4Panel renderingPanel = new PD4Panel(browser, "/resources/dialogs/options2.gif");
        renderingPanel.setLayout(null); 
        {
          patchCheck = new JCheckBox(""); 
          patchCheck.setOpaque(false);
          patchCheck.setBounds(21, 26, 150, 20);
          renderingPanel.add(patchCheck);
        }
        {
          splitCheck = new JCheckBox(""); 
          splitCheck.setOpaque(false);
          splitCheck.setBounds(21, 46, 150, 20);
          renderingPanel.add(splitCheck);
        }

        PD4Panel viewerPanel = new PD4Panel(browser, "/resources/dialogs/options3.gif");
        viewerPanel.setLayout(null); 
        {
          viewerPathField = new JTextField(); 
          viewerPathField.setBounds(93, 30, 150, 20);
          viewerPanel.add(viewerPathField);
        }
        {
          viewerParamsField = new JTextField(); 
          viewerParamsField.setBounds(93, 55, 150, 20);
          viewerPanel.add(viewerParamsField);
        }
        {
          JButton button = new JButton("Browse...");
          // Reuses the browser's viewer chooser and shows the result; a cancelled choice shows the
          // previous path again.
          button.addActionListener(new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              PD4BrowserOptions.this.browser.browseViewer(false);
              viewerPathField.setText(PD4BrowserOptions.this.browser.converter.pdfViewerExe);
            }
          });
          button.setBounds(252, 28, 80, 22);
          viewerPanel.add(button);
        }

        PD4Panel proxyPanel = new PD4Panel(browser, "/resources/dialogs/options4.gif");
        proxyPanel.setLayout(null); 
        {
          proxyHostField = new JTextField(); 
          proxyHostField.setBounds(93, 30, 95, 20);
          proxyPanel.add(proxyHostField);
        }
        {
          proxyPortField = new JTextField(); 
          proxyPortField.setBounds(93, 55, 45, 20);
          proxyPanel.add(proxyPortField);
        }

        PD4Panel headerPanel = new PD4Panel(browser, "/resources/dialogs/options5.gif");
        headerPanel.setLayout(null); 
        {
          headerHeightField = new JTextField(); 
          headerHeightField.setBounds(153, 30, 30, 20);
          headerPanel.add(headerHeightField);
        }
        {
          headerSkipField = new JTextField(); 
          headerSkipField.setBounds(153, 55, 30, 20);
          headerPanel.add(headerSkipField);
        }
        {
          headerFontSizeField = new JTextField(); 
          headerFontSizeField.setBounds(292, 30, 30, 20);
          headerPanel.add(headerFontSizeField);
        }
        {
          headerColorField = new JTextField(); 
          headerColorField.setBounds(292, 55, 75, 20);
          headerPanel.add(headerColorField);
        }
        {
          headerTitleField = new JTextField(); 
          headerTitleField.setBounds(153, 115, 215, 20);
          headerPanel.add(headerTitleField);
        }
        {
          // Items are ordered left, center, right so that the selected index equals the
          // PD4PageMark alignment code applyOptions passes on.
          headerTitleAlignBox = new JComboBox();
          headerTitleAlignBox.setBounds(153, 140, 55, 21);
          headerTitleAlignBox.addItem("left");
          headerTitleAlignBox.addItem("center");
          headerTitleAlignBox.addItem("right");
          headerTitleAlignBox.setSelectedIndex(0);
          headerPanel.add(headerTitleAlignBox);
        }
        {
          headerPageNumField = new JTextField(); 
          headerPageNumField.setBounds(153, 200, 215, 20);
          headerPanel.add(headerPageNumField);
        }
        {
          headerPageNumAlignBox = new JComboBox();
          headerPageNumAlignBox.setBounds(153, 225, 55, 21);
          headerPageNumAlignBox.addItem("left");
          headerPageNumAlignBox.addItem("center");
          headerPageNumAlignBox.addItem("right");
          headerPageNumAlignBox.setSelectedIndex(0);
          headerPanel.add(headerPageNumAlignBox);
        }
        {
          headerStartPageField = new JTextField(); 
          headerStartPageField.setBounds(338, 225, 30, 20);
          headerPanel.add(headerStartPageField);
        }
        
        // The footer tab reuses the header tab's background image and layout.
        PD4Panel footerPanel = new PD4Panel(browser, "/resources/dialogs/options5.gif");
        footerPanel.setLayout(null); 
        {
          footerHeightField = new JTextField(); 
          footerHeightField.setBounds(153, 30, 30, 20);
          footerPanel.add(footerHeightField);
        }
        {
          footerSkipField = new JTextField(); 
          footerSkipField.setBounds(153, 55, 30, 20);
          footerPanel.add(footerSkipField);
        }
        {
          footerFontSizeField = new JTextField(); 
          footerFontSizeField.setBounds(292, 30, 30, 20);
          footerPanel.add(footerFontSizeField);
        }
        {
          footerColorField = new JTextField(); 
          footerColorField.setBounds(292, 55, 75, 20);
          footerPanel.add(footerColorField);
        }
        {
          footerTitleField = new JTextField(); 
          footerTitleField.setBounds(153, 115, 215, 20);
          footerPanel.add(footerTitleField);
        }
        {
          footerTitleAlignBox = new JComboBox();
          footerTitleAlignBox.setBounds(153, 140, 55, 21);
          footerTitleAlignBox.addItem("left");
          footerTitleAlignBox.addItem("center");
          footerTitleAlignBox.addItem("right");
          footerTitleAlignBox.setSelectedIndex(0);
          footerPanel.add(footerTitleAlignBox);
        }
        {
          footerPageNumField = new JTextField(); 
          footerPageNumField.setBounds(153, 200, 215, 20);
          footerPanel.add(footerPageNumField);
        }
        {
          footerPageNumAlignBox = new JComboBox();
          footerPageNumAlignBox.setBounds(153, 225, 55, 21);
          footerPageNumAlignBox.addItem("left");
          footerPageNumAlignBox.addItem("center");
          footerPageNumAlignBox.addItem("right");
          footerPageNumAlignBox.setSelectedIndex(0);
          footerPanel.add(footerPageNumAlignBox);
        }
        {
          footerStartPageField = new JTextField(); 
          footerStartPageField.setBounds(338, 225, 30, 20);
          footerPanel.add(footerStartPageField);
        }
        
        {
          // Tab order is the order the tabs appear in the dialog.
          tabbedPane.addTab("Page Format", pagePanel);
          tabbedPane.addTab("Rendering", renderingPanel);
          tabbedPane.addTab("PDF Viewer", viewerPanel);
          tabbedPane.addTab("Connection", proxyPanel);
          tabbedPane.addTab("Header", headerPanel);
          tabbedPane.addTab("Footer", footerPanel);
        }

        BorderLayout thisLayout = new BorderLayout();
        getContentPane().setLayout(thisLayout);
        thisLayout.setHgap(0);
        thisLayout.setVgap(0);
        
        this.setSize(new Dimension(500, 400));
        JPanel buttonPane = new JPanel();
        FlowLayout jPanel1Layout = new FlowLayout();
        jPanel1Layout.setAlignment(FlowLayout.RIGHT);
        buttonPane.setLayout(jPanel1Layout);

        JButton applyButton = new JButton(); 
        buttonPane.add(applyButton);
        applyButton.setText("Apply");
        // Apply writes the settings but keeps the dialog open; Cancel closes without applying
        // further edits, while changes from an earlier Apply stay.
        applyButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            applyOptions();
          }
        });
        
        JButton okButton = new JButton(); 
        buttonPane.add(okButton);
        okButton.setText(" OK ");
        okButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            applyOptions();
            dispose();
          }
        });
        
        JButton cancelButton = new JButton(); 
        buttonPane.add(cancelButton);
        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            dispose();
          }
        });
        
        this.getContentPane().add(tabbedPane);
        this.getContentPane().add(BorderLayout.SOUTH, buttonPane);
        // Called last, after every field exists, to show the current settings.
        refreshFields();
      }
      catch (Exception e)
      {
        e.printStackTrace(System.err);
      }
    }
    
    /**
     * Shows a second, new options dialog for the same browser; being modal, setVisible blocks
     * until it is closed.
     */
    public void showGUI()
    {
      try
      {
        new PD4BrowserOptions(browser).setVisible(true);
      }
      catch (Exception e)
      {
        e.printStackTrace(System.err);
      }
    }
    
    /**
     * Copies every field into the browser's converter. Insets and proxy port accept negative
     * numbers as their absolute value and replace non-numbers with a default that is also shown in
     * the field; header and footer numbers outside their ranges or not parsable leave the old
     * value silently. Only patch rendering, proxy host and proxy port set optionsChanged.
     */
    protected void applyOptions()
    {
      if (pageFormatBox.getSelectedItem() != null)
      {
        browser.converter.pageFormat = pageFormatBox.getSelectedItem().toString();
      }
      browser.converter.landscape = landscapeCheck.isSelected();
      // "-5" becomes 5 and "abc" becomes 10, with the field corrected to "10".
      try
      {
        browser.converter.insetTop = Integer.parseInt(insetTopField.getText());
        if (browser.converter.insetTop < 0)
        {
          browser.converter.insetTop = - browser.converter.insetTop;
        }
      }
      catch (NumberFormatException nfe)
      {
        browser.converter.insetTop = 10;
        insetTopField.setText("10");
      }
      try
      {
        browser.converter.insetLeft = Integer.parseInt(insetLeftField.getText());
        if (browser.converter.insetLeft < 0)
        {
          browser.converter.insetLeft = - browser.converter.insetLeft;
        }
      }
      catch (NumberFormatException nfe)
      {
        browser.converter.insetLeft = 10;
        insetLeftField.setText("10");
      }
      try
      {
        browser.converter.insetRight = Integer.parseInt(insetRightField.getText());
        if (browser.converter.insetRight < 0)
        {
          browser.converter.insetRight = - browser.converter.insetRight;
        }
      }
      catch (NumberFormatException nfe)
      {
        browser.converter.insetRight = 10;
        insetRightField.setText("10");
      }
      try
      {
        browser.converter.insetBottom = Integer.parseInt(insetBottomField.getText());
        if (browser.converter.insetBottom < 0)
        {
          browser.converter.insetBottom = - browser.converter.insetBottom;
        }
      }
      catch (NumberFormatException nfe)
      {
        browser.converter.insetBottom = 10;
        insetBottomField.setText("10");
      }
      if (unitsBox.getSelectedItem() != null)
      {
        browser.converter.units = unitsBox.getSelectedItem().toString();
      }
      
      // Compared before assignment so optionsChanged reflects a real change, not just pressing
      // Apply.
      if (browser.converter.patchRendering != patchCheck.isSelected())
      {
        browser.optionsChanged = true;
        browser.converter.patchRendering = patchCheck.isSelected();
      }
      
      browser.converter.splitRendering = 
        splitCheck.isSelected();
      browser.converter.pdfViewerExe =
        viewerPathField.getText();
      browser.converter.viewerParams =
        viewerParamsField.getText();
      if (!proxyHostField.getText().equals(browser.converter.proxyHost))
      {
        browser.optionsChanged = true;
        browser.converter.proxyHost = proxyHostField.getText();
      }
      // Port is compared with the value before this call, so retyping the same number does not
      // trigger a reload.
      int proxyCache = browser.converter.proxyPort;
      try
      {
        browser.converter.proxyPort = Integer.parseInt(proxyPortField.getText());
        if (browser.converter.proxyPort < 0)
        {
          browser.converter.proxyPort = - browser.converter.proxyPort;
        }
      }
      catch (NumberFormatException nfe)
      {
        browser.converter.proxyPort = 0;
        proxyPortField.setText("0");
      }
      if (proxyCache != browser.converter.proxyPort)
      {
        browser.optionsChanged = true;
      }
      
      
      // header and footer:
      int cache = -1;
      try
      {
        cache = Integer.parseInt(headerHeightField.getText());
        // Zero is accepted for heights, skip counts and start pages, while font sizes must be
        // above zero.
        if (cache >= 0)
        {
          browser.converter.headerMark.setAreaHeight(cache);
          // The separate height field is updated too, because renderPdf copies it back into the
          // mark before rendering.
          browser.converter.headerHeight = cache;
        }
      }
      catch (NumberFormatException nfe)
      {
      }
      try
      {
        cache = Integer.parseInt(headerSkipField.getText());
        if (cache >= 0)
        {
          browser.converter.headerMark.setPagesToSkip(cache);
        }
      }
      catch (NumberFormatException nfe)
      {
      }
      try
      {
        cache = Integer.parseInt(headerFontSizeField.getText());
        if (cache > 0)
        {
          browser.converter.headerMark.setFontSize(cache);
        }
      }
      catch (NumberFormatException nfe)
      {
      }
      try
      {
        // Color.decode accepts forms such as "#ff0000" or "0xff0000"; any invalid text leaves the
        // colour unchanged.
        Color c = Color.decode(headerColorField.getText());
        browser.converter.headerMark.setColor(c);
      }
      catch (Exception nfe)
      {
      }
      String cacheStr;
      cacheStr = headerTitleField.getText();
      // An empty template becomes null; otherwise the typed two-character escape backslash n is
      // turned into a real line break.
      if (cacheStr.length() == 0)
      {
        cacheStr = null;
      }
      else
      {
        cacheStr = replaceAll(cacheStr, "\\n", "\n");
      }
      browser.converter.headerMark.setTitleTemplate(cacheStr);
      if (headerTitleAlignBox.getSelectedItem() != null)
      {
        // Index order matches alignment codes 0 left, 1 center, 2 right.
        browser.converter.headerMark.setTitleAlignment(headerTitleAlignBox.getSelectedIndex());
      }
      cacheStr = headerPageNumField.getText();
      if (cacheStr.length() == 0)
      {
        cacheStr = null;
      }
      else
      {
        cacheStr = replaceAll(cacheStr, "\\n", "\n");
      }
      browser.converter.headerMark.setPageNumberTemplate(cacheStr);
      if (headerPageNumAlignBox.getSelectedItem() != null)
      {
        browser.converter.headerMark.setPageNumberAlignment(headerPageNumAlignBox.getSelectedIndex());
      }
      try
      {
        cache = Integer.parseInt(headerStartPageField.getText());
        if (cache >= 0)
        {
          browser.converter.headerMark.setInitialPageNumber(cache);
        }
      }
      catch (NumberFormatException nfe)
      {
      }
      
      try
      {
        // Footer settings follow the same rules as the header ones above.
        cache = Integer.parseInt(footerHeightField.getText());
        if (cache >= 0)
        {
          browser.converter.footerMark.setAreaHeight(cache);
          browser.converter.footerHeight = cache;
        }
      }
      catch (NumberFormatException nfe)
      {
      }
      try
      {
        cache = Integer.parseInt(footerSkipField.getText());
        if (cache >= 0)
        {
          browser.converter.footerMark.setPagesToSkip(cache);
        }
      }
      catch (NumberFormatException nfe)
      {
      }
      try
      {
        cache = Integer.parseInt(footerFontSizeField.getText());
        if (cache > 0)
        {
          browser.converter.footerMark.setFontSize(cache);
        }
      }
      catch (NumberFormatException nfe)
      {
      }
      try
      {
        Color c = Color.decode(footerColorField.getText());
        browser.converter.footerMark.setColor(c);
      }
      catch (Exception nfe)
      {
      }
      cacheStr = footerTitleField.getText();
      if (cacheStr.length() == 0)
      {
        cacheStr = null;
      }
      else
      {
        cacheStr = replaceAll(cacheStr, "\\n", "\n");
      }
      browser.converter.footerMark.setTitleTemplate(cacheStr);
      if (footerTitleAlignBox.getSelectedItem() != null)
      {
        browser.converter.footerMark.setTitleAlignment(footerTitleAlignBox.getSelectedIndex());
      }
      cacheStr = footerPageNumField.getText();
      if (cacheStr.length() == 0)
      {
        cacheStr = null;
      }
      else
      {
        cacheStr = replaceAll(cacheStr, "\\n", "\n");
      }
      browser.converter.footerMark.setPageNumberTemplate(cacheStr);
      if (footerPageNumAlignBox.getSelectedItem() != null)
      {
        browser.converter.footerMark.setPageNumberAlignment(footerPageNumAlignBox.getSelectedIndex());
      }
      try
      {
        cache = Integer.parseInt(footerStartPageField.getText());
        if (cache >= 0)
        {
          browser.converter.footerMark.setInitialPageNumber(cache);
        }
      }
      catch (NumberFormatException nfe)
      {
      }
    }
    
    /**
     * Loads every widget from the converter, the reverse of applyOptions. Line breaks in templates
     * are shown as backslash n so they fit on one line, and alignment codes are turned back into
     * item names; a code outside 0 to 2 gives an empty string, which is not an item, so the
     * non-editable box keeps its current selection.
     */
    protected void refreshFields()
    {
      pageFormatBox.setSelectedItem(browser.converter.pageFormat);
      landscapeCheck.setSelected(browser.converter.landscape);
      insetTopField.setText(""+browser.converter.insetTop);
      insetLeftField.setText(""+browser.converter.insetLeft);
      insetRightField.setText(""+browser.converter.insetRight);
      insetBottomField.setText(""+browser.converter.insetBottom);
      unitsBox.setSelectedItem(browser.converter.units);
      
      patchCheck.setSelected(browser.converter.patchRendering);
      splitCheck.setSelected(browser.converter.splitRendering);
      viewerPathField.setText(browser.converter.pdfViewerExe);
      viewerParamsField.setText(browser.converter.viewerParams);
      proxyHostField.setText(browser.converter.proxyHost);
      proxyPortField.setText(""+browser.converter.proxyPort);
      
      // header and footer:
      headerHeightField.setText(""+browser.converter.headerMark.getAreaHeight());
      // These read the marks themselves rather than the separate height fields.
      headerSkipField.setText(""+browser.converter.headerMark.getPagesToSkip());
      headerFontSizeField.setText(""+browser.converter.headerMark.getFontSize());
      headerColorField.setText(toHexColor(browser.converter.headerMark.getColor()));
      headerTitleField.setText(replaceAll(browser.converter.headerMark.getTitleTemplate(), "\n", "\\n"));
      String tt = "";
      switch (browser.converter.headerMark.getTitleAlignment())
      {
        case 0:
          tt = "left";
          break;
        case 1:
          tt = "center";
          break;
        case 2:
          tt = "right";
          break;
        default:
      }
      headerTitleAlignBox.setSelectedItem(tt);
      headerPageNumField.setText(replaceAll(browser.converter.headerMark.getPageNumberTemplate(), "\n", "\\n"));
      tt = "";
      switch (browser.converter.headerMark.getPageNumberAlignment())
      {
        case 0:
          tt = "left";
          break;
        case 1:
          tt = "center";
          break;
        case 2:
          tt = "right";
          break;
        default:
      }
      headerPageNumAlignBox.setSelectedItem(tt);
      headerStartPageField.setText(""+browser.converter.headerMark.getInitialPageNumber());
      
      footerHeightField.setText(""+browser.converter.footerMark.getAreaHeight());
      footerSkipField.setText(""+browser.converter.footerMark.getPagesToSkip());
      footerFontSizeField.setText(""+browser.converter.footerMark.getFontSize());
      footerColorField.setText(toHexColor(browser.converter.footerMark.getColor()));
      footerTitleField.setText(replaceAll(browser.converter.footerMark.getTitleTemplate(), "\n", "\\n"));
      tt = "";
      switch (browser.converter.footerMark.getTitleAlignment())
      {
        case 0:
          tt = "left";
          break;
        case 1:
          tt = "center";
          break;
        case 2:
          tt = "right";
          break;
        default:
      }
      footerTitleAlignBox.setSelectedItem(tt);
      footerPageNumField.setText(replaceAll(browser.converter.footerMark.getPageNumberTemplate(), "\n", "\\n"));
      tt = "";
      switch (browser.converter.footerMark.getPageNumberAlignment())
      {
        case 0:
          tt = "left";
          break;
        case 1:
          tt = "center";
          break;
        case 2:
          tt = "right";
          break;
        default:
      }
      footerPageNumAlignBox.setSelectedItem(tt);
      footerStartPageField.setText(""+browser.converter.footerMark.getInitialPageNumber());
    }
  }
  
  /**
   * Panel that draws a classpath image at its top-left corner as background for absolutely placed
   * widgets.
   */
  public static class PD4Panel extends JPanel
  {
    String imagePath = null;
    ImageIcon imageIcon = null;
    Image image = null;
    private final PD4Browser browser;
    
    public PD4Panel(PD4Browser browser, String imagePath)
    {
      super();
      this.browser = browser;
      // Non-opaque, so super.paintComponent does not fill the background over the image drawn
      // first.
      this.setOpaque(false);
      // Concatenation turns a null path into the text "null" before the resource lookup.
      this.imagePath = ""+imagePath;
      java.net.URL imgURL = 
        getClass().getResource(this.imagePath);
      imageIcon = new ImageIcon(imgURL);
      image = imageIcon.getImage();
    }
    
    /**
     * The image is drawn first and the panel's own painting afterwards, so child widgets appear on
     * top of it.
     */
    public void paintComponent(Graphics g)
    {
      g.drawImage(image, 0, 0, this);
      super.paintComponent(g);
    }
  }
  
  /**
   * Chooser filter showing directories and files ending in .html, .htm or .svg, compared in
   * lowercase.
   */
  public static class HtmlFilter extends FileFilter
  {
    private final PD4Browser browser;
    
    public HtmlFilter(PD4Browser browser)
    {
      this.browser = browser;
    }

    public boolean accept(File file)
    {
      // Directories must pass so the user can navigate into them.
      if (file.isDirectory()) 
      {
        return true;
      } 
      String ext = getExtension(file);
      if (ext != null) 
      {
        if (ext.equals("html") || ext.equals("htm") || ext.equals("svg"))
        {
          return true;
        }
        else 
        {
          return false;
        }
      }
      return false;
    }
    
    //Returns the extension portion of the file's name. 
    private String getExtension(File f) 
    {
      // Returns the text after the last dot in lowercase, or null when the dot is first or last:
      // "A.HTM" gives "htm", ".htaccess" and "page." give null.
      String ext = null;
      String fileName = f.getName();
      int i = fileName.lastIndexOf('.');
      if (i > 0 &&  i < fileName.length() - 1) 
      {
        ext = fileName.substring(i+1).toLowerCase();
      }
      return ext;
    }   
    
    public String getDescription()
    {
      return "Just HTMLs";
    }   
  }
  
  /**
   * Work run by IndeterminateRunner; throwing InterruptedException marks the run as not completed.
   */
  public interface IndeterminateOperation
  {
    void run() throws InterruptedException;
  }
  
  /**
   * Starts the task at once on a new thread named "IndeterminateOperation", showing busyPanel in
   * the scroll pane until the task ends, fails or is interrupted; onFinished then puts the preview
   * back.
   */
  private class IndeterminateRunner
  {
    private Thread worker;
    public IndeterminateRunner(final IndeterminateOperation task)
    {
      worker = new Thread(new Runnable()
      {
        public void run()
        {
          try
          {
            // The busy panel is shown before the task starts, so a long load or conversion is
            // visibly in progress.
            scrollPane.setViewportView(busyPanel);
            task.run();
            onFinished(true);
          }
          catch (InterruptedException e)
          {
            onFinished(false);
          }
          catch (Throwable excp)
          {
            onFinished(false);
            excp.printStackTrace();
          }
        }
      }, "IndeterminateOperation");
      worker.start();
    }
    /**
     * Restores the preview whether or not the task completed; the worker reference is cleared when
     * it ends.
     */
    private synchronized void onFinished(boolean completed)
    {
      worker = null;
      scrollPane.setViewportView(pictureLabel);
    }
  }
  
  private JPanel busyPanel;


  /**
   * Label used as the scroll pane's client. Both tracking methods return false so the label keeps
   * the image's size and the scroll pane scrolls over it, with 30 pixel steps for the arrow keys
   * and scrollbar arrows.
   */
  public static class ScrollablePicture extends JLabel implements Scrollable 
  {
    private int unitSize = 30;
    private final PD4Browser browser;
    
    public ScrollablePicture(PD4Browser browser) 
    {
      this.browser = browser;
    }
    
    public Dimension getPreferredScrollableViewportSize() 
    {
      return getPreferredSize();
    }
    
    /**
     * Scrolls to the next multiple of unitSize: at y = 75 scrolling up moves 15 to 60 and
     * scrolling down moves 15 to 90; at y = 60 scrolling up moves a full 30, because the remainder
     * is zero.
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, 
                                          int orientation,
                                          int direction) 
    {
      int currentPosition = 0;
      if (orientation == SwingConstants.HORIZONTAL) 
      {
        currentPosition = visibleRect.x;
      } 
      else 
      {
        currentPosition = visibleRect.y;
      }
      if (direction < 0) 
      {
        int newPosition = 
          currentPosition - 
          (currentPosition / unitSize) * unitSize;
        return (newPosition == 0) ? unitSize : newPosition;
      } 
      return ((currentPosition / unitSize) + 1) * unitSize
        - currentPosition;
    }
      
    /**
     * One page minus a unit, so 30 pixels of the previous view stay visible after a page scroll.
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect,
                                           int orientation, 
                                           int direction) 
    {
      if (orientation == SwingConstants.HORIZONTAL) 
      {
        return visibleRect.width - unitSize;
      } 
      return visibleRect.height - unitSize;
    }

    public boolean getScrollableTracksViewportWidth() 
    {
      return false;
    }
      
    public boolean getScrollableTracksViewportHeight() 
    {
      return false;
    }
  }

  /**
   * Horizontal pixel ruler drawn as the scroll pane's column header, with a short tick every 10
   * pixels and a full-height tick and number every 50.
   */
  public static class Rule extends JComponent 
  {
    private static final Font rulerFont = new Font("SansSerif", Font.PLAIN, 10);
    
    public Rule() 
    {
      // Only the height of 15 matters; the header takes its width from the viewport.
      setPreferredSize(new Dimension(15, 15));
    }

    protected void paintComponent(Graphics g) 
    {
      // Painting is limited to the clip area, so only the visible part of the ruler is drawn.
      Rectangle clipBounds = g.getClipBounds();
      g.setColor(Color.white);
      g.fillRect(clipBounds.x, clipBounds.y, 
        clipBounds.width, clipBounds.height);
      
      // painting:
      g.setFont(rulerFont);
      g.setColor(Color.gray);
      
      // Bottom line separating the ruler from the page preview.
      g.drawLine(0, clipBounds.height-1, clipBounds.width-1, clipBounds.height-1);
      // Tick range is rounded to multiples of 10 around the clip: for x = 37 and width 100, start
      // is 30 and end is 140.
      int start = (clipBounds.x/10)*10;
      int end = (((clipBounds.x+clipBounds.width)/10)+1)*10;
      for (int i = start; i < end; i += 10) 
      {
        int h = 3;
        if (i%50 == 0) 
        {
          h = 15;
          // The number is drawn 3 pixels to the right of its tick.
          g.drawString(Integer.toString(i), i+3, 10);
        }
        if (i != start) 
        {
          // Ticks run up from y = 14: a short one ends at 11, a long one at -1, covering the full
          // height. The tick at start is skipped, since it can lie at the clip's left edge.
          g.drawLine(i, 14, i, 15-h-1); // Ticks
        }
      }
    }
  }

  /**
   * Border with a one-pixel outline on top and left and a two-step fading shadow on the right and
   * bottom, matching its insets.
   */
  public static class ShadowBorder extends AbstractBorder 
  {
    /**
     * One pixel on top and left for the outline; three on the right and bottom for the outline
     * plus two shadow lines.
     */
    private static final Insets shadowInsets = new Insets(1, 1, 3, 3);

    public Insets getBorderInsets(Component c) 
    {
      return shadowInsets;
    }
    
    public void paintBorder(Component c, Graphics g, int x, int y, 
                            int width, int height) 
    {
      // Uses the look and feel's shadow colour, or gray when it defines none; the two shadow lines
      // use that colour at alpha 170 and 70.
      Color shadow = UIManager.getColor("controlShadow");
      if (shadow == null) shadow = Color.GRAY;
      Color mediumShadow = 
        new Color(shadow.getRed(), shadow.getGreen(), shadow.getBlue(), 170);
      Color lightShadow = 
        new Color(shadow.getRed(), shadow.getGreen(), shadow.getBlue(), 70);

      // Translating lets the rectangles below use coordinates relative to the border's own corner;
      // the translate at the end restores the caller's origin.
      g.translate(x, y);
      
      g.setColor(shadow);
      g.fillRect(0, 0, width-3, 1);
      g.fillRect(0, 0, 1, height-3);
      g.fillRect(width-3, 1, 1, height-3);
      g.fillRect(1, height-3, width-3, 1);

      // The medium shade fills the corners of the outline and the first shadow line just outside
      // it.
      g.setColor(mediumShadow);
      g.fillRect(width-3, 0, 1, 1);
      g.fillRect(0, height-3, 1, 1);
      g.fillRect(width-2, 1, 1, height-3);
      g.fillRect(1, height-2, width-3, 1);

      // The light shade forms the outer shadow line and the corner pixels, which gives the fading
      // edge.
      g.setColor(lightShadow);
      g.fillRect(width-2, 0, 1, 1);
      g.fillRect(0, height-2, 1, 1);
      g.fillRect(width-2, height-2, 1, 1);
      g.fillRect(width-1, 1, 1, height-2);
      g.fillRect(1, height-1, width-2, 1);

      g.translate(-x, -y);
    }    
  }  
  
}
