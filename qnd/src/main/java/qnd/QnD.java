/*
 * A command-line toolbox of unrelated text-processing tasks, selected by name from the first
 * argument. Most tasks read input files, transform them line by line or through helper classes,
 * and write fixed-name outputs to the working directory. A few pieces of state are shared across
 * methods. The vowel-letter regex is used by both syllable counting and vowel tests. The static
 * vowel table, filled once at class load, decides which markers the highlighting methods act on.
 * The class is also its own comparator, which convertXMLRules uses to order dotted rule numbers
 * numerically.
 */
package qnd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.Config;
import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.panini.XMLRulesCompleted;

/**
 * Implements Comparator so that an instance can be passed directly to Collections.sort for the
 * three-part numeric rule keys (see compare at the end).
 */
public class QnD implements Comparator<String>{
    int margin = 1;
    /**
     * Membership table for marker highlighting: a marker whose first character is absent here is
     * left unapplied. Besides vowel letters it also holds 'H' and 'M'. It is filled by the static
     * block below.
     */
    static final Hashtable<Character, Boolean> vowels = new Hashtable<Character, Boolean>();
    static final Hashtable<Character, Boolean> consonents = new Hashtable<Character, Boolean>();

    /**
     * Dispatches on args[0]. Each case reads the positional arguments it needs, so a task called
     * with too few arguments fails with an ArrayIndexOutOfBoundsException rather than a usage
     * message.
     */
    public static void main(String[] args) throws Exception {
        QnD qnd = new QnD();
        // With no arguments the default task runs, so the copyOfRange below never sees an empty
        // array.
        if(args.length == 0) {
            qnd.godaddy();
            return;
        }
        // rest holds every argument after the task name. updateZones and pratipadika index into it
        // from zero.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch(args[0]) {
            case "godaddy": qnd.godaddy(); break;
            case "foreignLinks": qnd.foreignLinks(); break;
            case "pdfFixup": qnd.pdfFixup(args[1], args[2], args[3]); break;
            case "pdfFixup2": qnd.pdfFixup2(args[1], args[2]); break;
            case "sortByHand": qnd.sortByHand(); break;
            case "alphawords": alphawords(args[1]); break;
            case "updateZones": qnd.updateZones(rest); break;
            case "extractImageNames": qnd.extractImageNames(args[1]); break;
            case "findLifecycleFiles": qnd.findLifecycleFiles(args[1]); break;
            case "studentList": qnd.studentList(args[1], args[2]); break;
            case "addTags": qnd.addTags(args[1]); break;
            case "countPages": qnd.countPages(); break;
            case "wordLadder": wordLadder(); break;
            case "convertXMLRules": qnd.convertXMLRules(); break;
            case "toJSON": qnd.toJSON(args[1]); break;
            case "convertCoordinates": qnd.convertCoordinates(args[1]); break;
            case "pratipadika": qnd.pratipadika(rest); break;
            case "compare": qnd.compare(); break;
            case "MDhP": qnd.MDhP(); break;
            case "oliverReverseEngineer": qnd.oliverReverseEngineer(); break;
            case "ocrPrep": qnd.ocrPrep(); break;
            case "collectDependencyTags": qnd.collectDependencyTags(args[1]); break;
            case "createTemplate": qnd.createTemplate(); break;
            case "createTranscodingPairs": qnd.createTranscodingPairs(); break;
            case "extractSentences": qnd.extractSentences(); break;
            case "renamingFiles": qnd.renamingFiles(); break;
            case "ocrPageSelection": new OCRPageSelection(args[1], Integer.parseInt(args[2])).execute(); break;
            case "trail": new TrailApp(args[1]).parse(); break;
            case "convertToXML": OCRPrep.convertToXML(args[1], args[2], args[3]); break;
            default: System.out.format("Unknown task: %s\n", args[0]);
        }
    }
    
    void foreignLinks() throws Exception {
        // ForeignLinks writes through the writer it is given, so the writer is closed only after
        // parse has returned.
        BufferedWriter bw = IOAssistance.openWriter("foreignLinks.txt");
        ForeignLinks fl = new ForeignLinks(bw);
        fl.parse();
        bw.close();
    }
    
    void godaddy() throws Exception{
        GoDaddy gd = new GoDaddy("godaddy.txt");
        gd.parse();
    }
    
    void pdfFixup(String infile, String outfile, String directory) throws Exception {
        PDFFixup pf = new PDFFixup();
        pf.pdfFixup(infile, outfile, directory);
    }

    void pdfFixup2(String infile, String outfile) throws Exception {
        PDFFixup pf = new PDFFixup();
        pf.pdfFixup2(infile, outfile);
    }
    
    void sortByHand() throws Exception {
        PDFFixup pf = new PDFFixup();
        pf.sortScript();
    }
    
    /**
     * Prints every five-character line, after trimming, whose characters never decrease in
     * char-code order. For example "abbey" is printed but "alpha" is not, because 'l' is followed
     * by 'p' and then 'h' < 'p'.
     */
    private static void alphawords(String filename) throws Exception {
        BufferedReader br = IOAssistance.openReader(filename);
        String line;
        while( (line=br.readLine()) != null) {
            line=line.trim();
            int len=line.length();
            // Starting from a space means any character that sorts below a space fails on the
            // first comparison.
            char last=' ';
            boolean found=true;
            // The loop stops at the first out-of-order character. The length test comes
            // afterwards, so lines of any length are scanned but only length-5 lines are printed.
            for(int i=0;i<len && found;++i) {
                if(last <= line.charAt(i)) {
                    last=line.charAt(i);
                }
                else {
                    found=false;
                }
            }
            if(found && line.length()==5) {
                System.out.println(line);
            }
        }
        br.close();
    }
    /**
     * Checks that both directories exist before ZoneUpdate runs. On a missing argument or
     * directory it prints a message and returns without doing anything else.
     */
    private void updateZones(String[] args) throws Exception {
        if(args.length < 2) {
            System.out.format("Usage: java -jar dist/QnD.jar resplitDirectory xmlDirectory\n");
            return;
        }
        File f = new File(args[0]);
        if(!f.exists()) {
            System.out.format("The resplitDirectory:%s does not exist.\n", args[0]);
            return;
        }
        f = new File(args[1]);
        if(!f.exists()) {
            System.out.format("The xmlDirectory:%s does not exist.\n", args[1]);
            return;
        }
        ZoneUpdate zu = new ZoneUpdate(args[0],args[1]);
        zu.update();
    }
    
    /**
     * Turns each "image:" line into a shell cp command that copies the image into the current
     * directory. "Unknown" entries are skipped.
     */
    private void extractImageNames(String filename) throws Exception {
        BufferedReader br = IOAssistance.openReader(filename);
        String line;
        int lineNumber=0;
        while( (line=br.readLine()) != null) {
            ++lineNumber;
            if(lineNumber==4) {
                lineNumber=4;
            }
            if(line.contains("image:")) {
                // Dropping six characters assumes the line begins with "image:". A line that only
                // contains the tag further in would be cut in the wrong place.
                line=line.substring(6).trim();
                if(!line.equals("Unknown")) {
                    // Rewrites one fixed directory prefix into another, so the generated commands
                    // copy from the local image location. Paths without that prefix pass through
                    // unchanged.
                    line=line.replace("/Users/asmith/Documents/Cittasaya/TorneRen/NEHManuscriptProject/mss/images/UPennCropped/","/Users/jdoe/RobinZones/UPenn_s/");
                    System.out.format("cp %s .\n",line);
                }
            }
        }
        br.close();
    }
    
    private void findLifecycleFiles(String dirname) throws Exception {
        BufferedWriter bw = IOAssistance.openWriter("lifecycle.txt");
        lifeCycle(bw, dirname);
        bw.close();
    }
 
    /**
     * Walks the directory tree depth-first and hands every .java file to searchFile. All matches
     * go to the single writer owned by findLifecycleFiles. listFiles returns null for a path that
     * is not a readable directory, and the loop would then throw.
     */
    private void lifeCycle(BufferedWriter bw, String dirname) throws Exception {
        File dirs = new File(dirname);
        for(File f : dirs.listFiles()) {
            if(f.isDirectory()) {
                lifeCycle(bw, f.getAbsolutePath());
            }
            else {
                String fn=f.getName();
                if(fn.endsWith(".java")) {
                    searchFile(bw, f.getAbsolutePath());
                }
            }
        }
    }
    
    /**
     * For each line naming one of the lifecycle methods, writes a separator and the file path,
     * then that line and up to nine following lines.
     */
    private void searchFile(BufferedWriter bw, String filename) throws Exception {
        BufferedReader br = IOAssistance.openReader(filename);
        String line;
        int printCount=0;
        while( (line=br.readLine()) != null) {
            if(line.contains("void onStart") || line.contains("void onResume") || line.contains("void onPause")
                    || line.contains("void onStop") || line.contains("void onDestroy")) {
                bw.write("---------------\n");
                bw.write(filename);
                // Resetting to 10 on every match means a second lifecycle method inside the
                // current window starts a fresh ten-line window instead of being cut short.
                printCount=10;
                bw.write("\n");
            }
            if(printCount != 0) {
                bw.write(line);
                bw.write("\n");
                --printCount;
            }
        }
        br.close();
    }
   
    /**
     * Converts CSV rows of id, sid, first name and last name into one self-closing student element
     * each. A row with fewer than four comma-separated fields throws.
     */
    private void studentList(String filename, String xml) throws Exception {
        BufferedReader br = IOAssistance.openReader(filename);
        BufferedWriter bw = IOAssistance.openWriter(xml);
        bw.write("<students>\n");
        String line;
        while( (line=br.readLine()) != null) {
            String[] fields = line.split(",");
            bw.write(" <student");
            bw.write(String.format(" id=\"%s\"",fields[0]));
            bw.write(String.format(" sid=\"%s\"",fields[1]));
            bw.write(String.format(" firstName=\"%s\"",fields[2]));
            bw.write(String.format(" lastName=\"%s\"",fields[3]));
            // resourceName is the lower-cased first and last names joined by an underscore, e.g.
            // "Ann,Lee" becomes "ann_lee". entry and country are always written empty.
            bw.write(String.format(" resourceName=\"%s_%s\"",fields[2].toLowerCase(),fields[3].toLowerCase()));
            bw.write(String.format(" entry=\"\""));
            bw.write(String.format(" country=\"\""));
            bw.write("/>\n");
        }
        bw.write("</students>\n");
        br.close();
        bw.close();
    }
        
    /**
     * Does two things in one pass. For each line that already holds a span id, it writes an anchor
     * and div stub to tags.txt. It also rewrites every #id# marker into an empty span with that id
     * in a temporary copy, then replaces the original file with that copy.
     */
    private void addTags(String filename) throws Exception {
        Regex reSpan = new Regex("","<span id=[\"'](.*?)[\"']");
        String patternBang="(#.+?#)";
        Regex reBang = new Regex("",patternBang);
        BufferedReader br = IOAssistance.openReader(filename);
        int idx=filename.lastIndexOf(".");
        // The temp name puts ".temp" before the extension, e.g. "notes.html" becomes
        // "notes.temp.html". A file name with no dot gives idx -1, and substring throws.
        String tempFile=filename.substring(0,idx)+".temp"+filename.substring(idx);
        BufferedWriter bw=IOAssistance.openWriter("tags.txt");
        BufferedWriter bwTemp=IOAssistance.openWriter(tempFile);
        String line;
        while((line=br.readLine()) != null) {
            // The span check runs before the # replacement on the same line, so spans created in
            // this run reach tags.txt only when the file is processed again.
            if(line.contains("<span id")) {
                reSpan.reset(line);
                if(reSpan.find()) {
                    String id=reSpan.getGroup(1);
                    bw.write(String.format("<a name=\"%s\"/>\n", id));
                    bw.write(String.format("<div id=\"%s\">\n", id));
                    bw.write(String.format("<p>%s</p>\n", id));
                    bw.write("</div>\n\n");
                }
            }
            if(line.contains("#")) {
                reBang.reset(line);
                // The lazy pattern pairs the nearest # signs, so "#a# and #b#" yields the ids a
                // and b. The matcher keeps scanning the unmodified text while line is rewritten,
                // and replace changes every copy of the matched marker.
                while(reBang.find()) {
                    String id=reBang.getGroup(1);
                    id=id.substring(1,id.length()-1); //Remove '#'
                    String replacement=String.format("<span id=\"%s\"></span>", id);
                    line=line.replace(reBang.getGroup(1), replacement);
                }
            }
            bwTemp.write(line);
            bwTemp.write("\n");
        }
        br.close();
        bw.close();
        bwTemp.close();
        // Deleting first and then renaming gives the rewritten copy the original name. The boolean
        // results of delete and renameTo are not checked.
        File f=new File(filename);
        f.delete();
        f=new File(tempFile);
        f.renameTo(new File(filename));
    }
    
    /**
     * For each .slp file in the texts directory, counts vowel letters over non-blank, non-% lines,
     * and prints the file name with the count divided by 420 and rounded. It also keeps one
     * running total for names starting with "MBh" that do not contain "Supp", and one for all
     * files.
     */
    private void countPages() throws Exception {
        int totalCount=0;
        int countMBh=0;
        File dir = new File("/Users/jdoe/TorneRen/data/texts");
        File[] files = dir.listFiles();
        for(File file : files) {
            String fn=file.getName();
            if(fn.contains(".slp")) {
                System.out.print(fn);
                System.out.print(" ");
                int count=0;
                BufferedReader br=IOAssistance.openReader(file.getAbsolutePath());
                String line;
                while( (line=br.readLine()) != null) {
                    line=line.trim();
                    if(line.length()==0 || line.charAt(0)=='%') {
                        continue;
                    }
                    // A line that starts with a digit loses its leading number token, up to the
                    // first space or else the first tab, so verse numbers are not scanned. If
                    // neither separator exists the whole line is kept.
                    if(Character.isDigit(line.charAt(0))) {
                        int idx=line.indexOf(" "); //Remove leading number followed by a space or tab
                        if(idx != -1) {
                            line=line.substring(idx+1);
                        }
                        else {
                            idx=line.indexOf("\t");
                            if(idx != -1) {
                                line=line.substring(idx+1);
                            }
                        }
                    }
                    count += countSyllables(line);
                }
                // Rounds half up. For example a count of 630 gives 630/420.0 = 1.5, which prints
                // as 2.
                System.out.println(Math.round(count/420.0));
                if(fn.startsWith("MBh") && !fn.contains("Supp")) {
                    countMBh += count;
                }
                totalCount+=count;
                br.close();
            }
        }
        System.out.format("MBh count: %d\n",Math.round(countMBh/420.0));
        System.out.println(Math.round(totalCount/420.0));
        
    }
    
    /**
     * One shared matcher is used by both countSyllables and isVowel. Each caller resets it to its
     * own input before searching, so the calls must not interleave.
     */
    private Regex reVowel = new Regex("","[aAiIuUfFxXeEoO]");
    /**
     * Counts matches of the vowel class, so each vowel letter is one syllable. For example "rAmaH"
     * gives 2, because 'H' is not in the class.
     */
    private int countSyllables(String line) {
        int count=0;
        reVowel.reset(line);
        while(reVowel.find()) {
            ++count;
        }
        return count;
    }
    
    /**
     * Returns the number of decimal digits in n. Zero and negative input both return 1, since the
     * loop never runs.
     */
    static int length(int n) {
        int numDigits=0;
        while(n > 0) {
            ++numDigits;
            n=n/10;
        }
        if(numDigits==0) {
            numDigits=1;
        }
        return numDigits;
    }
    
    /**
     * Returns digit n counted from the right, starting at 0. The loop runs n+1 times, and the last
     * remainder is kept. For example nthDigit(1234, 1) gives 3.
     */
    static int nthDigit(int number, int n) {
        int digit=0;
        for(int i=0; i <= n; ++i) {
            digit=number % 10;
            number=number/10;
        }
        return digit;
    }
    
    /**
     * Returns 1 when the absolute values have the same digit count and differ in exactly one digit
     * position, otherwise 0. For example foo(123, 124) is 1, foo(123, 456) is 0, and foo(12, 123)
     * is 0.
     */
    static int foo(int n1, int n2) {
        n1=Math.abs(n1);
        n2=Math.abs(n2);
        int len = length(n1);
        if(length(n2) != len) {
            return 0;
        }
        int diff=0;
        for(int i=0; i < len; ++i) {
            if(nthDigit(n1,i) != nthDigit(n2,i))
            if(diff++ > 0) {
                return 0;
            }
        }
        return diff == 1 ? 1 : 0;
    }
    
    
    /**
     * Enumerates every order in which the four letters of WARM can each be replaced by the letter
     * at the same position of COLD, printing each resulting ladder and then the count.
     */
    static void wordLadder() {
        char[] a = {'C','O','L','D'};
        int[] b = {2,4,8,16};
        String[] ladder=new String[4];
        int numLadders=0;
        for(int c1=0; c1 < 4; ++c1) {
            for(int c2=0; c2 < 4; ++c2) {
                for(int c3=0; c3 < 4; ++c3) {
                    for(int c4=0; c4 < 4; ++c4) {
                        // Each position has its own power of two, and 2+4+8+16 = 30 is the only
                        // way four picks can reach 30. So only choices where c1..c4 are a
                        // permutation of 0..3 survive, meaning every position changes exactly
                        // once.
                        if( (b[c1]+b[c2]+b[c3]+b[c4]) != 30) {
                            continue;
                        }
                        StringBuilder sb = new StringBuilder("WARM");
                        sb.setCharAt(c1, a[c1]);
                        ladder[0]=sb.toString();
                        sb.setCharAt(c2, a[c2]);
                        ladder[1]=sb.toString();
                        sb.setCharAt(c3, a[c3]);
                        ladder[2]=sb.toString();
                        sb.setCharAt(c4, a[c4]);
                        ladder[3]=sb.toString();
                        if(ladder[3].equals("COLD")) {
                            System.out.println("WARM");
                            for(int i=0; i < 4; ++i) {
                                System.out.println(ladder[i]);
                            }
                            System.out.println("----------");
                            ++numLadders;
                        }
                    }
                }
            }
        }
        System.out.println(numLadders);
    }
    
    /**
     * Parses two rule files into ConvertXMLRuleFormat's shared static rules table, tagging their
     * entries "par" and "con". It then writes every rule key, in numeric dotted order, to
     * convertedRules.xml and passes that file on to ConvertIntermediateXML. Both parses must run
     * before the keys are read.
     */
    public void convertXMLRules() throws Exception {
        ConvertXMLRuleFormat rf=new ConvertXMLRuleFormat("PaniniConversion/Participle2010Oct26.xml","par");
        rf.parse();
        rf=new ConvertXMLRuleFormat("PaniniConversion/Conj2004June2.xml","con");
        rf.parse();
        Enumeration<String> en = ConvertXMLRuleFormat.rules.keys();
        ArrayList<String> a = new ArrayList<String>();
        while(en.hasMoreElements()) {
            a.add(en.nextElement());
        }
        Collections.sort(a,this);
        XMLRulesCompleted xrc = new XMLRulesCompleted("/Users/Jdoe/PaniniDB/rules.xml");
        xrc.parse();
        BufferedWriter bw=IOAssistance.openWriter("convertedRules.xml");
        bw.write("<rules>\n");
        for(String key : a) {
            bw.write(String.format(" <rule n=\"%s\"", key));
            // A rule key that is listed in the manually completed set gets completed="true".
            if(xrc.completedManually.get(key) != null) {
                bw.write(" completed=\"true\"");
            }
            ArrayList<RuleInfo> aa = ConvertXMLRuleFormat.rules.get(key);
            boolean conjFound=false;
            boolean partFound=false;
            for(RuleInfo ri : aa) {
                if(ri.tag.equals("par")) {
                    partFound=true;
                }
                else if(ri.tag.equals("con")) {
                    conjFound=true;
                }
            }
            // If both sources contribute, more than two entries means some source has several
            // cases. With one source, more than one entry is enough. Either way the attribute
            // value is written as "true?".
            if(partFound && conjFound) {
                bw.write(" both=\"true\"");
                if(aa.size() > 2) {
                    bw.write(" cases=\"true?\"");
                }
            }
            else {
                if(aa.size() > 1) {
                    bw.write(" cases=\"true?\"");
                }
            }
            // The s attribute comes from the first entry only. The rule's entry list is taken to
            // be non-empty.
            bw.write(String.format(" s=\"%s\">\n", aa.get(0).sutra));
            for(RuleInfo ri : aa) {
                bw.write(String.format("  %s\n", ri.toString()));
            }
            bw.write(" </rule>\n\n");
        }
        bw.write("</rules>");
        bw.close();
        ConvertIntermediateXML cix = new ConvertIntermediateXML("convertedRules.xml",null);
        cix.parse();
    }
    
    /**
     * Converts CSV rows into a JavaScript array literal of {x, y, z} objects in points.js. x comes
     * from field 2, y from field 1 and z from field 3.
     */
    public void toJSON(String filename) throws Exception {
        String delim="";
        BufferedReader br = IOAssistance.openReader(filename);
        String outfile="points.js";
        BufferedWriter bw = IOAssistance.openWriter(outfile);
        bw.write("var points=[\n");
        String line;
        while((line=br.readLine()) != null) {
            String[] fields=line.split(",");
            bw.write(String.format("%s{x:%s, y:%s, z:%s}", delim, fields[2], fields[1], fields[3]));
            // The separator is empty before the first object and ",\n" afterwards, so no trailing
            // comma is written before the closing bracket.
            delim=",\n";
        }
        bw.write("];");
        bw.close();
        br.close();
    }
    
    public void convertCoordinates(String filename) throws Exception {
        BufferedReader br = IOAssistance.openReader(filename);
        int idx=filename.lastIndexOf(".");
        // The output name swaps the extension for "X.csv", e.g. "pts.txt" becomes "ptsX.csv". Each
        // row is written as a fixed "1402" token followed by field 2 and field 1, each suffixed
        // "ftUS".
        String outfile= filename.substring(0, idx)+"X.csv";
        BufferedWriter bw = IOAssistance.openWriter(outfile);
        bw.write("Position\n");
        String line;
        while((line=br.readLine()) != null) {
            String[] fields=line.split(",");
            bw.write(String.format("1402 %sftUS %sftUS\n", fields[2], fields[1]));
        }
        bw.close();
        br.close();
    }
    
    public void trailApp() throws Exception {
        TrailApp ta = new TrailApp("/Users/jdoe/MobilDeviceProgramming/workspace/LoopTrail/assets/www");
        ta.getElevations();
    }
    
    /**
     * Reads a tab-separated table whose first line is a header. It writes a copy with an added SLP
     * column to pratipadikaSLP.txt, and an HTML table of the rows that carry a marker or
     * pronunciation to pratipadika.html. Finally it lists to errors.txt every group of such rows
     * that shares a pratipadika but differs in any column from index 4 on.
     */
    public void pratipadika(String[] args) throws Exception {
        // Replaces the input header in pratipadikaSLP.txt and includes the SLP column that addSLP
        // inserts after the third field.
        String header="f\tPN\tPratN\tSLP\tPratipadika\tCompound\tLexId\tSubLexId\tMarker\tPronunciation\tTapara\n";
        // Eleven blank tab-separated cells, one per header column, written as a spacer between
        // groups in errors.txt.
        String separator=" \t \t \t \t \t \t \t \t \t \t \n";
        Hashtable<String, ArrayList<String>> h = new Hashtable<String, ArrayList<String>>(); 
        Hashtable<String, Boolean> hkey=new Hashtable<String, Boolean>();
        BufferedReader br=IOAssistance.openReader(args[0]);
        BufferedWriter bw=IOAssistance.openWriter("pratipadika.html");
        BufferedWriter bw2=IOAssistance.openWriter("pratipadikaSLP.txt");
        bw.write("<html><head><style type='text/css'>.red{color:red}\n.green{color:orange; font-style:bold}</style></head><body><table border='1px' style='border-collapse:collapse'>");
        int count=0;
        String line;
        while((line=br.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so indexes 7 and 8 exist even when the
            // marker and pronunciation at the end of the line are blank.
            String[] fields=line.split("\t", -1);
            String pratipadika = fields[3];
            String marker=fields[7];
            String pronounciation = fields[8];
            String id=String.format("%s.%s.%s", fields[0], fields[1], fields[2]);
            // The id is the first three fields joined by dots. A duplicate is only reported, with
            // its zero-based line count, and the line is still processed.
            if(hkey.get(id) != null) {
                System.out.format("Duplicate first three fields: line %d. %s\n",count,id);
            }
            else {
                hkey.put(id, true);
            }
            if(count==0) {
                bw2.write(header);
            }
            else {
                addSLP(bw2, fields);
            }
            // Only rows with a marker or a pronunciation reach the HTML table and the difference
            // check. The header row passes this test only if its own columns 7 or 8 are non-empty.
            if (marker.length()>0 || pronounciation.length()>0) {
                // The count > 0 test skips the header. The row's first two fields are printed when
                // both the marker and the pronunciation contain a vowel letter.
                if(count > 0 && isVowel(marker) && isVowel(pronounciation)) {
                    System.out.format("%s.%s\n",fields[0],fields[1]);
                }
                String key = String.format("%s*%s*%s*%s", fields[5],fields[6],fields[7],fields[8]);
                String value = String.format("%s.%s.%s",fields[0],fields[1],fields[2]);
                // Groups the raw lines by pratipadika, creating each list on first sight, for the
                // difference report after the main loop.
                ArrayList<String> before=h.get(pratipadika);
                if(before==null) {
                   before=new ArrayList<String>();
                   h.put(pratipadika, before);
                }
                before.add(line);
                bw.write("<tr>");
                int n=0;
                for(String field : fields) {
                    // n stops advancing at 9, so every field from there on is skipped
                    if(n==9) {
                        continue;
                    }
                    // An extra cell is written before field 3. It holds the literal "slp" on the
                    // header row and the marked-up pratipadika on data rows, so data cells line up
                    // under the header.
                    if(n==3) {
                        if(count==0) {
                            bw.write(String.format("<td>%s</td>", "slp"));
                        }
                        else {
                            bw.write(String.format("<td>%s</td>", addMarkers(pratipadika, marker, pronounciation)));
                        }
                    }
                    String out=field;
                    // Cells longer than 20 characters are cut to 20 and "..." is appended.
                    if(out.length() > 20) {
                        out=out.substring(0,20)+"...";
                    }
                    bw.write(String.format("<td>%s</td>", out));
                    ++n;
                }
                bw.write("</tr>\n");
            }
            ++count;
        }
        bw.write("</table></body></html>\n");
        bw.close();
        br.close();
        bw2.close();
        //Write out lines with same pratipadika but different markers and pronounciations.
        bw=IOAssistance.openWriter("errors.txt");
        Enumeration<String> en=h.keys();
        ArrayList<String> a=new ArrayList<String>();
        while(en.hasMoreElements()) {
            a.add(en.nextElement());
        }
        // Sorting the pratipadika keys gives errors.txt a stable alphabetical order, which
        // Hashtable enumeration would not.
        Collections.sort(a);
        for(String key : a) {
            ArrayList<String> lns=h.get(key);
            if(hasDifferences(lns)) {
                for(String ln : lns) {
                    bw.write(ln);
                    bw.write("\n");
                }
                bw.write(separator);
            }
        }
        bw.close();
    }
    static {
        vowels.put('a', true);vowels.put('A', true);vowels.put('i', true);vowels.put('I', true);vowels.put('u', true);vowels.put('U', true);
        vowels.put('f', true);vowels.put('F', true);vowels.put('x', true);vowels.put('X', true);vowels.put('e', true);vowels.put('E', true);
        vowels.put('o', true);vowels.put('O', true);vowels.put('H', true);vowels.put('M', true);
        
        consonents.put('k', true);consonents.put('K', true);consonents.put('g', true);consonents.put('G', true);consonents.put('N', true);
        consonents.put('c', true);consonents.put('C', true);consonents.put('j', true);consonents.put('J', true);consonents.put('Y', true);
        consonents.put('w', true);consonents.put('W', true);consonents.put('q', true);consonents.put('Q', true);consonents.put('R', true);
        consonents.put('t', true);consonents.put('T', true);consonents.put('d', true);consonents.put('D', true);consonents.put('n', true);
        consonents.put('p', true);consonents.put('P', true);consonents.put('b', true);consonents.put('B', true);consonents.put('m', true);
        consonents.put('y', true);consonents.put('r', true);consonents.put('l', true);consonents.put('v', true);consonents.put('s', true);
        consonents.put('S', true);consonents.put('z', true);consonents.put('L', true);consonents.put('|', true);
    }
    /**
     * The group captures everything after the fourth tab, i.e. the fields from index 4 on. Rows
     * whose captured tails are equal count as identical.
     */
    private Regex reColumns = new Regex("",".*?\t.*?\t.*?\t.*?\t(.*)");
    /**
     * Returns true as soon as two distinct tails have been seen, and false otherwise. A line with
     * fewer than four tabs is printed and left out of the comparison.
     */
    public boolean hasDifferences(ArrayList<String> aa) {
        boolean b=false;
        Hashtable<String, Boolean> h=new Hashtable<String,Boolean>();
        for(String a : aa) {
            reColumns.reset(a);
            if(reColumns.find()) {
                String key=reColumns.getGroup(1);
                h.put(key, true);
                if(h.size()==2) return true;
            }
            else {
                System.out.println(a);
            }
        }
        return b;
    }        
        
    /**
     * True when s contains at least one vowel letter anywhere, not just when s is a single vowel.
     * For example "[i]" is true because of the 'i'.
     */
    public boolean isVowel(String s) {
        reVowel.reset(s);
        return reVowel.find();
    }
    
    /**
     * Writes the fields tab-joined with the computed SLP form inserted right after field 2, which
     * gives the column order of the header above.
     */
    public void addSLP(BufferedWriter bw,String[] fields) throws Exception {
        String pratipadika = fields[3];
        String marker=fields[7];
        String pronunciation = fields[8];
        String delim="";
        int count=0;
        String slp=computeSLP(pratipadika, marker, pronunciation);
        int len=fields.length;
        for(int i=0; i < len; ++i) {
            String field=fields[i];
            bw.write(delim);
            bw.write(field);
            delim="\t";
            if(i==2) {
                bw.write(delim);
                bw.write(slp);
            }
        }
        bw.write("\n");
    }
    
    /**
     * A marker longer than one character is treated as a bracketed, comma-separated list, such as
     * "[a, i]", and each item is highlighted in turn. A single-character marker is applied
     * directly. With an empty marker the pratipadika is returned unchanged.
     */
    public String computeSLP(String pratipadika, String marker, String pronounciation) {
        if(marker.length()>0) {
            if(marker.length() > 1) {
                marker=marker.substring(1,marker.length()-1); //Remove brackets
                String[] fields=marker.split(",\\s*");
                for(String field : fields) {
                    pratipadika=highlightMarkers(pratipadika, field);
                }
            }
            else {
                pratipadika=highlightMarkers(pratipadika, marker);
            }
        }
        return pratipadika;
    }
    
    
    /**
     * The pronunciation takes priority over markers. Callers pass only rows where the marker or
     * the pronunciation is non-empty, so the final branch always gets a marker with one character
     * and charAt(0) has something to read.
     */
    public String addMarkers(String pratipadika, String marker,String pronounciation) {
        if(pronounciation.length()>0) {
            return markPronounciation(pratipadika, pronounciation);
        }
        else if(marker.length() > 1) {
            marker=marker.substring(1,marker.length()-1); //Remove brackets
            String[] fields=marker.split(",\\s*");
            for(String field : fields) {
                pratipadika=highlightMarkers(pratipadika, field);
            }
        }
        else {
            pratipadika=highlightMarkers(pratipadika, marker);
        }
        return pratipadika;
    }
    
    /**
     * Replaces the last occurrence of the pronunciation's first character with a red span around
     * the whole pronunciation. For example "rAma" with "a" becomes "rAm<span
     * class='red'>a</span>". If that character does not occur, idx stays 0 and the first character
     * is replaced.
     */
    public String markPronounciation(String pratipadika, String pronunciation) {
        int len=pratipadika.length();
        int idx=0;
        for(int i=len-1; i >= 0; --i) {
            if(pratipadika.charAt(i)==pronunciation.charAt(0)) {
                idx=i;
                break;
            }
        }
        return pratipadika.substring(0,idx)+"<span class='red'>"+pronunciation+ "</span>"+pratipadika.substring(idx+1);
    }
    
    /**
     * If the marker starts with a character from the vowel table, the last occurrence of that
     * character is replaced by the marker plus "~". For example "rAma" with marker "a" becomes
     * "rAma~". Other markers leave the text unchanged. As above, a missing character means
     * position 0 is replaced.
     */
    public String highlightMarkers(String pratipadika, String marker) {
        if(vowels.get(marker.charAt(0)) == null) {
            return pratipadika;
        }
        int len=pratipadika.length();
        int idx=0;
        for(int i=len-1; i >= 0; --i) {
            if(pratipadika.charAt(i)==marker.charAt(0)) {
                idx=i;
                break;
            }
        }
        return pratipadika.substring(0,idx)+marker+"~"+pratipadika.substring(idx+1);
    }
    
    
    
    public String addTilde(String pratipadika, String marker) {
        if(vowels.get(marker.charAt(0)) == null) {
            return pratipadika;
        }
        int len=pratipadika.length();
        int idx=0;
        for(int i=len-1; i >= 0; --i) {
            if(pratipadika.charAt(i)==marker.charAt(0)) {
                idx=i;
                break;
            }
        }
        return pratipadika.substring(0,idx)+marker+"~"+pratipadika.substring(idx+1);
    }
    
    /**
     * Parses both dhatu sources and prints every key from the first source whose SLP form differs
     * from the second's, together with that key's entry from getPreds. Keys that are missing from
     * the second source compare as unequal and print "null". Any exception is printed, not
     * rethrown.
     */
    public void compare() {
        try {
            MDhPNew mdhpNew = new MDhPNew("out.xml");
            mdhpNew.parse();
            MDhPPawan mdhpPawan = new MDhPPawan("/Users/jdoe/PaniniDB/dhatus.xml");
            mdhpPawan.parse();
            Hashtable<String, String> hpreds=mdhpNew.getPreds();
            Hashtable<String,String> hnew = mdhpNew.getSLPs();
            Hashtable<String,String> hpawan = mdhpPawan.getSLPs();
            Enumeration<String> en = null;
            ArrayList<String> a=new ArrayList<String>();
            en=hnew.keys();
            while(en.hasMoreElements()) {
                a.add(en.nextElement());
            }
            Collections.sort(a);
            for(String key : a) {
                String slpnew = hnew.get(key);
                String slppawan = hpawan.get(key);
                if(!slpnew.equals(slppawan)) {
                    System.out.format("%s(%s): new=%s, lee=%s\n", key, hpreds.get(key), slpnew, slppawan);
                }
            }
        }
        catch(Exception ex) {
            System.out.println(ex.toString());
        }
    }

    /**
     * Parsing happens twice. The first pass, with null, gathers SLP information. The second pass
     * is given what the first pass produced, so the order cannot be swapped.
     */
    public void MDhP() {
        try {
            MDhPFixup mf = new MDhPFixup("/Users/jdoe/PaniniDB/MDhP/MadhaviyaDhP4.xml");
            mf.parse(null);
            mf.parse(mf.getSLPInfo());
        }
        catch(Exception ex) {
            System.out.println(ex.toString());
        }
    }

    public int foo2(int n,int d) {
        if(n < d) {
            return 0;
        }
        int div=d;
        int k=1;
        while((div<<1) <= n) {
            div<<=1;
            k <<=1;
        }
        return 0;
    }
    
    /**
     * Scans an SQL dump and prints numbered lines. CREATE TABLE lines are matched
     * case-insensitively. Other lines print if they contain either search word, and lines with
     * "Indikativ" get a "**" prefix.
     */
    public void oliverReverseEngineer() throws Exception {
        String db="/Users/jdoe/TorneRen/Morgan/dcs.sql";
        BufferedReader br = IOAssistance.openReader(db);
        String line;
        int lineNumber=0;
        while((line=br.readLine()) != null) {
            ++lineNumber;
            if(line.toLowerCase().startsWith("create table")) {
                System.out.format("%d. %s\n",lineNumber,line);
            }
            else {
                if(line.contains("Indikativ")) {
                    System.out.format("**%d. %s\n", lineNumber, line);
                }
                if(line.contains("trivarga")) {
                    System.out.format("%d. %s\n", lineNumber, line);
                }
            }
        }
    }
    
    public class SyllableInfo {
        
    }
    
    /**
     * Builds an OCRPrep for each XML file whose name starts with "penn" in the configured catalog
     * directory and writes each description to ocrprep.txt. The copy script, HTML page and element
     * dump come from OCRPrep's static getters, so they are written only after every file has been
     * processed.
     */
    public void ocrPrep() throws Exception {
        Config config = new Config("config.xml");
        BufferedWriter bw = IOAssistance.openWriter("ocrprep.txt");
        String dirname=config.catalogEntriesWithFacsimiles;
        File dir = new File(dirname);
        File[] files = dir.listFiles();
        for(File f : files) {
            String fn=f.getName();
            if(fn.endsWith(".xml") && fn.startsWith("penn")) {
                OCRPrep op=new OCRPrep(config.imagesCropped,f.getAbsolutePath(),f.getName());
                bw.write(f.getName());
                bw.write("\n");
                bw.write(op.getDescription());
                bw.write("\n\n");
            }
        }
        bw.close();
        BufferedWriter out = IOAssistance.openWriter("copypages.sh");
        out.write(OCRPrep.getCopyScript());
        out.close();
        out = IOAssistance.openWriter("images.html");
        out.write(OCRPrep.getHTMLScript());
        out.write("</body></html>");
        out.close();
        OCRPrep.dumpElements();
    }

    /**
     * Wraps each .txt file's content in a single <links> root so it can be parsed as one XML
     * document, and writes that to temp.xml, which is overwritten for every file. Files whose base
     * name ends in "s" are written but not parsed.
     */
    public void collectDependencyTags(String filename) throws Exception {
        File dir = new File(filename);
        for(File f : dir.listFiles()) {
            if(f.getName().endsWith(".txt")) {
                String text=String.format("<links>%s</links>",IOAssistance.readEntireFile(f.getAbsolutePath()));
                BufferedWriter bw=IOAssistance.openWriter("temp.xml");
                bw.write(text);
                bw.close();
                String fn=f.getAbsolutePath();
                fn=fn.substring(0,fn.length()-4)+".xml";
                bw=null;
                String versenum=f.getName().substring(0,f.getName().length()-4);
                if(!versenum.endsWith("s")) {
                    DependencyTags dt = new DependencyTags("temp.xml", versenum, bw);
                    if(bw != null) {
                        bw.close();
                    }
                }
            }
        }
        // Tags and HTML are read from DependencyTags' static state after the loop, so they cover
        // every file processed above.
        ArrayList<String> a=DependencyTags.getTags();
        for(String tag : a) {
            System.out.println(tag);
        }
        BufferedWriter bw=IOAssistance.openWriter("results.html");
        bw.write(DependencyTags.getHTML());
        bw.write("</body></html>");
        bw.close();
    }
   
    public void analyzeDistributionForOCR(String filename) throws Exception {
        Hashtable<String,Integer> hit=new Hashtable<String,Integer>();
        String text=IOAssistance.readEntireFile(filename);
        int len=text.length();
        boolean start=true;
        char ch = text.charAt(0);
        StringBuilder sb=new StringBuilder();
        sb.append(ch);
        for(int i=1; i < len; ++i) {
            ch=text.charAt(i);
        }
        
    }
    
    /**
     * Writes the document produced by DependencyTemplate from the fixed grammar file to
     * template.xml.
     */
    public void createTemplate() throws Exception {
        String filename = "/Users/jdoe/TorneRen/Casey/MBhRamaGrammar.xml";
        DependencyTemplate dt = new DependencyTemplate(filename);
        BufferedWriter bw = IOAssistance.openWriter("template.xml");
        bw.write(dt.getDocument());
        bw.close();
    }
    
    /**
     * Prints each element path with its line number, and lists the recorded values for paths
     * containing "@", which mark attributes.
     */
    public void createTranscodingPairs() throws Exception {
        TranscoderPairs tp = new TranscoderPairs("/Users/jdoe/TorneRen/Morgan/manusmriti.xml");
        ArrayList<TranscoderPairs.ElementInfo> pathsSorted = tp.getPaths();
        for(TranscoderPairs.ElementInfo ei : pathsSorted) {
            System.out.format("%s: %d\n", ei.qName,ei.lineNumber);
            if(ei.qName.contains("@")) {
                ArrayList<String> a = tp.getAttValues(ei.qName);
                for(String v : a) {
                    System.out.format("\t%s\n",v);
                }
            }
        }
    }
    
    /**
     * Loads four text files into a map keyed by prefix. Each value is the file's lines, so
     * sentence numbers index directly into the array. The two sentence lists are then resolved
     * against that map.
     */
    public void extractSentences() throws Exception {
        String textDir = "/Users/jdoe/Downloads/_extractions/Text/";
        String mbhFile = "/Users/jdoe/Downloads/_extractions/Data/intMBh.txt";
        String ptFile = "/Users/jdoe/Downloads/_extractions/Data/intPT.txt";
        Hashtable<String, String[]> fh = new Hashtable<String, String[]>();
        load(textDir, "MBh01AdiParvan.slp", "mbh01_", fh);
        load(textDir, "MBh03VanaParvan.slp", "mbh03_", fh);
        load(textDir, "MBh12ShantiParvan.slp", "mbh12_", fh);
        load(textDir, "ptdb2001.txt", "pt_",fh);
        doExtraction(mbhFile, fh, textDir, "mbhExtractions.txt");
        doExtraction(ptFile, fh, textDir, "ptExtractions.txt");
        
    }
    
    /**
     * Each line names a sentence as prefix plus number plus ".xml". The greedy group runs up to
     * the last underscore, so "mbh01_123.xml" gives key "mbh01_" and number 123. Lines that do not
     * match, or whose prefix was not loaded, are reported on the console and skipped.
     */
    public void doExtraction(String sentenceFile, Hashtable<String, String[]> fh, String textDir, String outfile) throws Exception {
        Regex re=new Regex("","^(.+_)(\\d+)\\.xml");
        String data=IOAssistance.readEntireFile(sentenceFile);
        if(data.charAt(0) == '\uFEFF') {
            data=data.substring(1);
        }
        BufferedWriter bw=IOAssistance.openWriter(outfile);
        BufferedReader br = IOAssistance.openReader(sentenceFile);
        String line;
        while((line=br.readLine()) != null) {
            re.reset(line);
            if(re.find()) {
                String key=re.getGroup(1);
                // A byte-order mark on the first line is captured by ".+" as part of the key and
                // would make the lookup miss. It is removed here.
                if(key.charAt(0) == '\uFEFF') {
                    key=key.substring(1);
                }
                int n=Integer.parseInt(re.getGroup(2));
                String[] sentences=fh.get(key);
                if(sentences != null) {
                    // Numbers are 1-based, so sentence 123 is array element 122. A number past the
                    // end of the file throws.
                    String sentence=sentences[n-1];
                    bw.write(sentence);
                    bw.write("\n");
                }
                else {
                    System.out.format("key %s not found\n",key);
                }
            }
            else {
                System.out.format("Malformed line: %s\n", line);
            }
        }
        br.close();
        bw.close();
    }
    
    /**
     * Stores the file's lines under the given key. The split is on "\n" only, so files with CRLF
     * line endings keep a trailing '\r' on every line.
     */
    public void load(String textDir, String filename, String key, Hashtable<String, String[]> fh) throws Exception {
        String data=IOAssistance.readEntireFile(textDir+filename);
        String[] lines=data.split("\n");
        fh.put(key, lines);
    }
    /**
     * Generates the mapping file first and then applies it. gen must finish before rename reads
     * config.txt.
     */
    public void renamingFiles() throws Exception {
        String indir = "/Users/jdoe/Downloads/Renaming/Numbering/MBh/Slp/MBh12Slp/";
        String outdir = "/Users/jdoe/Downloads/Renaming/Numbering/MBh/Slp/MBh12SlpRenamed/";
        String config = "config.txt";
        gen(config);
        rename(config, indir, outdir);
    }
    
    /**
     * Writes one line of the form "n,mbh12_,n" for every sentence from 13886 to 26175 inclusive,
     * so every file keeps its number and only gains the prefix.
     */
    public void gen(String config) throws Exception {
        BufferedWriter bw=IOAssistance.openWriter(config);
        String tag="mbh12_";
        int firstSentence=13886;
        int lastSentence=26175;
        for(int i=firstSentence; i <= lastSentence; ++i) {
            bw.write(String.format("%d,%s,%d\n",i,tag,i));
        }
        bw.close();
    }
    
    /**
     * Each config line holds an original number, a prefix, an optional new number (defaulting to
     * the original) and an optional increment. The increment is read only when the line has
     * exactly four fields. For example "5,pt_,5,10" copies sentence5.xml to pt_15.xml.
     */
    public void rename(String configfile, String indir, String outdir) throws Exception {
        String config=IOAssistance.readEntireFile(configfile);
        // String.split drops trailing empty strings, so the final newline that gen writes does not
        // produce an empty line to parse.
        String[] lines=config.split("\n");
        Regex re = new Regex("","<solution sentenceNo='(\\d+)(.*)");
        for(String line : lines) {
            String[] fields=line.split(",");
            String orign=fields[0];
            String prefix = fields[1];
            int newn=0;
            if(fields.length > 2) {
                newn=Integer.parseInt(fields[2]);
            }
            else {
                newn=Integer.parseInt(orign);
            }
            int increment=0;
            if(fields.length==4) {
                increment =  Integer.parseInt(fields[3]);
            }
            newn += increment;
            String fnin=String.format("%ssentence%s.xml",indir, orign);
            File f=new File(fnin);
            // Original numbers with no matching input file are skipped without any message.
            if(f.exists()) {
                String fnout=String.format("%s%s%d.xml", outdir, prefix, newn);
                BufferedReader br=IOAssistance.openReader(fnin);
                String s;
                BufferedWriter bw=IOAssistance.openWriter(fnout);
                boolean firstLine=true;
                while((s=br.readLine()) != null)  {
                    if(firstLine) {
                        firstLine=false;
                        re.reset(s);
                        if(re.find()) {
                            if(!re.getGroup(1).equals(orign)) {
                                System.out.format("File %s has sentence %s instead of %s",fnin,re.getGroup(1),orign);
                            }
                            // Only the first line is rewritten. The prefix attribute is inserted
                            // and the sentence number is replaced, e.g. "<solution sentenceNo='7'
                            // x='1'>" with prefix "pt_" and new number 9 becomes "<solution
                            // prefix='pt_' sentenceNo='9' x='1'>".
                            s=String.format("<solution prefix='%s' sentenceNo='%d%s",prefix,newn,re.getGroup(2));
                        }
                        else {
                            System.out.format("Unexpected first line of %s\n",fnin);
                        }
                    }
                    bw.write(s);
                    bw.write("\n");
                }
                br.close();
                bw.close();
            }
        }
    }

    /**
     * Orders keys of the form a.b.c numerically part by part, so "1.2.9" sorts before "1.2.10",
     * unlike string order. Each part that is compared must parse as an int, and there must be at
     * least as many parts as the comparison reaches.
     */
    @Override
    public int compare(String first, String second) { 
        String[] parts=first.split("\\.");
        String[] p2 = second.split("\\.");
        if(!parts[0].equals(p2[0])) {
            return Integer.parseInt(parts[0])-Integer.parseInt(p2[0]);
        }
        else if(!parts[1].equals(p2[1])) {
            return Integer.parseInt(parts[1])-Integer.parseInt(p2[1]);
        }
        return Integer.parseInt(parts[2])-Integer.parseInt(p2[2]);
    }
}
