/*
 * Replaces surface elements in zone XML files with corrected versions listed in a plan file,
 * xml.txt, in the corrections directory. update walks the plan in blocks. A line >name selects a
 * zone file, which is first copied to name.bak. The following lines name correction files, whose
 * text is keyed by the url on their second line. A blank line or the end of the plan triggers
 * updateZone for that zone. Any malformed line or missing file prints a message and stops the
 * whole run.
 */
package qnd;

import java.io.BufferedWriter;
import java.io.File;
import java.util.Hashtable;

import org.torneren.IOAssistance;
import org.torneren.Regex;

public class ZoneUpdate {

	String correctionsDirectory;
	String zonesDirectory;
	Regex re=new Regex("","url='([^']+)'");
	
	ZoneUpdate(String correctionsDirectory, String zonesDirectory) {
		// Appending a slash lets file names be joined by plain concatenation.
		if (!correctionsDirectory.endsWith("/")) correctionsDirectory+="/";
		if (!zonesDirectory.endsWith("/")) zonesDirectory+="/";
		this.correctionsDirectory=correctionsDirectory;
		this.zonesDirectory=zonesDirectory;	
	}
	
	public void update() throws Exception {
		String s,pl,fn,currentZone,currentZoneFile;
		String[] saa;
		int plancount;
		boolean readZoneXML;
		
		String plan=IOAssistance.readEntireFile(correctionsDirectory+"xml.txt");
		String[] planlines=plan.split("\n");
		plancount=planlines.length;
		currentZone=null;
		currentZoneFile=null;
		Hashtable<String,String> h=new Hashtable<String,String>();
		readZoneXML=true;
		
		for (int i=0;i<plancount;i++) {
			pl=planlines[i].trim();
			// readZoneXML is true while a >name line is expected, and blank lines in that state
			// are ignored.
			if (readZoneXML) {
				if (pl.length()==0) continue;
				if (pl.charAt(0)!='>') {
					System.out.format("Expecting >... but saw %s\n",pl);
					return;
				}
				currentZoneFile=zonesDirectory+pl.substring(1);
				File f=new File(currentZoneFile);
				if (!f.exists()) {
					System.out.format("%s does not exist.\n",currentZoneFile);
					return;
				}
				currentZone=IOAssistance.readEntireFile(currentZoneFile);
				BufferedWriter bw=IOAssistance.openWriter(currentZoneFile+".bak");
				bw.write(currentZone);
				bw.close();
				readZoneXML=false;
			} else {
				if (pl.length()==0) {
					readZoneXML=true;
					updateZone(currentZoneFile,currentZone,h);
				} else {
					fn=correctionsDirectory+pl;
					File f=new File(fn);
					if (!f.exists()) {
						System.out.format("Correction %s does not exist",fn);
						return;
					}
					s=IOAssistance.readEntireFile(fn);
					saa=s.split("\n");
					if (!saa[0].contains("<surface>")) {
						System.out.format("In %s. Expecting %s at line 1 but saw %s", fn,"<surface>",saa[0]);
						return;
					}
					String line2 = saa.length > 1 ? saa[1] : "";
					re.reset(line2);
					if (!re.find()) {
						System.out.format("In %s. Line 2 does not contain url: %s\n",fn,line2);
						return;
					}
					// A later correction with the same url replaces an earlier one.
					h.put(re.getGroup(1), s);
				}
			}
		}
		if (!readZoneXML)
			updateZone(currentZoneFile,currentZone,h);
	}
	
	private void updateZone(String currentZoneFile, String currentZone, Hashtable<String,String> h) throws Exception {
		int i,len;
		String[] sa;
		String line,s;
		
		BufferedWriter bw=IOAssistance.openWriter(currentZoneFile);
		sa=currentZone.split("\n");
		len=sa.length;
		i=-1;
		while (true) {
			i++;
			if (i>=len) break;
			line=sa[i];
			// Expects the url on the line after <surface>. On a match, the correction text is
			// written and the input lines up to and including </surface> are skipped.
			if (line.contains("<surface>")) {
				re.reset(sa[i+1]);
				if (re.find()) {
					s=h.get(re.getGroup(1));
					if (s!=null) {
						// replace the whole surface element with the correction
						bw.write("<!-- Following surface was recropped. -->\n");
						bw.write(s);
						if (!s.endsWith("\n")) bw.write("\n");
						h.remove(re.getGroup(1));
						while (true) {
							i++;
							line=sa[i];
							if (line.contains("</surface>")) break;
						}
						continue;
					}
				}
			}
			bw.write(line);
			bw.write("\n");
		}
		bw.close();
		if (h.size()!=0)
			System.out.format("%s: not all corrections found\n",currentZoneFile);
		// Clearing the map lets the next zone block start with no corrections left over.
		h.clear();
	}	
	
}
