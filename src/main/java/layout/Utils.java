/*
 * Helpers for GlobePing: reading the first line of an HTTP response, the version check, loading
 * data centers, looking up the external IP and geolocation, running Windows ping against one data
 * center and parsing its output, building query strings, and adding rows to GlobePing's form. Many
 * methods read or write GlobePing's static fields directly, so results pass between them through
 * those shared lists rather than through return values. Network failures are mostly absorbed:
 * getSiteResponse turns any exception into the text "error", and callers fall back to defaults or
 * empty data.
 */
package layout;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
	
	//builds the per data center part of the query string
	public static String doResults() {
		// Appends five parameters per data center, numbered by index; one data center gives
		// &city0=..&country0=..&ip0=..&packet0=..&result0=... If a list is shorter than ips, the
		// exception stops the loop and the parameters built so far are returned.
		String result = "";
		
		try {
			for (int i=0; i<GlobePing.ips.size(); i++) {
            	result += "&city" + i + "=" + cleanString(GlobePing.cities.get(i));	
            	result += "&country" + i + "=" + cleanString(GlobePing.countries.get(i));
            	result += "&ip" + i + "=" + cleanString(GlobePing.ips.get(i));
            	result += "&packet" + i + "=" + cleanString(GlobePing.packetData.get(i));
            	result += "&result" + i + "=" + cleanString(GlobePing.responseTimes.get(i));
			}
			return result;
		}
		catch (Exception e) {
			System.out.println(e);
			
		}
		return result;
	}
	
	public static int isVersionValid() {
		// Expects a comma-separated list. With a reply of 2.9,3.0, the check looks for ,3.0,
		// inside ,2.9,3.0, and returns 1.
		String versions = getSiteResponse(GlobePing.resourceURL + "getVersion");
		if (versions.equals("error")) {
			return 3; //can't connect
		}
		else if (("," + versions).contains("," + GlobePing.version + ",")) { //make sure there's a comma on each side
			return 1; //is valid
		}
		else {
			return 2; //invalid version
		}
	}

	//returns the first line of the response ("" for an empty one), or "error" on failure
	public static String getSiteResponse(String link) {
		// Only the first line is read, and try-with-resources closes the stream. Any failure,
		// including a malformed link, yields "error", so callers cannot tell it apart from a
		// server whose reply is error.
		try {
	    	URL url = new URL(link);
	        try (BufferedReader in = new BufferedReader(
	        new InputStreamReader(url.openStream()))) {
	        String line = in.readLine();
	        return line == null ? "" : line;
	        }

		} catch (Exception e) {
			System.out.println(e);
			return "error";
		} 
	}
	
	public static String getExternalIP() {
		String[] ipChecker = {"http://checkip.amazonaws.com/", "http://myexternalip.com/raw"};
		
		String ip = getSiteResponse(ipChecker[0]);
		// The second service is asked only when the first replies with an empty line; an "error"
		// from the first is returned unchanged.
		if (ip.equals("")) {
			ip = getSiteResponse(ipChecker[1]); //try the other
		}
		return ip;
	}
	
	/**
	 * Escapes text for use as a query value; s must not be null.
	 */
	public static String cleanString(String s) {
		s = s.trim(); //remove whitespace
		// % is escaped first so that the % signs added by the following replacements are not
		// escaped again. Example: " a b%" becomes "a b%" after trim, then "a b%25", then
		// "a%20b%25".
		s = s.replaceAll("%", "%25");
		s = s.replaceAll(" ", "%20");
		s = s.replaceAll("&", "%26");
		s = s.replaceAll("#", "%23");
		// Slashes are removed rather than escaped.
		s = s.replaceAll("/", "");
		
        try {
    		s = new String(s.getBytes("UTF-8"), "UTF-8");
        } catch (Exception e) {
        	//just catch, do nothing
        }
		
		return s;
	}
	
	/**
	 * Runs Windows ping through cmd.exe for data center n and blocks until its output ends. Apart
	 * from exceptions thrown before the output is read, each call appends exactly one entry to
	 * both responseTimes and packetData, keeping them aligned with ips.
	 */
	public static void doCommand(int n) throws Exception {
		//pings the n-th data center and records its packet statistics and latency
		
    	List<String> command = new ArrayList<String>();
        command.add("cmd.exe");
        command.add("/c");	
        // chcp 437 switches the console code page before ping runs, joined to it by &&.
        command.add("chcp");
        command.add("437");
        command.add("&&");
        command.add("ping");
        // -f sets Don't Fragment and -n gives the echo count.
        command.add("-f");
        command.add("-n");
        command.add(Integer.toString(GlobePing.numPings));
        String host = GlobePing.ips.get(n);
        // The host goes onto a cmd.exe command line, so only values that pass isHostArgument are
        // used; any other value is recorded as unreachable.
        if (!isHostArgument(host)) {
        	GlobePing.responseTimes.add("Destination host unreachable");
        	GlobePing.packetData.add("");
        	return;
        }
        command.add(host);
        
        String s = null;
        Process process = new ProcessBuilder(command).start();
        BufferedReader stdInput = new BufferedReader(new 
             InputStreamReader(process.getInputStream()));
        
        boolean avFound = false;
        try {
        	int x = 1;
	        int packetDataLine = GlobePing.numPings + 6;
	        System.out.println("GlobePing.numPings: " + GlobePing.numPings);
	        String fullReport = "";
        	while ((s = stdInput.readLine()) != null) {
                System.out.println("line " + x + ": " + s);
			    if (x >= packetDataLine) { //append the packet statistics and latencies
			    	fullReport += s.trim(); //save it for later
			    }
                x++;
            }
            // Packet statistics end at the first "),"; if it is absent, packetEnd is -1 and the
            // packet text becomes empty.
            int packetEnd = fullReport.indexOf("),");
            System.out.println(fullReport.substring(0, packetEnd+1));
            // The latency is the text after the last colon. With every packet lost, ping prints no
            // round trip times and there is no latency.
            String[] parts = fullReport.split(":"); //this text works for English
            System.out.println(parts[parts.length - 1]);
            // The text after the last colon becomes the latency. Without an "Average" entry, as
            // when every packet is lost, the result is recorded as unreachable.
            GlobePing.responseTimes.add(fullReport.contains("Average") ? parts[parts.length - 1] : "Destination host unreachable");
            GlobePing.packetData.add(fullReport.substring(0, packetEnd+1));
            avFound = true; 
        } catch (Exception e) {
        	System.out.println("error pinging are parsing results: " + e);
        }
        
        //connection fail optional logic
        if (!avFound) {
        	// Covers read or parse failures, so both lists still get an entry for this data
        	// center.
        	GlobePing.responseTimes.add("Destination host unreachable");
        	GlobePing.packetData.add("");
        }
    		    
	}	
	
	//accepts IPv4/IPv6 literals and host names as a single ping argument
	private static boolean isHostArgument(String host) {
		if (host == null || host.isEmpty() || host.startsWith("-")) {
			return false;
		}
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == '.' || c == '-' || c == ':' || c == '_';
			if (!ok) {
				return false;
			}
		}
		return true;
	}
	
	public static void doInvalidVersion() {
		JPanel invalidVersion = new JPanel ();
		invalidVersion.setBackground(GlobePing.bgColor);
		// Hides the form prompt, since no form is shown for an unsupported version.
		GlobePing.msgLabel.setVisible(false);
		
		JLabel link = new JLabel();
		link.setText("<html>This is an obsolete version of the " + GlobePing.appTitle + " app. <a href=\"" + GlobePing.appDownloadURL + "\">Click here to download the latest version.</a></html>");
		link.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Clicking the text opens the download page in the default browser; errors are ignored.
		link.addMouseListener(new MouseAdapter() {

		    @Override
		    public void mouseClicked(MouseEvent e) {
			    try {
			    	Desktop.getDesktop().browse(new URI(GlobePing.appDownloadURL)); //ask to go to the website	
			    } catch (Exception e1) {
			    	//gracefully fail
			    }
		    }
		});
		
		invalidVersion.add(link);
		GlobePing.container.add(invalidVersion);
	}	
	
	public static void doNoConnectivity() {
		// Adds a notice below the header; no form is built in this case.
		JPanel noConnectivity = new JPanel ();
		JLabel message = new JLabel();
		message.setText("<html><br>Could not contact Acme's servers. Please ensure you have web connectivity and try again.<br><br>If the issue persists, please contact your Acme representative.</a></html>");
		noConnectivity.add(message);
		GlobePing.container.add(noConnectivity);
	}

	/**
	 * Queries a public geolocation service for ip; the reply must be a single-line JSON object.
	 */
	public static JSONObject getGeoLocation(String ip) {
		try {

	    	System.out.println(ip);

			//ipstack.com
			String geo = getSiteResponse("http://api.ipstack.com/" + ip + "?access_key=YOUR_IPSTACK_ACCESS_KEY");

	    	System.out.println(geo);
			return new JSONObject(geo);

		}
		catch (Exception e) {
			// Any failure, including a reply that is not JSON, returns null.
			return null;
		}
	}	

	public static void doCheckbox(String label, JCheckBox f, boolean selected) {
		// Adds three cells to one form row: the label, the checkbox and an empty filler.
		JLabel checkboxLabel =  new JLabel(label, JLabel.TRAILING);
		GlobePing.form.add(checkboxLabel);
		f.setSelected(selected);
		GlobePing.form.add(f);
		GlobePing.form.add(new JLabel (""));
	}
	
	public static void doField(String label, JTextField f, boolean required) {
		// Required fields get a " *" suffix. Optional fields add a spacer as their third cell,
		// while required ones add only two cells, so the caller must add the third itself, as
		// doForm does with eName.
		String flag = required ? " *" : "  ";
		JLabel fieldLabel =  new JLabel(label + flag, JLabel.TRAILING);
		GlobePing.form.add(fieldLabel);
		GlobePing.form.add(f);
		if (!required) {
			GlobePing.form.add(new JLabel ("                                        ")); //takes care of the margin for required fields
		}
	}
	
    public static String doQueryString(String[] paramNames, String[] params) {
		try {
	    	String query = "";

	    	// The first pair gets ? and later ones &. Example: names {mail, name} with values
	    	// {true, x} give ?mail=true&name=x. Values are added as given, so callers escape them
	    	// first.
	    	for (int i = 0; i < params.length; i++) {
	    		if (i == 0) {
	    			query += "?";
	    		}
	    		else {
	    			query += "&";
	    		}
	    		query += paramNames[i] + "=" + params[i];
	    	}
	    	return query;
		}
		catch (Exception e) {
			System.out.println(e);
			return "";
		}
	}
    
    public static void validatePings() {
        try {
            int pings = Integer.parseInt(GlobePing.fNumPings.getText());
    	    // Values outside 1 to 100 leave numPings unchanged but stay in the field; only a
    	    // non-number resets the field to the current count.
    	    if (pings > 0 && pings <= 100) { //userlimit with a sane maximum
    	    	GlobePing.numPings = pings;
    	    }
        }
        catch (Exception e) {
        	//just restore the original value
        	System.out.println(e);
    	    GlobePing.fNumPings.setText(Integer.toString(GlobePing.numPings));
        }
    }
    
    public static void getDCData() {
		//Get DC info from web
	    //expect this data to return as this json object: [{"City":"San Jose","Country":"United States","IP":"203.0.113.10","Xpos":229,"Ypos":204}]
        try {
        	// The lists are only appended to here; doForm calls this once.
        	String dcs = getSiteResponse(GlobePing.resourceURL + "getDataCenters");
        	System.out.println("******************* DCs *****************");
        	System.out.println(dcs);
		    // A reply that is not a JSON array, such as "error", throws here and leaves all lists
		    // untouched.
		    JSONArray array = new JSONArray (dcs);
		    for (int i=0; i<array.length(); i++) {
		    	// An entry with a missing key or a wrong type throws before anything is added, so
		    	// it is skipped and the five lists keep the same length.
		    	try {
		    		JSONObject obj = (JSONObject)array.get(i);
		    		String city = obj.getString("City"), country = obj.getString("Country"), ip = obj.getString("IP");
		    		int x = obj.getInt("Xpos"), y = obj.getInt("Ypos");
		    		GlobePing.cities.add(city);
		    		GlobePing.countries.add(country);
		    		GlobePing.ips.add(ip);
		    		GlobePing.xpos.add(x);
		    		GlobePing.ypos.add(y);
		    	} catch (Exception e) {
		    		//just continue on parsing
		    	}
		    }
		    
        } catch (Exception e) {
        	//no data sets from the server, nothing is added
        }
    }
}
