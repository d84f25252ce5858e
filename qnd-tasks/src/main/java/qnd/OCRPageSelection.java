/*
 * Reads a manuscript text file, splits every line into syllable-like units, and greedily picks
 * page-image segments whose lines together cover as many distinct units as possible. The
 * constructor seeds glyphsHash with single-character entries. execute then loads all lines,
 * findAllGlyphs adds each multi-character unit with its occurrence count and first line,
 * dumpSLPInfo prints those units, and doIterations runs the selection. glyphsHash, the segments
 * array and sbWorkingSyllable are shared state that these steps change in turn, and getSyllables
 * must split lines identically in both passes. The result is the number of manuscript lines in the
 * chosen segments.
 */
package qnd;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.torneren.IOAssistance;

/**
 * One instance handles one manuscript: lines, active flags and counts are never reset, so a second
 * execute would append the file again to the existing lines and continue from the earlier
 * selection.
 */
public class OCRPageSelection
{
    String manuscript;
    /**
     * Upper bound on selection rounds; doIterations can stop earlier once no syllable is active.
     */
    int numIterations;

    /**
     * Manuscript lines in file order; index i holds line number i + 1 as used by the SegmentInfo
     * ranges.
     */
    ArrayList < LineInfo > lines = new ArrayList < LineInfo > ();
    /**
     * Keyed by syllable text; starts with the baseSLP entries and gains SLP_conjunct entries from
     * findAllGlyphs. getSyllables classifies each character through it, and doIterations expects
     * every syllable it meets to be present.
     */
    Hashtable < String, SyllableInfo > glyphsHash = new Hashtable < String, SyllableInfo > ();

    /**
     * Buffer for the syllable being built; shared by getSyllables and saveSyllable, which empties
     * it after each flush.
     */
    StringBuilder sbWorkingSyllable = new StringBuilder ();

    /**
     * Bit flags for SyllableInfo.type, one per entry. getSyllables mostly compares them with ==,
     * but the vowel-with-conjunct branch masks vowel and accent together.
     */
    private static final int SLP_vowel = 0x1;
    private static final int SLP_consonent = 0x2;
    private static final int SLP_atom = 0x4;
    private static final int SLP_accent = 0x8;
    private static final int SLP_whitespace = 0x10;
    /**
     * Given only to multi-character syllables found in the text, never to a single input
     * character, so getSyllables never meets it as a character type.
     */
    private static final int SLP_conjunct = 0x20;
    /**
     * Single-character table for getSyllables: consonants extend a cluster, vowels and atoms close
     * it, whitespace separates, accents stay on the current buffer. The class follows this table,
     * not letter case: H and M count as vowels while h and m are consonants. A character missing
     * here is reported and skipped.
     */
    SyllableInfo [] baseSLP = 
    {
        new SyllableInfo ("a", SLP_vowel),
        new SyllableInfo ("A", SLP_vowel),
        new SyllableInfo ("i", SLP_vowel),
        new SyllableInfo ("I", SLP_vowel),
        new SyllableInfo ("u", SLP_vowel),
        new SyllableInfo ("U", SLP_vowel),
        new SyllableInfo ("f", SLP_vowel),
        new SyllableInfo ("F", SLP_vowel),
        new SyllableInfo ("x", SLP_vowel),
        new SyllableInfo ("X", SLP_vowel),
        new SyllableInfo ("e", SLP_vowel),
        new SyllableInfo ("E", SLP_vowel),
        new SyllableInfo ("o", SLP_vowel),
        new SyllableInfo ("O", SLP_vowel),
        new SyllableInfo ("h", SLP_consonent),
        new SyllableInfo ("H", SLP_vowel),
        new SyllableInfo ("m", SLP_consonent),
        new SyllableInfo ("M", SLP_vowel),
        new SyllableInfo ("k", SLP_consonent),
        new SyllableInfo ("K", SLP_consonent),
        new SyllableInfo ("g", SLP_consonent),
        new SyllableInfo ("G", SLP_consonent),
        new SyllableInfo ("n", SLP_consonent),
        new SyllableInfo ("N", SLP_consonent),
        new SyllableInfo ("c", SLP_consonent),
        new SyllableInfo ("C", SLP_consonent),
        new SyllableInfo ("j", SLP_consonent),
        new SyllableInfo ("J", SLP_consonent),
        new SyllableInfo ("Y", SLP_consonent),
        new SyllableInfo ("w", SLP_consonent),
        new SyllableInfo ("W", SLP_consonent),
        new SyllableInfo ("q", SLP_consonent),
        new SyllableInfo ("Q", SLP_consonent),
        new SyllableInfo ("R", SLP_consonent),
        new SyllableInfo ("t", SLP_consonent),
        new SyllableInfo ("T", SLP_consonent),
        new SyllableInfo ("d", SLP_consonent),
        new SyllableInfo ("D", SLP_consonent),
        new SyllableInfo ("p", SLP_consonent),
        new SyllableInfo ("P", SLP_consonent),
        new SyllableInfo ("b", SLP_consonent),
        new SyllableInfo ("B", SLP_consonent),
        new SyllableInfo ("y", SLP_consonent),
        new SyllableInfo ("r", SLP_consonent),
        new SyllableInfo ("l", SLP_consonent),
        new SyllableInfo ("v", SLP_consonent),
        new SyllableInfo ("s", SLP_consonent),
        new SyllableInfo ("S", SLP_consonent),
        new SyllableInfo ("z", SLP_consonent),
        new SyllableInfo ("L", SLP_consonent),
        new SyllableInfo ("|", SLP_consonent),
        new SyllableInfo ("'", SLP_atom),
        new SyllableInfo (";", SLP_atom),
        new SyllableInfo ("-", SLP_atom),
        new SyllableInfo ("~", SLP_accent), 
        new SyllableInfo ("\\", SLP_accent), 
        new SyllableInfo (" ", SLP_whitespace),
        new SyllableInfo ("\t", SLP_whitespace),
        new SyllableInfo ("\r", SLP_whitespace),
        new SyllableInfo ("\n", SLP_whitespace),
        new SyllableInfo (".", SLP_atom), 
        new SyllableInfo ("0", SLP_atom), 
        new SyllableInfo ("1", SLP_atom), 
        new SyllableInfo ("2", SLP_atom), 
        new SyllableInfo ("3", SLP_atom), 
        new SyllableInfo ("4", SLP_atom), 
        new SyllableInfo ("5", SLP_atom), 
        new SyllableInfo ("6", SLP_atom), 
        new SyllableInfo ("7", SLP_atom), 
        new SyllableInfo ("8", SLP_atom), 
        new SyllableInfo ("9", SLP_atom) 
    };

    OCRPageSelection (String manuscript, int numIterations)
    {
        this.manuscript = manuscript;
        this.numIterations = numIterations;

        // Must run before any getSyllables call, which looks up each single character in the hash.
        initializeGlyphHash ();
    }

    private void dumpSLPInfo ()
    {
        // Copies all hash values into an array for sorting, since Hashtable enumeration order is
        // unspecified.
        SyllableInfo [] infos = new SyllableInfo [glyphsHash.size ()];

        Enumeration <String> keys = glyphsHash.keys ();
        for (int i = 0; keys.hasMoreElements ();)
        {
            String key = keys.nextElement ();
            infos [i++] = glyphsHash.get (key);
        }


        // Bubble sort by glyph in String.compareTo order, so uppercase sorts before lowercase;
        // each pass shrinks the unsorted range by one and the loop stops after a pass without
        // swaps. An empty table gives p = -1, the inner loop does nothing and the sort ends at
        // once.
        boolean sorted = false;
        int p, p1;
        for (sorted = false, p = (infos.length - 1); !sorted; p--)
        {
            sorted = true;
            for (p1 = 0; p1 < p; p1++)
            {
                if (infos [p1].glyph.compareTo (infos [p1 + 1].glyph) > 0)
                {
                    SyllableInfo tmp = infos [p1];
                    infos [p1] = infos [p1 + 1];
                    infos [p1 + 1] = tmp;
                    sorted = false;
                }
            }
        }

        for (p = 0; p < infos.length; p++)
        {
            // Only multi-character entries are printed, and those were created by findAllGlyphs
            // with a source line; e.g. a glyph kt seen 12 times prints as "kt 12 (...)" with its
            // line, kt bracketed.
            if (infos [p].glyph.length () > 1)
                System.out.format ("%s %d (%s)\n", infos [p].glyph, infos [p].count, infos [p].markConjunct ());
        }
    }

    private void initializeGlyphHash ()
    {
        // Values are the baseSLP objects themselves, so counts added later by findAllGlyphs land
        // on those array elements.
        for (SyllableInfo si : baseSLP)
            glyphsHash.put (si.glyph, si);
    }

    public int execute () throws Exception
    {
        // read all lines from the file and create array of LineInfo objects
        String line;
        // try-with-resources closes the reader even when readLine throws.
        try (BufferedReader br = IOAssistance.openReader (manuscript)) {
            while ((line = br.readLine ()) != null)
                lines.add (new LineInfo (line));
        }

        // Must run before doIterations: it registers every multi-character syllable, and
        // doIterations dereferences the hash entry for each syllable without a null check.
        findAllGlyphs ();
        dumpSLPInfo ();

        return (doIterations ());
    }

    class LineInfo
    {
        String text;
        boolean active;

        LineInfo (String text)
        {
            this.text = text;
            active = true;
        }
    }

    /**
     * Per-syllable record: type is one SLP flag, count is occurrences over the whole manuscript,
     * and line is the first line a conjunct appeared in (null for baseSLP entries). active means
     * not yet covered by a selected segment, and current marks it as already counted in the
     * segment being scanned.
     */
    class SyllableInfo
    {
        String glyph;
        String line;
        int type;
        int count;
        boolean active;
        boolean current;
        int iterationNumber = -1;

        SyllableInfo (String glyph, int type)
        {
            this.glyph = glyph;
            this.type = type;
            active = true;
        }

        /**
         * Returns the source line with the glyph bracketed, or an empty string when line is null
         * or no form of the glyph occurs. A direct match brackets every occurrence, since
         * String.replace replaces all; otherwise the first blank-inserted variant found is
         * bracketed and the search stops, e.g. glyph kt from a line holding "k t" yields "[k t]".
         */
        String markConjunct ()
        {
            StringBuilder sb = new StringBuilder ();

            if (line != null)
            {
                if (line.contains (glyph))
                    sb.append (line.replace (glyph, String.format ("[%s]", glyph)));

                else
                {
                    ArrayList <String> permutations = getPermutations ();
                    for (String permutation : permutations)
                    {
                        if (line.contains (permutation))
                        {
                            sb.append (line.replace (permutation, String.format ("[%s]", permutation)));
                            break;
                        }
                    }
                }
            }

            return (sb.toString ());
        }

        // variants of the glyph with a blank inserted before each character after the first
        ArrayList <String> getPermutations ()
        {   
            // Builds length - 1 variants, variant k putting one blank before character k: ktv
            // gives "k tv" and "kt v", and a one-character glyph gives an empty list. A cluster
            // split by two blanks in the line matches no variant.
            ArrayList <String> permutations = new ArrayList <String> ();

            StringBuilder sb = new StringBuilder ();
            char [] ch = new char [glyph.length ()];

            for (int p = 0; p < ch.length; p++)
                ch [p] = glyph.charAt (p);

            // p is the insertion index and moves with p1, which only counts the variants.
            for (int p = 1, p1 = 0; p1 < ch.length - 1; p1++)
            {
                for (int p2 = 0; p2 < ch.length; p2++)
                {
                    if (p2 == p)
                        sb.append (" ");
                    sb.append (ch [p2]);
                }

                permutations.add (sb.toString ());
                sb.setLength (0);
                p++;
            }

            return (permutations);
        }
    }

    class SegmentInfo
    {
        int start;
        int end;
        String image;
        boolean active;

        SegmentInfo (String image, int start, int end)
        {
            this.image = image;
            this.start = start;
            this.end = end;
            active = true;
        }
    }

    // images and line numbers
    private SegmentInfo [] segments = 
    {
        new SegmentInfo ("0002", 1, 63),   // 63
        new SegmentInfo ("0003", 64, 135), // 72
        new SegmentInfo ("0004", 136, 190), // 55
        new SegmentInfo ("0005", 191, 251), // 61
        new SegmentInfo ("0006", 252, 314), // 63
        new SegmentInfo ("0007", 315, 382), // 68
        new SegmentInfo ("0008", 383, 443), // 61
        new SegmentInfo ("0009", 444, 502), // 59
        new SegmentInfo ("0010", 503, 567), // 65
        new SegmentInfo ("0011", 568, 628), // 61
        new SegmentInfo ("0012", 629, 683), // 55
        new SegmentInfo ("0013", 684, 735), // 52
        new SegmentInfo ("0014", 736, 788), // 53
        new SegmentInfo ("0015", 789, 841), // 53
        new SegmentInfo ("0016", 842, 899), // 58
        new SegmentInfo ("0017", 900, 955), // 56
        new SegmentInfo ("0018", 956, 1012), // 57
        new SegmentInfo ("0019", 1013, 1068), // 56
        new SegmentInfo ("0020", 1069, 1126), // 58
        new SegmentInfo ("0021", 1127, 1184), // 58
        new SegmentInfo ("0022", 1185, 1235), // 51
        new SegmentInfo ("0023", 1236, 1294), // 59
        new SegmentInfo ("0024", 1295, 1348), // 54
        new SegmentInfo ("0025", 1349, 1395), // 47
        new SegmentInfo ("0026", 1396, 1442), // 47
        new SegmentInfo ("0027", 1443, 1494), // 52
        new SegmentInfo ("0028", 1495, 1547), // 53
        new SegmentInfo ("0029", 1548, 1604), // 57
        new SegmentInfo ("0030", 1605, 1657), // 53
        new SegmentInfo ("0031", 1658, 1712), // 55
        new SegmentInfo ("0032", 1713, 1763), // 51
        new SegmentInfo ("0033", 1764, 1820), // 57
        new SegmentInfo ("0034", 1821, 1876), // 56
        new SegmentInfo ("0035", 1877, 1930), // 54
        new SegmentInfo ("0036", 1931, 1980), // 50
        new SegmentInfo ("0037", 1981, 2033), // 53
        new SegmentInfo ("0038", 2034, 2083), // 50
        new SegmentInfo ("0039", 2084, 2135), // 52
        new SegmentInfo ("0040", 2136, 2188), // 53
        new SegmentInfo ("0041", 2189, 2239), // 51
        new SegmentInfo ("0042", 2240, 2289), // 50
        new SegmentInfo ("0043", 2290, 2332), // 43
        new SegmentInfo ("0044", 2333, 2380), // 48
        new SegmentInfo ("0045", 2381, 2424), // 44
        new SegmentInfo ("0046", 2425, 2466), // 42
        new SegmentInfo ("0047", 2467, 2511), // 45
        new SegmentInfo ("0048", 2512, 2555), // 44
        new SegmentInfo ("0049", 2556, 2596), // 41
        new SegmentInfo ("0050", 2597, 2635), // 39,
        new SegmentInfo ("0051", 2636, 2679), // 44
        new SegmentInfo ("0052", 2680, 2720), // 41
        new SegmentInfo ("0053", 2721, 2762), // 42
        new SegmentInfo ("0054", 2763, 2809), // 47
        new SegmentInfo ("0055", 2810, 2851), // 42
        new SegmentInfo ("0056", 2852, 2896), // 45
        new SegmentInfo ("0057", 2897, 2947), // 51
        new SegmentInfo ("0058", 2948, 3001)  // 54
    };

    // remove the syllables in the best image segment and all its contenders
    private int doIterations ()
    {
        // Greedy cover: each round scores every active segment by the number of distinct
        // still-active syllables in its lines, picks the highest, and deactivates that segment and
        // those syllables. contenders collects the leading segment's syllables and is cleared
        // whenever a new leader appears.
        ArrayList <SyllableInfo> contenders = new ArrayList <SyllableInfo> ();

        int totalNumLines = lines.size ();
        // Kept across rounds; only replaced when a segment scores above the round's current
        // maximum.
        int bestSegment = 0;
        final int numSegments = segments.length;

        boolean moreSyllables = true;
        for (int p = 0; p < numIterations && moreSyllables; p++)
        {
            // Reset each round; the strict > below gives ties to the earlier segment, and a
            // segment scoring zero is never chosen.
            int maxGlyphs = 0;

            for (int segmentNumber = 0; segmentNumber < numSegments; segmentNumber++)
            {
                if (!segments [segmentNumber].active)
                    continue;

                // find each line in the image segment to find the number of unique glyph
                int firstLine = segments [segmentNumber].start;
                int lastLine = segments [segmentNumber].end;

                int glyphsLine = 0;
                // lines must reach the segment's end line; with fewer than 3001 lines, lines.get
                // throws for the later segments.
                for (int lineNumber = firstLine; lineNumber <= lastLine; lineNumber++)
                {
                    LineInfo li = lines.get (lineNumber - 1);
                    ArrayList <String> syllables = getSyllables (li.text);

                    // setting the current flag in SyllableInfo notes which glyphs are already processed
                    for (String glyph : syllables)
                    {
                        // Not null when the same lines went through findAllGlyphs, since
                        // getSyllables splits them identically.
                        SyllableInfo si = glyphsHash.get (glyph);
                        if (si.active)
                        {
                            // current stops a syllable repeated within the segment from counting
                            // twice; kt on three of its lines adds 1.
                            if (!si.current)
                            {
                                glyphsLine++;
                                si.current = true;
                            }
                        }
                        else
                            si.active = false;
                    }
                }

                // segment having the most glyphs is the best contender for removal
                if (glyphsLine > maxGlyphs)
                {
                    maxGlyphs = glyphsLine;
                    bestSegment = segmentNumber;

                    // Drops an earlier leader's syllables; the loop below refills the list from
                    // this segment's current flags.
                    contenders.clear ();
                }

                // clear the current flags, keeping them as contenders if this is the best segment
                Enumeration <String> keys = glyphsHash.keys ();
                while (keys.hasMoreElements ())
                {
                    String key = keys.nextElement ();
                    SyllableInfo si = glyphsHash.get (key);

                    if (si.current)
                    {
                        // Only a segment just made leader in this round can match, since a
                        // bestSegment from a previous round is inactive and skipped above.
                        // Clearing every current flag here keeps the next segment's count
                        // independent.
                        if (bestSegment == segmentNumber)
                            contenders.add (si);

                        si.current = false;
                    }
                }
            }   // for each image segment

            // remove best segment found from consideration during next iteration
            segments [bestSegment].active = false;

            // remove all its glyphs from consideration during next iteration
            for (SyllableInfo si : contenders)
                si.active = false;

            // if any glyphs still remain, keep looking for another segment to remove
            moreSyllables = false;
            // Scanning stops at the first active syllable found.
            Enumeration <String> keys = glyphsHash.keys ();
            while (!moreSyllables && keys.hasMoreElements ())
            {
                String key = keys.nextElement ();
                SyllableInfo si = glyphsHash.get (key);
                if (si.active)
                    moreSyllables = true;
            }

        }   // outer iteration loop


        // calculate statistics
        Enumeration <String> keys = glyphsHash.keys ();
        // Statistics cover only syllables still active, i.e. in no chosen segment: how many there
        // are, their largest count and their mean count. With none left, cnt is 0 and the average
        // prints as NaN.
        int cnt = 0;
        double total = 0;
        int max = 0;
        while (keys.hasMoreElements ())
        {
            String key = keys.nextElement ();
            SyllableInfo si = glyphsHash.get (key);
            if (si.active)
            {
                total += si.count;
                cnt++;
                if (si.count > max)
                    max = si.count;
            }
        }

        // Sums the inclusive ranges of the selected segments; choosing 0002 and 0003 gives 63 + 72
        // = 135.
        int totalLines = 0;
        for (SegmentInfo si : segments)
        {
            if (!si.active)
                 totalLines += si.end - si.start + 1;
        }

        // #iteration shows numIterations as requested, even when the loop stopped earlier.
        System.out.format ("#iteration:%d, #numPending:%d of %d, max:%d, avg:%s #lines:%d\n", 
                numIterations, cnt, glyphsHash.size (), max, Double.toString (total / cnt), totalLines);
        for (int p = 0; p < segments.length; p++)
        {
            if (!segments [p].active)
                System.out.format ("\t%s: %d-%d\n", segments [p].image, segments [p].start, segments [p].end);
        }

        return (totalLines);
    }

    /**
     * Always false here, so getSyllables closes the buffer before each vowel; when true, a vowel
     * would join the preceding cluster and flush only after a vowel or accent.
     */
    private boolean saveVowelWithConjunct = false;
    /**
     * Consonant runs stay together, even across whitespace, and other characters close the
     * buffered syllable. Trace of "atka": a is buffered, t flushes a, k joins t, the second a
     * flushes tk, and the end flushes a, giving a, tk, a.
     */
    private ArrayList <String> getSyllables (String line)
    {
        int lastType = 0;
        ArrayList <String> syllables = new ArrayList <String> ();
        // Clears leftovers, because the buffer is a field shared with saveSyllable.
        sbWorkingSyllable.setLength (0);

        int len = line.length ();
        for (int p = 0; p < len; p++)
        {
            String ch = "" + line.charAt (p);
            SyllableInfo currentChar = glyphsHash.get (ch); 
            // Unknown characters are reported and skipped, leaving lastType unchanged.
            if (currentChar == null)
                System.out.format ("%s not found\n", ch);
            else
            {
                boolean appendCurrentCharacter = true;

                int type = currentChar.type;

                if (currentChar.type == SLP_consonent)
                {
                    // A consonant after a non-consonant starts a new syllable; after a consonant
                    // it extends the cluster.
                    if (lastType != SLP_consonent && sbWorkingSyllable.length () > 0)
                        saveSyllable (syllables, sbWorkingSyllable.toString ());
                }

                else if (sbWorkingSyllable.length () > 0)
                {
                    // Accents take none of these branches and stay on the buffer; with an empty
                    // buffer every non-consonant is simply appended.
                    if (currentChar.type == SLP_vowel)
                    {
                        if (saveVowelWithConjunct)
                        {
                            if ((lastType & (SLP_vowel | SLP_accent)) != 0)
                                saveSyllable (syllables, sbWorkingSyllable.toString ());
                        }
                        else
                            saveSyllable (syllables, sbWorkingSyllable.toString ());
                    }
                    else if (currentChar.type == SLP_atom)
                    {
                        // The atom is then buffered alone, so any next character except an accent
                        // flushes it as its own syllable.
                        saveSyllable (syllables, sbWorkingSyllable.toString ());
                        lastType = SLP_whitespace;
                    }
                    else if (currentChar.type == SLP_whitespace)
                    {
                        // After a consonant the blank is dropped and type poses as a consonant, so
                        // "k t" yields kt. Whitespace on an empty buffer skips this block and is
                        // appended, so a leading blank becomes a syllable of its own.
                        if (lastType != SLP_consonent)
                            saveSyllable (syllables, sbWorkingSyllable.toString ());
                        else
                            type = SLP_consonent;   // impersonate consonent since more characters may arrive
                        appendCurrentCharacter = false; // whitespace doesn't belong in a syllable
                    }
                }

                lastType = type;

                if (appendCurrentCharacter)
                    sbWorkingSyllable.append (currentChar.glyph);
            }
        }
        // Flushes the tail; an empty line yields an empty list.
        if (sbWorkingSyllable.length () > 0)
            saveSyllable (syllables, sbWorkingSyllable.toString ());

        return (syllables);
    }

    private void findAllGlyphs ()
    {
        // Counts every syllable occurrence over all lines, single characters included. A
        // multi-character syllable not yet in the table becomes an SLP_conjunct entry that keeps
        // the first line it appeared in, which markConjunct later brackets.
        for (LineInfo line : lines)
        {
            ArrayList <String> glyphs = getSyllables (line.text); 
            for (String glyph : glyphs)
            {
                SyllableInfo slp = glyphsHash.get (glyph);
                if (slp == null)
                {
                    slp = new SyllableInfo (glyph, SLP_conjunct);
                    slp.line = line.text;
                    glyphsHash.put (glyph, slp);
                }

                slp.count++;
            }
        }
    }

    private void saveSyllable (ArrayList <String> glyphs, String glyph)
    {
        // The buffer is emptied after the add, so callers must pass a toString copy taken before
        // this call.
        glyphs.add (glyph);
        sbWorkingSyllable.setLength (0);
    }
}
