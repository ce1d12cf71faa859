/*
 * Builds a Swing window that asks the server whether this version is still accepted, shows a form
 * prefilled from an IP geolocation lookup, and on Submit pings each data center the server lists,
 * then reports the results back to it. Nearly all state lives in public static fields shared with
 * Utils. Utils.getDCData fills the data center lists once during doForm, and doPings reads them by
 * index while Utils.doCommand appends one latency and one packet entry per data center.
 * createAndShowGUI must run first, because doForm, doPings and the Utils helpers use the
 * container, form and labels that it and doForm create.
 */
package layout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

public class GlobePing {

	//UI elements
    public static String results;
	/**
	 * form and buttonForm are hidden while a run is in progress and shown again after a failure or
	 * a click on retest.
	 */
	public static JPanel form;
	public static JPanel buttonForm;
	/**
	 * Pulse image that is moved over the map to the data center being pinged; its size sets
	 * imageLabel's bounds.
	 */
	public static ImageIcon throb;
	public static JTextField fName =  new JTextField(10); 
	public static JTextField fEmail =  new JTextField(10);
	public static JTextField fCompany =  new JTextField(10);
	public static JTextField fCountry =  new JTextField(10);
	public static JTextField fRegion =  new JTextField(10);
	public static JTextField fCity =  new JTextField(10);
	public static JTextField fZIP =  new JTextField(10);
	public static JTextField fNumPings =  new JTextField(10);
	public static JCheckBox fEmailMe =  new JCheckBox();
	/**
	 * Error text in the third cell of the Name row; set to "Required field" when Submit finds the
	 * name empty, and cleared when a run starts.
	 */
	public static JLabel eName = new JLabel("");
	public static Color bgColor = Color.WHITE;
	public static JLabel status;
	public static JLabel statusLabel;
	/**
	 * Shown after a completed run; clicking it restores the form and hides the results.
	 */
	public static JLabel retest;
	
	//internal vars
	public static String version = "3.0"; //VERSION #
	public static String appTitle = "Acme Connectivity Tester";
	/**
	 * Echo requests per data center. Starts at 4 and is replaced by validatePings only with values
	 * from 1 to 100; doCommand also uses it to find where ping's summary lines start.
	 */
	public static int numPings = 4;
	/**
	 * Base address for every server call; the system property read here can replace the default.
	 */
	public static String bURL = System.getProperty("acme.bURL", "https://www.acme.example/web/community/");
	public static String appDownloadURL = bURL + "connectivity-test-download";
	/**
	 * Ends in CMD=, so callers append the command name, such as getVersion or getDataCenters.
	 */
	public static String resourceURL = bURL + "pingtest?p_p_id=pingTest_WAR_pingTestportlet&p_p_lifecycle=2&p_p_mode=view&p_p_resource_id=generateData&CMD=";
	public static String stdMs = "Failed to retrieve";
	public static JFrame frame = new JFrame(appTitle + " " + version);
	/**
	 * ips, cities, countries, xpos and ypos are parallel lists: getDCData appends to all five
	 * together for each valid data center, so index i refers to the same data center in each.
	 */
	public static ArrayList<String> ips =  new ArrayList<String>();
	public static ArrayList<String> cities =  new ArrayList<String>();
	public static ArrayList<String> countries =  new ArrayList<String>();
	public static ArrayList<Integer> xpos =  new ArrayList<Integer>();
	public static ArrayList<Integer> ypos =  new ArrayList<Integer>();
	public static ArrayList<String> packets =  new ArrayList<String>();
	/**
	 * responseTimes and packetData are cleared at the start of each run and receive one entry per
	 * data center from doCommand, in the same order as ips.
	 */
	public static ArrayList<String> responseTimes =  new ArrayList<String>();
	public static ArrayList<String> packetData =  new ArrayList<String>();
	public static JPanel container;
    static JPanel statusPanel;
	public static JLabel imageLabel;
	public static JLabel msgLabel;
	public static JPanel image;
	/**
	 * Public address from Utils.getExternalIP; used for the geolocation lookup and sent with the
	 * results.
	 */
	public static String externalIP;
	/**
	 * Uses absolute positioning (createAndShowGUI sets a null layout), so every child needs
	 * explicit bounds.
	 */
	public static JPanel upperSection = new JPanel();
	
	
	public static void main(String[] args) {
		
		//this should build the GUI ASAP due to this being a UI app
	    SwingUtilities.invokeLater(new Runnable() {
	        public void run() {
	            // this is the anonymous Runnable, so its class is passed; only its class loader is
	            // used, to find the images on the classpath.
	            createAndShowGUI(this.getClass());
	        }
	    });
	}

	/**
	 * Lays out the header, then adds the form, an obsolete-version notice or a no-connection
	 * notice depending on the server's version check, and finally packs and shows the frame.
	 */
	private static void createAndShowGUI(Class thisClass) {
        container = new JPanel();
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        container.setPreferredSize(new Dimension(1000, 630));
        container.setMaximumSize(container.getPreferredSize());
        container.setMinimumSize(container.getPreferredSize());
        container.setOpaque(true);
        container.setBackground(bgColor);
        upperSection.setLayout(null);
        upperSection.setBackground(bgColor);
        try {
				// getResource looks in the classpath root; if an image is missing, the exception
				// skips the rest of this block, including adding upperSection to the container.
				throb = new ImageIcon(thisClass.getClassLoader().getResource("pulse.gif"));
        		imageLabel = new JLabel();
               	imageLabel.setIcon(throb);        		
        		upperSection.add(imageLabel);
        		// Stays hidden until doPings places it over a data center.
        		imageLabel.setVisible(false);
        		
            	msgLabel = new JLabel();
        		upperSection.add(msgLabel);
        		msgLabel.setText("<html>Please complete the form below and click the Submit button</html>");
            	msgLabel.setBounds(20, 80, 300, 200);

        		ImageIcon globe = new ImageIcon(thisClass.getClassLoader().getResource("globe_logo.png"));
            	JLabel logoLabel = new JLabel();
            	logoLabel.setBackground(bgColor);
            	logoLabel.setIcon(globe);
        		upperSection.add(logoLabel);
        		logoLabel.setBounds(20, 20, globe.getIconWidth(), globe.getIconHeight());

        		retest = new JLabel();
        		retest.setText("<html><br>Your tests were successfuly completed. Thank you.<br><a href=\"#\">Test again &raquo;</a><br></html>");
        		retest.setVisible(false);
        		upperSection.add(retest);
        		// Shares the logo's bounds and stays hidden until a run completes.
        		retest.setBounds(20, 20, globe.getIconWidth(), globe.getIconHeight());
        		retest.setCursor(new Cursor(Cursor.HAND_CURSOR));
        		retest.addMouseListener(new MouseAdapter() {

        		    @Override
        		    public void mouseClicked(MouseEvent e) {
        		        // Returns to the form state; the data center lists are kept, so the next
        		        // run pings the same data centers.
        		        form.setVisible(true);
        		        buttonForm.setVisible(true);
        		        retest.setVisible(false);
        	    	    statusLabel.setText("");
        	    	    statusPanel.setVisible(false);
        		    }
        		});        		

        		
        		JLabel welcomeHeader = new JLabel();
        		welcomeHeader.setBackground(bgColor);
        		welcomeHeader.setText("<html><div style=\"font-weight: normal; font-size:16px\">" + appTitle + "</div></html>");
        		upperSection.add(welcomeHeader);
        		welcomeHeader.setBounds(20, 30, 300, 200);
        		
        		//set sizes
        		container.add(upperSection);
        		// Preferred size is the logo size plus margins, because a panel with a null layout
        		// cannot compute one itself.
        		Dimension sz = new Dimension(globe.getIconWidth() + 40, globe.getIconHeight() + 50);
        		upperSection.setPreferredSize(sz);

        } catch (Exception e) { //incase unable to find images resources
        	e.printStackTrace();
        }

        //make sure this version is still supported and that there's a connection
        int check = Utils.isVersionValid();
        // 1 means supported, 2 means the server answered without this version, and anything else
        // (3) means the server could not be reached.
        if (check == 1) {
        	doForm();
        }
        else if (check == 2) {
        	Utils.doInvalidVersion();
        }
        else {
        	Utils.doNoConnectivity(); 
        }
        
        //leave some padding here; it'll add some spacing at the bottom to make the form
        //look nicer
        container.add(new JLabel("<html><br></html>"));
        
        //Display the window.
        frame.setContentPane(container);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // pack sizes the frame from the preferred sizes, including the container's fixed 1000 x
        // 630.
        frame.pack();
        frame.setVisible(true);
    }
	
	/**
	 * Runs only after a successful version check. Builds the hidden status panel, then loads the
	 * data centers with getDCData before adding the form, so doPings has lists to loop over; if
	 * loading fails the lists stay empty and a run pings nothing.
	 */
	public static void doForm() {
        statusPanel = new JPanel();
        statusPanel.setBackground(bgColor);
	    statusLabel = new JLabel();
		Font f = statusLabel.getFont();
		// Clears the bold bit from the style so the results table is drawn in plain weight.
		statusLabel.setFont(f.deriveFont(f.getStyle() & ~Font.BOLD));
	    statusPanel.add(statusLabel);
	    JLabel padding = new JLabel("<html><br></html>");
	    statusPanel.add(padding);
	    
	    // The 2x1 grid below needs exactly two children: statusLabel and padding.
	    statusPanel.setLayout(new SpringLayout());
	    SpringUtilities.makeCompactGrid(statusPanel,
	            2, 1, //rows, cols
	            30, 30,        //initX, initY
	            0, 10);       //xPad, yPad
	    container.add(statusPanel);
	    
	    statusPanel.setVisible(false);
    	
        //get the data centers from the server
        Utils.getDCData();

        //add form fields
	    form = new JPanel(new SpringLayout());
	    form.setBackground(bgColor);

	    // The 9 x 3 grid below expects 27 children. Name adds its label and field, and eName fills
	    // its third cell; each of the seven optional fields adds a label, a field and a spacer;
	    // the checkbox adds a label, the box and an empty label. Adding a field means changing the
	    // row count.
	    Utils.doField("Name:", fName, true);
	    form.add(eName);
	    eName.setForeground(Color.RED);
	    Utils.doField("Email:", fEmail, false);
	    Utils.doField("Company:", fCompany, false);
	    Utils.doField("Country:", fCountry, false);
	    Utils.doField("Region:", fRegion, false);
	    Utils.doField("City:", fCity, false);
	    Utils.doField("ZIP Code:", fZIP, false);
	    Utils.doField("No. of Echo Tests:", fNumPings, false);
	    fEmailMe.setBackground(bgColor);
	    Utils.doCheckbox("Email me the results:", fEmailMe, true);

	    //Lay out the Form.
	    SpringUtilities.makeCompactGrid(form,
	            9, 3, //rows, cols
	            30, 10,        //initX, initY
	            10, 7);       //xPad, yPad

	    form.setOpaque(true);

	    container.add(form);
	    
	    //autofill some values here
	    fNumPings.setText(Integer.toString(GlobePing.numPings));

	    //get the IP. If it fails, then no connectivity, fail gracefully
	    externalIP = Utils.getExternalIP();

		try {
			// getGeoLocation returns null on failure, so getString throws and the catch leaves the
			// fields blank; a missing key stops the filling at that field.
			JSONObject geo = Utils.getGeoLocation(externalIP);
		    fCountry.setText(geo.getString("country_name"));
		    fRegion.setText(geo.getString("region_name"));
		    fCity.setText(geo.getString("city"));
		    fZIP.setText(geo.getString("zipcode"));
		}
		catch (Exception e) {
			//just catch it, blank fields will show then
			System.out.println(e);
		}
		
	    JButton but = new JButton("Submit");
	    JButton cBut = new JButton("Cancel");

	    buttonForm = new JPanel(new SpringLayout());
	    buttonForm.setBackground(bgColor);
	    buttonForm.add(but);
	    buttonForm.add(cBut);
	    
	    but.addActionListener(new ActionListener() {
    	   public void actionPerformed(ActionEvent e) {
    		   // Runs the tests on a separate thread so the event thread stays free.
    		   doPings(e);
    	   }
    	});

	    cBut.addActionListener(new ActionListener() {
    	   public void actionPerformed(ActionEvent e) {
    		   frame.dispose();
    		   //do nothing else, window should just close.
    	   }
    	});
    	
	    //Lay out the Form.
	    SpringUtilities.makeCompactGrid(buttonForm,
	            1, 2, //rows, cols
	            30, 0,        //initX, initY
	            10, 10);       //xPad, yPad
	    buttonForm.setOpaque(true);
	    container.add(buttonForm);
	}
	
	    /**
	     * Checks the name, then on a new thread pings each data center in turn, shows a growing
	     * results table, and sends the form values and results to the server.
	     */
	    public static void doPings(final ActionEvent e){

	    Thread t = new Thread(new Runnable() {  //little thread to not freeze main thread
	    	
	    	public void run() {
		    		
			try {
				
	    		// An empty Name stops the run before the form is hidden; a name of only spaces
	    		// passes.
	    		if (GlobePing.fName.getText().equals("")) {
	    			//only required field* is name
	    			GlobePing.eName.setText("Required field");
	    			return;
	    		}

	    		GlobePing.imageLabel.setVisible(true);
    			GlobePing.eName.setText("");
	    		GlobePing.form.setVisible(false);
	    		GlobePing.buttonForm.setVisible(false);
	    		GlobePing.statusPanel.setVisible(true);
	    		
	    		//First, validate repetitions needed
	    		Utils.validatePings();
	    		// validatePings on the line above must come before the loop, because doCommand
	    		// reads numPings. The lists are cleared so that index x here matches index x in
	    		// ips for this run.
	    		GlobePing.responseTimes.clear();
	    		GlobePing.packetData.clear();
			    
	    		String tableStart = "<table style=\"border: 0px solid #adadad\" cellpadding=\"2\"><tr style=\"background:#efefef; border-bottom: 1px solid #adadad\"><td><b>Data Center</b></td><td><b>Packet Data</b></td><td><b>Latency</b></td></tr>";
	    		String tableBody = "";
				for (int x=0; x<ips.size(); x++) {
					// Moves the pulse image to the map position of the data center being pinged.
					GlobePing.imageLabel.setBounds(GlobePing.xpos.get(x), GlobePing.ypos.get(x), GlobePing.throb.getIconWidth(), GlobePing.throb.getIconHeight());
		    		GlobePing.imageLabel.setVisible(true);
		    		GlobePing.msgLabel.setText("<html><div style=\"font-weight:normal; font-size:12px; padding:5px 0px 0px 0px\">Contacting Acme " +
		    			cities.get(x) + 
		    			"</div><div style=\"padding:2px 0px\">" + 
		    			ips.get(x) + "</div>" +
		    			"<div style=\"padding:2px 0px\">Please wait...</div></html>");
		    		// Blocks until ping finishes and appends one entry to responseTimes and
		    		// packetData, which the next line reads at index x.
		    		Utils.doCommand(x);
		    		tableBody += "<tr><td>" + GlobePing.cities.get(x) + " (" + GlobePing.ips.get(x) + ")" + "</td><td>" + GlobePing.packetData.get(x) + "</td><td>" + GlobePing.responseTimes.get(x) + "</td></tr>";
		    		
	    		    // The table is rewritten after each data center so that rows appear as each
	    		    // ping completes.
	    		    GlobePing.statusLabel.setText("<html>" + tableStart + tableBody + "</table></html><br>");
				}
				
				msgLabel.setText("");
				
				//do the call

				String baseURL = bURL + "pingtest/-/pingTest/addTest/";
				
				// Each value is escaped by cleanString before it goes into the URL; the checkbox
				// value is true or false and needs no escaping.
				String name = Utils.cleanString(fName.getText());
				String email = Utils.cleanString(fEmail.getText());
				String country = Utils.cleanString(fCountry.getText());
				String region = Utils.cleanString(fRegion.getText());
				String city = Utils.cleanString(fCity.getText());
				String zip = Utils.cleanString(fZIP.getText());
				String company = Utils.cleanString(fCompany.getText());
				String dt = Utils.cleanString(new Date().toString());
				String mail = String.valueOf(fEmailMe.isSelected());
				
				String ip = "";
				try {
					// Local address of this machine, sent alongside the external one; left empty
					// if it cannot be resolved.
					ip = Utils.cleanString(InetAddress.getLocalHost().getHostAddress());
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
				
				// The two arrays are paired by position, so a new parameter must be added at the
				// same index in both.
				String[] paramNames = {"mail", "name", "country", "region", "city", "zip", "company", "email", "ip", "externalIP", "localTime"};
				String[] params = {mail, name, country, region, city, zip, company, email, ip, externalIP, dt};
				
				// Example: with two data centers the URL ends with ?mail=...&localTime=...
				// followed by &city0=...&result0=... and &city1=...&result1=...
				String fullURL = baseURL + Utils.doQueryString(paramNames, params) + Utils.doResults(); 
				System.out.println(fullURL);
				
			    // Sends the results as a GET request; the reply is not used.
			    Utils.getSiteResponse(fullURL);
			    
	    		//make sure the image is hidden
	    		GlobePing.imageLabel.setVisible(false);
	    		// Offers a new run; the form stays hidden until retest is clicked.
	    		GlobePing.retest.setVisible(true);
			
		    	} catch (Exception e) {
		    		// Any exception in the run ends here, including a failure to start the ping
		    		// process.
		    		GlobePing.statusLabel.setText("<html><br>Your tests could not be completed. Please try again.<br>If subsequent tests fail, please contact your Acme representative.</html>");
		    		// The form comes back under this message, so the user can try again.
		    		GlobePing.imageLabel.setVisible(false);
		    		msgLabel.setText("");
		    		GlobePing.form.setVisible(true);
		    		GlobePing.buttonForm.setVisible(true);
		    	}
	    	}
	    });
	    
	    t.start();
	}
}
