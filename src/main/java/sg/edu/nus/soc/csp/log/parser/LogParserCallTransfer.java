/*
 * Maps calls to PHP builtin functions onto taint transfer rules and applies those rules to the
 * elements a call returns. getCallRuleOptimized turns a function name into a rule name whose
 * spelling mirrors a taintCall method suffix. For some names it first trims the argument list in
 * place, and for names it does not know it falls back to the all-arguments summary rule, with an
 * optional warning. The transfer methods resolve argument elements against the LogParser's shared
 * taint table and set positive and/or negative taint on the return elements, depending on which
 * tracking modes are on. Most of them write each changed element back into that table by address,
 * and sprintf and str_replace track taint per character. taintCallMysqliToBool has to run before
 * taintCallMysqliFromBool, because the second reads the whitelist verdict the first leaves in a
 * field.
 */
package sg.edu.nus.soc.csp.log.parser;

import java.util.ArrayList;
import java.util.List;

import sg.edu.nus.soc.csp.html.util.Utils;
import sg.edu.nus.soc.csp.log.parser.model.Element;
import sg.edu.nus.soc.csp.log.parser.model.ResourceElement;
import sg.edu.nus.soc.csp.log.parser.model.StringElement;
import sg.edu.nus.soc.csp.main.Main;

/**
 * The LogParserCallTransfer class represents the transfer functions of PHP functions.
 */
public class LogParserCallTransfer {
    /**
     * LogParser that this LogParserCallTransfer refers to
     */
    private LogParser logParser;

    /**
     * Print console warning messages for undefined or new functions
     */
    private boolean consoleWarning;

    /**
     * Print file warning messages for undefined or new functions
     */
    private boolean fileWarning;

    /**
     * Result of the white list check for the last mysqli_real_query query
     */
    private boolean mysqliResult;

    /**
     * Creates a LogParserCallTransfer object, which uses a LogParser object
     * to instrument PHP builtin functions
     * 
     * @param logParser a LogParser object used for instrumentation of PHP builtin functions
     */
    public LogParserCallTransfer(LogParser logParser) {
        // The parser reference is kept rather than its settings, so the table lookups and
        // tracking-mode checks in every method read the parser's current state at call time.
        this.logParser = logParser;
        // Both warning flags are read once here, so changing them on the parser later does not
        // change which unknown function names getCallRuleOptimized reports.
        this.consoleWarning = logParser.isConsoleWarning();
        this.fileWarning = logParser.isFileWarning();
        // Starts false, so taintCallMysqliFromBool assigns negative taint until some
        // taintCallMysqliToBool call has seen a whitelisted query.
        this.mysqliResult = false;
    }

    /**
     * Simulates concrete semantics of sprintf PHP function.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallSprintf(ArrayList<ArrayList<Element>> separatedArgumentList, ArrayList<Element> retElementList) {
        // One Boolean per character of the result string, appended left to right while the format
        // is walked; each list is filled only when its tracking mode is on.
        ArrayList<Boolean> positiveTaintInfo = new ArrayList<Boolean>();
        ArrayList<Boolean> negativeTaintInfo = new ArrayList<Boolean>();
        
        // Format string parameter and its characters; it stays in the list for the summary rule
        Element formatElement = separatedArgumentList.get(0).get(0);
        // The format must be the first element of the first argument, and its string value is
        // scanned for conversion specifiers before any taint lookup.
        String check = formatElement.getStringValue();
        // The per-character walk below only understands %s, so any of these other conversions
        // sends the whole call to the one-return summary rule instead.
        if (check.contains("%0") || check.contains("%b") || check.contains("%c") || check.contains("%d") || 
                check.contains("%e") || check.contains("%E") || check.contains("%u") || check.contains("%f") || 
                check.contains("%F") || check.contains("%g") || check.contains("%G") || check.contains("%o") || 
                check.contains("%x") || check.contains("%X")) {
            taintCallArgsRetNotord(separatedArgumentList, retElementList);
        } else {
            // A format without any %s, such as a plain literal, also takes the summary rule, and
            // the return skips the per-character code entirely.
            if (!check.contains("%s")) {
                taintCallArgsRetNotord(separatedArgumentList, retElementList);
                return;
            }
            // Dropping the format leaves only the values, so each %s below can take the next
            // argument from the front of the list; this removal changes the caller's list object.
            separatedArgumentList.remove(0);
            
            // Get element from taint table
            try {
                // The table's copy of the format carries the per-character taint used below. An
                // address the table does not know gets the element itself marked negative and
                // stored. If the table holds a differing entry under that address, the argument
                // element takes that entry's overall flag and replaces it.
                formatElement = logParser.getElementFromTaintTable(formatElement);
            } catch (LogErrorUndefined le) {
                formatElement.setNegativeTainted();
                logParser.getTaintTable().getTaintMap().put(formatElement.getAddress(), formatElement);
            } catch (LogErrorDifferent le) {
                // Only the overall positive flag of the stored entry carries over; anything not
                // positively tainted is set negative, and the argument element then becomes the
                // table entry.
                Element tabEle = logParser.getTaintTable().getTaintMap().get(formatElement.getAddress());
                if (tabEle.isPositiveTainted()) {
                    formatElement.setPositiveTainted();
                } else {
                    formatElement.setNegativeTainted();
                }
                logParser.getTaintTable().getTaintMap().put(formatElement.getAddress(), formatElement);
            }
            
            // Traverse the format string
            String format = formatElement.getStringValue();
            // startIndex is the first format position whose taint has not been copied yet; it
            // always sits just past the last %s handled.
            int startIndex = 0;
            // Example: format a%sb with argument xy. The first pass copies the taint of a at
            // position 0, rewrites the format to a**b and sets startIndex to 3, then copies both
            // characters of xy. No %s is left, so the tail loop copies b, giving 4 entries for
            // axyb.
            while (format.contains("%s")) {
                // Copy string element taint information
                int index = format.indexOf("%s");
                // Copies the literal text between the previous %s and this one, read from the
                // format element's own per-character taint.
                for (int i = startIndex; i < index; i++) {
                    if (logParser.isPositiveTaintTracking()) {
                        positiveTaintInfo.add(new Boolean(formatElement.getStringPositiveTaintInfo().get(i)));
                    }
                    
                    if (logParser.isNegativeTaintTracking()) {
                        negativeTaintInfo.add(new Boolean(formatElement.getStringNegativeTaintInfo().get(i)));
                    }
                }
                
                // Prepare for next traversal
                format = format.replaceFirst("%s", "**");
                // Replacing %s with two characters of equal length keeps every later index in
                // format equal to its index in the original string, so formatElement's taint lists
                // can still be read by position.
                startIndex = index + 2;
                
                // Format argument
                Element stringElement = separatedArgumentList.remove(0).get(0);
                
                // Get element from taint table
                try {
                    // Each value is resolved against the taint table just like the format element.
                    // There must be at least one argument left for every %s, since remove(0) on an
                    // empty list throws.
                    stringElement = logParser.getElementFromTaintTable(stringElement);
                } catch (LogErrorUndefined le) {
                    stringElement.setNegativeTainted();
                    logParser.getTaintTable().getTaintMap().put(stringElement.getAddress(), stringElement);
                } catch (LogErrorDifferent le) {
                    Element tabEle = logParser.getTaintTable().getTaintMap().get(stringElement.getAddress());
                    
                    if (tabEle.isPositiveTainted()) {
                        stringElement.setPositiveTainted();
                    } else {
                        stringElement.setNegativeTainted();
                    }
                    logParser.getTaintTable().getTaintMap().put(stringElement.getAddress(), stringElement);
                }
                
                // Copy string element taint information
                String string = stringElement.getStringValue();
                // The value's characters are appended whole, so each substituted position in the
                // result carries exactly the taint of the matching character in the argument.
                for (int i = 0; i < string.length(); i++) {
                    if (logParser.isPositiveTaintTracking()) {
                        positiveTaintInfo.add(new Boolean(stringElement.getStringPositiveTaintInfo().get(i)));
                    }
                    
                    if (logParser.isNegativeTaintTracking()) {
                        negativeTaintInfo.add(new Boolean(stringElement.getStringNegativeTaintInfo().get(i)));
                    }
                }
            }
            
            // Copies the taint of the format text after the last %s; because the earlier return
            // guarantees at least one %s, startIndex is past it here.
            for (int i = startIndex; i < format.length(); i++) {
                if (logParser.isPositiveTaintTracking()) {
                    positiveTaintInfo.add(new Boolean(formatElement.getStringPositiveTaintInfo().get(i)));
                }
                
                if (logParser.isNegativeTaintTracking()) {
                    negativeTaintInfo.add(new Boolean(formatElement.getStringNegativeTaintInfo().get(i)));
                }
            }
            
            // Apply taint information
            Element returnElement = retElementList.get(0);
            // These assertions run only with Java assertions enabled; they check that the built
            // lists match the result length before replacing the result's taint.
            assert (returnElement instanceof StringElement);
            
            StringElement sde = (StringElement) returnElement;
            if (logParser.isPositiveTaintTracking()) {
                assert (sde.getStringValue().length() == positiveTaintInfo.size());
                sde.setPositiveTainting(positiveTaintInfo);
            }
            
            if (logParser.isNegativeTaintTracking()) {
                assert (sde.getStringValue().length() == negativeTaintInfo.size());
                sde.setNegativeTainting(negativeTaintInfo);
            }
            
            // The result is stored under its own address so later table lookups of the returned
            // string find the per-character taint just built.
            logParser.getTaintTable().getTaintMap().put(sde.getAddress(), sde);
        }
    }

    /**
     * Simulates concrete semantics of str_replace PHP function.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallStrReplace(ArrayList<ArrayList<Element>> separatedArgumentList,
            ArrayList<Element> retElementList) {
        // Per-character tracking is done only when search, replace and subject are each a single
        // element and there is exactly one return element; any other shape falls back to the
        // summary rule over all arguments and returns.
        if (separatedArgumentList.size() != 3 || retElementList.size() != 1 || separatedArgumentList.get(0).size() != 1 ||
                separatedArgumentList.get(1).size() != 1 || separatedArgumentList.get(2).size() != 1) {
            this.taintCallArgsRetsNotord(separatedArgumentList, retElementList);
            return;
        }
        
        // The search, replace and subject elements are resolved in turn: unknown addresses are
        // marked negative and stored, and a differing table entry passes on only its overall
        // positive flag.
        Element f = separatedArgumentList.get(0).get(0);
        try {
            f = logParser.getElementFromTaintTable(f);
        } catch (LogErrorUndefined le) {
            f.setNegativeTainted();
            logParser.getTaintTable().getTaintMap().put(f.getAddress(), f);
        } catch (LogErrorDifferent le) {
            Element tabEle = logParser.getTaintTable().getTaintMap().get(f.getAddress());
            if (tabEle.isPositiveTainted()) {
                f.setPositiveTainted();
            } else {
                f.setNegativeTainted();
            }
            logParser.getTaintTable().getTaintMap().put(f.getAddress(), f);
        }
        
        
        Element s = separatedArgumentList.get(1).get(0);
        try {
            s = logParser.getElementFromTaintTable(s);
        } catch (LogErrorUndefined le) {
            s.setNegativeTainted();
            logParser.getTaintTable().getTaintMap().put(s.getAddress(), s);
        } catch (LogErrorDifferent le) {
            Element tabEle = logParser.getTaintTable().getTaintMap().get(s.getAddress());
            if (tabEle.isPositiveTainted()) {
                s.setPositiveTainted();
            } else {
                s.setNegativeTainted();
            }
            logParser.getTaintTable().getTaintMap().put(s.getAddress(), s);
        }
        
        Element t = separatedArgumentList.get(2).get(0);
        try {
            t = logParser.getElementFromTaintTable(t);
        } catch (LogErrorUndefined le) {
            t.setNegativeTainted();
            logParser.getTaintTable().getTaintMap().put(t.getAddress(), t);
        } catch (LogErrorDifferent le) {
            Element tabEle = logParser.getTaintTable().getTaintMap().get(t.getAddress());
            if (tabEle.isPositiveTainted()) {
                t.setPositiveTainted();
            } else {
                t.setNegativeTainted();
            }
            logParser.getTaintTable().getTaintMap().put(t.getAddress(), t);
        }
        
        // The return element is not looked up in the table; its taint lists are overwritten
        // position by position below.
        Element r = retElementList.get(0);
        
        // The per-character copy needs string taint on all four elements, so any non-string
        // element sends the call to the summary rule.
        if (!(f instanceof StringElement) || !(s instanceof StringElement) || 
                !(t instanceof StringElement) || !(r instanceof StringElement)) {
            taintCallArgsRetsNotord(separatedArgumentList, retElementList);
            return;
        }
        
        StringElement first = (StringElement) f;
        String firstString = first.getStringValue();
        StringElement second = (StringElement) s;
        String secondString = second.getStringValue();
        StringElement third = (StringElement) t;
        String thirdString = third.getStringValue();
        StringElement result = (StringElement) r;
        
        // With an empty search string the result is treated as the subject, and the subject's
        // taint is copied over whole.
        if (firstString.equals("")) {
            if (logParser.isPositiveTaintTracking()) {
                result.copyPositiveTaintInfo(third);
            }
            if (logParser.isNegativeTaintTracking()) {
                result.copyNegativeTaintInfo(third);
            }
            logParser.getTaintTable().getTaintMap().put(result.getAddress(), result);
            return;
        }
        
        // fromList and toList hold the inclusive start and end positions in the subject of each
        // segment between matches; an empty segment has its end one below its start.
        int index = 0, from = 0, to = 0;
        boolean stop = false;
        List<Integer> fromList = new ArrayList<Integer>();
        List<Integer> toList = new ArrayList<Integer>();
        
        // Example: subject abXcd, search X. indexOf finds X at 2, giving segment 0..1 and moving
        // index to 3. With no match from 3 on, the last segment is 3..4 and the loop stops. Xab
        // gives segments 0..-1 and 1..2, and an empty subject gives none.
        while (!stop) {
            // When the subject ends with the search string, index passes the last position and no
            // trailing segment is added, so the last replacement is still written below.
            if (index > thirdString.length() - 1) {
                stop = true;
                continue;
            }
            // Searching from index, just past the previous match, makes matches non-overlapping:
            // in aaa with search aa only position 0 matches and the last segment is 2..2.
            int newIndex = thirdString.indexOf(firstString, index);
            if (newIndex == -1) {
                stop = true;
                from = index;
                fromList.add(new Integer(from));
                to = thirdString.length() - 1;
                toList.add(new Integer(to));
                continue;
            }
            from = index;
            fromList.add(new Integer(from));
            to = newIndex - 1;
            toList.add(new Integer(to));
            index = newIndex + firstString.length();
        }
        
        // Each loop pass appends to both lists together, so their sizes always match.
        assert (fromList.size() == toList.size());
        
        // Segment i is shifted in the result by i times the length difference between replace and
        // search, because i replacements come before it. With subject abXcd, search X and replace
        // YY the shift is 1, so segment 3..4 lands at 4..5.
        for (int i = 0; i < fromList.size(); i++) {
            int fromFirst = fromList.get(i);
            int fromResult = fromFirst + i * (secondString.length() - firstString.length());
            int toFirst = toList.get(i);
            int toResult = toFirst + i * (secondString.length() - firstString.length());
            
            // List.set only accepts an existing index, so the result's taint lists must already
            // hold one entry per result character before this copy.
            for (int k = fromFirst; k <= toFirst; k++) {
                if (logParser.isPositiveTaintTracking()) {
                    result.getPositiveTainting().set(fromResult, 
                            new Boolean(third.getPositiveTainting().get(k)));
                }
                
                if (logParser.isNegativeTaintTracking()) {
                    result.getNegativeTainting().set(fromResult, 
                            new Boolean(third.getNegativeTainting().get(k)));
                }
                fromResult++;
            }
            
            // A replacement follows every segment except one that ends the subject string
            if (toFirst != thirdString.length() - 1) {
                // toResult now points at the first result position after the segment, where the
                // replacement starts; in the example, segment 0..1 puts YY at result positions 2
                // and 3.
                toResult++;
                
                for (int k = 0; k < secondString.length(); k++) {
                    if (logParser.isPositiveTaintTracking()) {
                        result.getPositiveTainting().set(toResult + k, 
                                new Boolean(second.getPositiveTainting().get(k)));
                    }
                    
                    if (logParser.isNegativeTaintTracking()) {
                        result.getNegativeTainting().set(toResult + k, 
                                new Boolean(second.getNegativeTainting().get(k)));
                    }
                }
                
                toResult++;
            }
        }
        
        // Only the result is stored here; the argument elements were already written back during
        // their lookups.
        logParser.getTaintTable().getTaintMap().put(result.getAddress(), result);
    }

    /**
     * No implementation. The return elements are left unchanged.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallNothing(ArrayList<ArrayList<Element>> separatedArgumentList, ArrayList<Element> retElementList) {
    }

    /**
     * Assigns negative taint to all return elements for given function.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallNegative(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // Arguments are not read. Every return element loses positive taint and gains negative
        // taint for the enabled modes, and replaces any table entry at its address.
        for (Element e : retElementList) {
            if (logParser.isPositiveTaintTracking()) {
                e.setNotPositiveTainted();
            }
            
            if (logParser.isNegativeTaintTracking()) {
                e.setNegativeTainted();
            }
            logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
        }
    }

    /**
     * Assigns positive taint to all return elements for given function.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallPositive(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // Every return element becomes positively tainted and not negatively tainted for the
        // enabled modes, whatever the arguments are, and is written to the taint table at its
        // address.
        for (Element e : retElementList) {
            if (logParser.isPositiveTaintTracking()) {
                e.setPositiveTainted();
            }
            
            if (logParser.isNegativeTaintTracking()) {
                e.setNotNegativeTainted();
            }
            logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
        }
    }

    /**
     * Assigns information to the return element of mysql queries.
     * If the query is white listed, positive taint is assigned, otherwise
     * negative taint is assigned.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     * 
     * @see sg.edu.nus.soc.csp.log.parser.LogParserCallTransfer#taintCallPositive(ArrayList, ArrayList)
     * @see sg.edu.nus.soc.csp.log.parser.LogParserCallTransfer#taintCallNegative(ArrayList, ArrayList)
     */
    public void taintCallQuery(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // The query text is the first element of the first argument, and it is not resolved
        // against the taint table.
        Element query = separatedArgumentList.get(0).get(0);
        String queryString = query.getStringValue();
        
        // The database whitelist verdict alone decides the taint of every return element; the
        // query's own taint plays no part.
        boolean resultWhiteListed = logParser.getWhiteDB().isResultWhiteListed(queryString);
        if (resultWhiteListed) {
            this.taintCallPositive(separatedArgumentList, retElementList);
        } else {
            this.taintCallNegative(separatedArgumentList, retElementList);
        }
    }

    /**
     * Obtains the query string from the last element of the last argument
     * and stores whether it is white listed in the mysqliResult variable,
     * which is used later in taintCallMysqliFromBool function.
     * No taint information is assigned to the return elements.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallMysqliToBool(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // With no arguments the method returns before touching mysqliResult, so the previous
        // query's verdict stays in force.
        if (separatedArgumentList.size() == 0) {
            return;
        }
        
        // The query is taken from the last element of the last argument, so that argument must
        // hold at least one element.
        Element query = separatedArgumentList.get(separatedArgumentList.size() - 1).
                get(separatedArgumentList.get(separatedArgumentList.size() - 1).size() - 1);
        String queryString = query.getStringValue();
        boolean resultWhiteListed = logParser.getWhiteDB().isResultWhiteListed(queryString);
        
        // Only the field changes; the return elements and the taint table are left as they were.
        if (resultWhiteListed) {
            this.mysqliResult = true;
        } else {
            this.mysqliResult = false;
        }
    }

    /**
     * If the last query checked by taintCallMysqliToBool is white listed,
     * the return elements are assigned positive taint, otherwise
     * they are assigned negative taint.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallMysqliFromBool(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // Uses the verdict left by the latest taintCallMysqliToBool call, which belongs to the
        // most recent such query if several ran before this fetch.
        if (this.mysqliResult) {
            this.taintCallPositive(separatedArgumentList, retElementList);
        } else {
            this.taintCallNegative(separatedArgumentList, retElementList);
        }
    }

    /**
     * If the file name given as the first argument is white
     * listed, the returned elements are assigned positive taint, otherwise
     * negative taint is assigned.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallFile(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // The file name is the first element of the first argument and is checked against the file
        // system whitelist, not the database one.
        Element file = separatedArgumentList.get(0).get(0);
        String fileString = file.getStringValue();
        
        boolean resultWhiteListed = logParser.getWhiteFS().isResultWhiteListed(fileString);
        if (resultWhiteListed) {
            this.taintCallPositive(separatedArgumentList, retElementList);
        } else {
            this.taintCallNegative(separatedArgumentList, retElementList);
        }
    }

    /**
     * Assigns taint information of the first element of the first argument to the first
     * return element.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallArgRetOrd(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // The assertion runs only when enabled; without it any shape goes on to the ordered rule,
        // which pairs flattened argument elements with return elements by position.
        assert (separatedArgumentList.size() == 1 && separatedArgumentList.get(0).size() == 1 && 
                retElementList.size() == 1);
        this.taintCallArgsRetsOrd(separatedArgumentList, retElementList);
    }

    /**
     * Expects a single argument element and a single return element and
     * assigns them taint as taintCallArgsRetsNotord does.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallArgRetNotord(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // The work is done by the unordered rule: a return element with the argument's address,
        // class and value copies its taint, and otherwise it gets the argument's overall taint.
        assert (separatedArgumentList.size() == 1 && separatedArgumentList.get(0).size() == 1 && 
                retElementList.size() == 1);
        
        this.taintCallArgsRetsNotord(separatedArgumentList, retElementList);
    }

    /**
     * Expects a single argument element and assigns taint to the return
     * elements as taintCallArgsRetsNotord does.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallArgRetsNotord(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // Any number of return elements is allowed; each one is matched against, or summarised
        // from, the single argument element.
        assert (separatedArgumentList.size() == 1 && separatedArgumentList.get(0).size() == 1);
        
        this.taintCallArgsRetsNotord(separatedArgumentList, retElementList);
    }

    /**
     * Assigns elements of the argument which has the same address to the first
     * return element.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallArgsRetNotord(ArrayList<ArrayList<Element>> separatedArgumentList, ArrayList<Element> retElementList) {
        // One return element fed by the summary of every argument element; sprintf reaches this
        // for formats it does not track per character.
        assert (retElementList.size() == 1);
        this.taintCallArgsRetsNotord(separatedArgumentList, retElementList);
    }

    /**
     * Assigns the argument to the return element with the same index.
     * 
     * @param separatedArgumentList : array containing list of separated arguments
     * @param retElementList : list of return elements
     */
    public void taintCallArgsRetsOrd(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // Flattened argument element i goes to return element i, so the two counts must be equal;
        // more argument elements than returns would make retElementList.get throw.
        int argsCount = 0;
        for (ArrayList<Element> arg : separatedArgumentList) {
            argsCount += arg.size();
        }
        assert (argsCount == retElementList.size());
        
        int index = 0;
        for (ArrayList<Element> arg : separatedArgumentList) {
            for (Element e : arg) {
                // te is the element whose taint gets copied: the table's entry when the lookup
                // succeeds, otherwise the argument element after it has been marked and stored.
                Element te = null;
                try {
                    te = logParser.getElementFromTaintTable(e);
                } catch (LogErrorUndefined le) {
                    e.setNegativeTainted();
                    logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
                    te = e; 
                } catch (LogErrorDifferent le) {
                    Element tabEle = logParser.getTaintTable().getTaintMap().get(e.getAddress());
                    if (tabEle.isPositiveTainted()) {
                        e.setPositiveTainted();
                    } else {
                        e.setNegativeTainted();
                    }
                    logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
                    te = e;
                }
                // Example: arguments [[a], [b, c]] flatten to a, b, c and feed return elements 0,
                // 1 and 2 in that order.
                Element re = retElementList.get(index);
                if (logParser.isPositiveTaintTracking()) {
                    re.copyPositiveTaintInfo(te);
                }
                
                if (logParser.isNegativeTaintTracking()) {
                    re.copyNegativeTaintInfo(te);
                }
                logParser.getTaintTable().getTaintMap().put(re.getAddress(), re);
                index++;
            }
        }
    }

    /**
     * Assigns the same argument to the return elements with the same address;
     * other return elements get the summary taint of all arguments.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallArgsRetsNotord(ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // Distinct resolved argument elements, one per address, in first-seen order; for a
        // repeated address the first element seen is kept.
        ArrayList<Element> uniqueArgumentList = new ArrayList<Element>();
        // Set once any resolved argument element is negatively tainted; it decides the taint of
        // return elements that no argument matches.
        boolean negativeTaintSummary = false;
        
        for (ArrayList<Element> el : separatedArgumentList) {
            for (Element e : el) {
                Element te = null;
                try {
                    te = logParser.getElementFromTaintTable(e);
                } catch (LogErrorUndefined le) {
                    e.setNegativeTainted();
                    logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
                    te = e;
                } catch (LogErrorDifferent le) {
                    Element tabEle = logParser.getTaintTable().getTaintMap().get(e.getAddress());
                    if (tabEle.isPositiveTainted()) {
                        e.setPositiveTainted();
                    } else {
                        e.setNegativeTainted();
                    }
                    logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
                    te = e;
                }
                
                if (te.isNegativeTainted()) {
                    negativeTaintSummary = true;
                }
                
                boolean found = false;
                for (Element uale : uniqueArgumentList) {
                    // Duplicates are detected by address alone here, whatever their class or
                    // value.
                    if (uale.getAddress().equals(te.getAddress())) {
                        found = true;
                        break;
                    }
                }
                
                if (!found) {
                    uniqueArgumentList.add(te);
                }
            }
        }
        
        for (Element rel : retElementList) {
            boolean taintApplied = false;
            for (Element uale : uniqueArgumentList) {
                // A return element matches only an argument with the same address, the same
                // runtime class (compared through the class's string form) and the same string
                // value; since the unique list holds distinct addresses, at most one argument can
                // match.
                if (uale.getAddress().equals(rel.getAddress()) && 
                        uale.getClass().toString().equals(rel.getClass().toString()) &&
                        uale.getStringValue().equals(rel.getStringValue())) {
                    taintApplied = true;
                    if (logParser.isPositiveTaintTracking()) {
                        rel.copyPositiveTaintInfo(uale);
                    }
                    
                    if (logParser.isNegativeTaintTracking()) {
                        rel.copyNegativeTaintInfo(uale);
                    }
                }
            }
            
            // Example: argument a is negatively tainted and b is not, and a return element sits at
            // a new address. The summary is true, so that element loses positive taint and gains
            // negative taint. With no arguments the summary stays false and unmatched returns are
            // marked positive.
            if (!taintApplied) {
                if (logParser.isPositiveTaintTracking()) {
                    if (negativeTaintSummary) {
                        rel.setNotPositiveTainted();
                    } else {
                        rel.setPositiveTainted();
                    }
                }
                
                if (logParser.isNegativeTaintTracking()) {
                    if (negativeTaintSummary) {
                        rel.setNegativeTainted();
                    } else {
                        rel.setNotNegativeTainted();
                    }
                }
            }
            
            // Matched and summarised return elements alike are written to the table, replacing any
            // entry at their address.
            logParser.getTaintTable().getTaintMap().put(rel.getAddress(), rel);
        }
    }

    /**
     * Assigns elements of the first argument which has the same address to
     * the first return element.
     * Supports indexed string taint analysis.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallArgRetSub(ArrayList<ArrayList<Element>> separatedArgumentList, ArrayList<Element> retElementList) {
        // Indexed copying is done only for one argument element and one return element; any other
        // shape takes the unordered summary rule.
        if (separatedArgumentList.size() != 1 || separatedArgumentList.get(0).size() != 1 || retElementList.size() != 1) {
            this.taintCallArgsRetsNotord(separatedArgumentList, retElementList);
            return;
        }
        
        Element arg = separatedArgumentList.get(0).get(0);
        Element ret = retElementList.get(0);
        
        Element te = null;
        try {
            te = logParser.getElementFromTaintTable(arg);
        } catch (LogErrorUndefined le) {
            arg.setNegativeTainted();
            logParser.getTaintTable().getTaintMap().put(arg.getAddress(), arg);
            te = arg;
        } catch (LogErrorDifferent le) {
            Element tabEle = logParser.getTaintTable().getTaintMap().get(arg.getAddress());
            if (tabEle.isPositiveTainted()) {
                arg.setPositiveTainted();
            } else {
                arg.setNegativeTainted();
            }
            
            logParser.getTaintTable().getTaintMap().put(arg.getAddress(), arg);
            te = arg;
        }
        
        // The indexed copy methods are used here instead of the whole-element copies the ordered
        // and unordered rules use.
        if (logParser.isPositiveTaintTracking()) {
            ret.copyIndexedPositiveTaintInfo(te);
        }
        
        if (logParser.isNegativeTaintTracking()) {
            ret.copyIndexedNegativeTaintInfo(te);
        }
        logParser.getTaintTable().getTaintMap().put(ret.getAddress(), ret);
    }

    /**
     * Assigns elements of the argument which has the same address to
     * return elements.
     * Supports indexed string taint analysis.
     * 
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public void taintCallArgRetsSub(ArrayList<ArrayList<Element>> separatedArgumentList, ArrayList<Element> retElementList) {
        // Only the argument count is checked; just the first element of that argument is used, so
        // it must exist.
        if (separatedArgumentList.size() != 1) {
            this.taintCallArgsRetsNotord(separatedArgumentList, retElementList);
            return;
        }
        
        Element arg = separatedArgumentList.get(0).get(0);
        // The argument is looked up again for each return element, and its taint is copied with
        // the indexed variants into every one, as chosen for explode.
        for (Element ret : retElementList) {
            Element te = null;
            try {
                te = logParser.getElementFromTaintTable(arg);
            } catch (LogErrorUndefined le) {
                arg.setNegativeTainted();
                logParser.getTaintTable().getTaintMap().put(arg.getAddress(), arg);
                te = arg;
            } catch (LogErrorDifferent le) {
                Element tabEle = logParser.getTaintTable().getTaintMap().get(arg.getAddress());
                
                if (tabEle.isPositiveTainted()) {
                    arg.setPositiveTainted();
                } else {
                    arg.setNegativeTainted();
                }
                
                logParser.getTaintTable().getTaintMap().put(arg.getAddress(), arg);
                te = arg;
            }
            
            if (logParser.isPositiveTaintTracking()) {
                ret.copyIndexedPositiveTaintInfo(te);
            }
            
            if (logParser.isNegativeTaintTracking()) {
                ret.copyIndexedNegativeTaintInfo(te);
            }
            
            logParser.getTaintTable().getTaintMap().put(ret.getAddress(), ret);
        }
    }
    
    /**
     * Obtains optimized taint transfer function based on the name and
     * taint calling convention of the given function.
     * 
     * @param functionName name of the PHP function being invoked
     * @param separatedArgumentList array containing list of separated arguments
     * @param retElementList list of return elements
     */
    public String getCallRuleOptimized(String functionName, ArrayList<ArrayList<Element>> separatedArgumentList, 
            ArrayList<Element> retElementList) {
        // With no return elements there is nothing to taint, so NOTHING comes back before the name
        // is examined; this also ensures retElementList.get(0) in the mysql_query and fopen cases
        // finds an element.
        if (retElementList.size() == 0) {
            return "NOTHING";
        }

        // Each returned name mirrors a taintCall method suffix, for example ARG_RET_SUB for
        // taintCallArgRetSub; names with no case fall out of the switch to the warning and
        // fallback below.
        switch (functionName) {
          case "strlen":
          return "POSITIVE";
          case "strcmp":
          return "POSITIVE";
          case "str_replace":
          return "STR_REPLACE";
          case "md5":
          return "POSITIVE";
          case "spl_autoload_register":
          return "POSITIVE";
          case "dirname":
          return "ARG_RET_NOTORD";
          case "session_id":
          return "POSITIVE";
          case "set_time_limit":
          return "NOTHING";
          case "header":
          return "NOTHING";
          case "gmdate":
          return "POSITIVE";
          case "preg_match":
          return "ARGS_RET_NOTORD";
          case "preg_quote":
          return "ARGS_RET_NOTORD";
          case "phpversion":
          return "ARGS_RET_NOTORD";
          case "str_repeat":
          return "ARGS_RET_NOTORD";
          case "func_get_args":
          return "NOTHING";
          case "min":
          return "ARGS_RETS_NOTORD";
          case "preg_split":
          return "ARGS_RETS_NOTORD";
          case "session_name":
          return "ARGS_RET_NOTORD";
          case "mt_srand":
          return "POSITIVE";
          case "compact":
          return "ARGS_RETS_NOTORD";
          case "extension_loaded":
          return "POSITIVE";
          case "apache_get_modules":
          return "POSITIVE";
          case "strpos":
          return "POSITIVE";
          case "stripos":
          return "POSITIVE";
          case "rtrim":
          return "ARG_RET_SUB";
          case "array_intersect_assoc":
          return "ARGS_RETS_NOTORD";
          case "strrpos":
          return "POSITIVE";
          case "parse_url":
          return "ARGS_RETS_NOTORD";
          case "substr_count":
          return "POSITIVE";
          case "strtotime":
          return "POSITIVE";
          case "number_format":
          return "POSITIVE";
          case "strip_tags":
          return "ARGS_RET_NOTORD";
          case "strcasecmp":
          return "POSITIVE";
          //////////////////////////
          // miscellaneous
          //////////////////////////
          case "flush":
          return "NOTHING";
          case "round":
          return "ARGS_RET_NOTORD";
          case "floor":
          return "ARG_RET_NOTORD";
          // conversion
          case "serialize":
          return "ARGS_RET_NOTORD";
          case "unserialize":
          return "ARG_RETS_NOTORD";
          
          //////////////////////////
          // arrays
          //////////////////////////
        
          // arrays: string
          
          case "join":
          return "ARGS_RET_NOTORD";
          case "implode":
          return "ARGS_RET_NOTORD";
          
          case "extract":
          return "ARGS_RET_NOTORD";
          
          // arrays: key/element
          
          case "count":
          return "POSITIVE";
          case "sizeof":
          return "POSITIVE";
          case "key":
          return "ARGS_RETS_NOTORD";
          case "current":
          return "ARGS_RETS_NOTORD";
          case "each":
          return "ARGS_RETS_NOTORD";
          case "in_array":
          return "POSITIVE";
          case "array_search":
          return "ARGS_RETS_NOTORD";
          case "array_key_exists":
          return "POSITIVE";
          
          // arrays: stack/queue
          
          case "array_push":
          return "POSITIVE";
          case "array_pop":
          return "ARGS_RETS_NOTORD";
          case "array_shift":
          return "ARGS_RETS_NOTORD";
          case "array_unshift":
          return "POSITIVE";
          
          // arrays: set
          
          case "array_splice":
          return "ARGS_RETS_NOTORD";
          case "array_slice":
          return "ARGS_RETS_NOTORD";
          case "array_map":
          return "ARGS_RETS_NOTORD";
          case "call_user_func_array":
          return "ARGS_RETS_NOTORD";
          case "call_user_func":
          return "ARGS_RETS_NOTORD";
          case "array_filter":
          return "ARGS_RETS_NOTORD";
          case "preg_replace":
          return "ARGS_RETS_NOTORD";
          case "preg_replace_callback":
          return "ARGS_RETS_NOTORD";
          case "preg_grep":
          return "ARGS_RETS_NOTORD";
          case "array_merge":
          return "ARGS_RETS_NOTORD";
          case "array_flip":
          return "ARGS_RETS_NOTORD";
          case "array_unique":
          return "ARGS_RETS_NOTORD";
          
          // arrays: sort
          
          case "reset":
          return "ARGS_RETS_NOTORD";
          case "sort":
          return "POSITIVE";
          case "ksort":
          return "POSITIVE";
          case "asort":
          return "POSITIVE";
          case "shuffle":
          return "POSITIVE";
          case "array_reverse":
          return "ARGS_RETS_NOTORD";
          
          // arrays: padding
          
          case "str_pad":
          return "ARGS_RET_NOTORD";
          
          // arrays: new
          
          case "array_keys":
          return "ARGS_RETS_NOTORD";
          case "array_values":
          return "ARGS_RETS_ORD";
          
          //////////////////////////////
          // String functions
          //////////////////////////////
          
          case "sprintf":
          // SPRINTF and STR_REPLACE pick the per-character rules; sprintf still falls back to the
          // summary rule for formats without a plain %s.
          return "SPRINTF";
          case "lcfirst":
          return "ARG_RET_ORD";
          case "strtolower":
          return "ARG_RET_ORD";
          case "strtoupper":
          return "ARG_RET_ORD";
          case "strtr":
          return "ARGS_RET_NOTORD";
          case "addslashes":
          return "ARG_RET_NOTORD";
          case "mysql_escape_string":
          return "ARG_RET_NOTORD";
          case "stripslashes":
          return "ARG_RET_NOTORD";
          case "htmlentities":
          return "ARGS_RET_NOTORD";
          case "html_entity_decode":
          return "ARGS_RET_NOTORD";
          case "htmlspecialchars":
          return "ARGS_RET_NOTORD";
          case "substr":
          return "ARG_RET_SUB";
          case "stristr":
          return "ARGS_RET_NOTORD";
          case "strstr":
          return "ARGS_RET_NOTORD";
          case "strrchr":
          return "ARGS_RET_NOTORD";
          case "trim":
          return "ARG_RET_SUB";
          case "ltrim":
          return "ARG_RET_SUB";
          case "ereg":
          return "POSITIVE";
          case "eregi":
          return "POSITIVE";
          case "preg_match_all":
          return "POSITIVE";
          case "chop":
          return "ARGS_RET_NOTORD";
          case "chr":
          return "ARG_RET_NOTORD";
          case "ord":
          return "ARG_RET_SUB";
          case "get_html_translation_table":
          return "POSITIVE";
          case "eregi_replace":
          return "ARGS_RET_NOTORD";
          case "error_log":
          return "ARGS_RET_NOTORD";
          case "nl_langinfo":
          return "ARG_RET_NOTORD";
          case "explode":
          return "ARG_RETS_SUB";
          case "split":
          return "ARGS_RETS_NOTORD";
          case "levenshtein":
          return "ARGS_RET_NOTORD";
          case "ereg_replace":
          return "ARGS_RET_NOTORD";
          case "bindtextdomain":
          return "ARGS_RET_NOTORD";
          case "textdomain":
          return "ARG_RET_ORD";
          case "dgettext":
          return "ARGS_RET_NOTORD";
          case "dngettext":
          return "ARGS_RET_NOTORD";
          case "json_encode":
          return "ARGS_RET_NOTORD";
          case "urlencode":
          return "ARG_RET_NOTORD";
          case "urldecode":
          return "ARG_RET_NOTORD";
          case "rawurlencode":
          return "ARG_RET_NOTORD";
          case "parse_str":
          return "NOTHING";
          case "version_compare":
          return "ARGS_RET_NOTORD";
          
          //////////////////////////////////
          // MULTIBYTE CHARACTER STRING
          //////////////////////////////////
          
          case "mb_strlen":
          return "POSITIVE";
          case "mb_substr":
          return "ARGS_RET_NOTORD";
          case "mb_language":
          return "POSITIVE";
          case "mb_strpos":
          return "POSITIVE";
          case "mb_internal_encoding":
          return "ARGS_RETS_NOTORD";
          // The caller's list is changed in place to keep only the first argument, so the ordered
          // rule then pairs that argument's elements with the returns; an empty argument list
          // would make get(0) throw.
          case "mb_strtoupper": {
              // Only the first argument is relevant
              ArrayList<Element> first = separatedArgumentList.get(0);
              separatedArgumentList.clear();
              separatedArgumentList.add(first);
              return "ARG_RET_ORD";
          }
          // Same first-argument trimming as mb_strtoupper, feeding the ordered rule.
          case "mb_strtolower": {
              ArrayList<Element> first = separatedArgumentList.get(0);
              separatedArgumentList.clear();
              separatedArgumentList.add(first);
              return "ARG_RET_ORD";
          }
          
          //////////////////////////////////
          // DATE/TIME AND CALENDAR
          //////////////////////////////////
          
          case "strftime":
          return "POSITIVE";
          case "time":
          return "ARGS_RET_NOTORD";
          case "date":
          return "POSITIVE";
          case "microtime":
          return "ARGS_RET_NOTORD";
          case "mktime":
          return "ARGS_RET_NOTORD";
          case "checkdate":
          return "POSITIVE";
          case "getdate":
          return "POSITIVE";
          case "date_default_timezone_set":
          return "POSITIVE";
          case "date_default_timezone_get":
          return "POSITIVE";
          case "gmmktime":
          return "POSITIVE";
          
          //////////////////////////////////
          // METAPHONE
          //////////////////////////////////
          
          case "soundex":
          return "POSITIVE";
          
          //////////////////////////////////
          // MATH
          //////////////////////////////////
          
          case "ceil":
          return "ARG_RET_ORD";
          case "max":
          return "ARGS_RET_NOTORD";
          case "sys_getloadavg":
          return "POSITIVE";
          case "rand":
          return "POSITIVE";
          case "srand":
          return "NOTHING";
          case "abs":
          return "ARGS_RETS_NOTORD";
          case "base_convert":
          return "ARGS_RET_NOTORD";
          
          //////////////////////////////////
          // PHP OPTIONS AND INFO
          //////////////////////////////////
          
          case "set_error_handler":
          return "POSITIVE";
          case "set_magic_quotes_runtime":
          return "POSITIVE";
          case "error_reporting":
          return "POSITIVE";
          case "define":
          return "ARGS_RET_NOTORD";
          case "defined":
          return "ARG_RET_NOTORD";
          case "ini_get":
          return "POSITIVE";
          case "get_magic_quotes_gpc":
          return "POSITIVE";
          case "get_magic_quotes_runtime":
          return "POSITIVE";
          case "get_loaded_extensions":
          return "POSITIVE";
          case "func_num_args":
          return "POSITIVE";
          
          //////////////////////////////////
          // PHP VARIABLE HANDLING
          //////////////////////////////////
          
          case "get_object_vars":
          return "ARGS_RETS_NOTORD";
          case "method_exists":
          return "POSITIVE";
          case "get_class":
          return "POSITIVE";
          case "intval":
          return "ARGS_RET_NOTORD";
          case "floatval":
          return "ARGS_RET_NOTORD";
          case "doubleval":
          return "ARGS_RET_NOTORD";
          case "strval":
          return "ARGS_RET_NOTORD";
          case "settype":
          return "POSITIVE";
          case "gettype":
          return "POSITIVE";
          case "is_int":
          return "POSITIVE";
          case "is_array":
          return "POSITIVE";
          case "is_float":
          return "POSITIVE";
          case "is_string":
          return "POSITIVE";
          case "is_object":
          return "POSITIVE";
          case "is_bool":
          return "POSITIVE";
          case "is_numeric":
          return "POSITIVE";
          case "is_null":
          return "POSITIVE";
          case "is_resource":
          return "POSITIVE";
          case "is_callable":
          return "POSITIVE";
          
          //////////////////////////////////
          // MYSQLI
          //////////////////////////////////
          case "mysqli_query":
          return "POSITIVE";
          case "mysqli_fetch_assoc":
          return "MYSQLI_FROM_BOOL";
          case "mysqli_fetch_row":
          return "MYSQLI_FROM_BOOL";
          case "mysqli_free_result":
          return "ARGS_RET_NOTORD";
          case "mysqli_connect":
          return "POSITIVE";
          case "mysqli_close":
          return "ARGS_RET_NOTORD";
          // mysqli_real_query only records its whitelist verdict; the later fetch and use_result
          // cases return MYSQLI_FROM_BOOL to apply it to their returns.
          case "mysqli_real_query":
          return "MYSQLI_TO_BOOL";
          case "mysqli_use_result":
          return "MYSQLI_FROM_BOOL";
          
          //////////////////////////////////
          // MySQL
          //////////////////////////////////
          case "mysql_query":
          // A resource result is checked against the database whitelist by the QUERY rule; any
          // other return value takes the one-return summary of the arguments.
          if (retElementList.get(0) instanceof ResourceElement) {
              return "QUERY";
          }
          return "ARGS_RET_NOTORD";
          case "mysql_connect":
          return "POSITIVE";
          case "mysql_select_db":
          return "POSITIVE";
          case "mysql_pconnect":
          return "POSITIVE";
          case "mysql_fetch_array": {
              // Only the result resource argument is relevant
              ArrayList<Element> result = separatedArgumentList.get(0);
              separatedArgumentList.clear();
              separatedArgumentList.add(result);
              return "ARG_RETS_NOTORD";
          }
          case "mysql_fetch_row":
          return "ARG_RETS_NOTORD";
          case "mysql_fetch_assoc":
          return "ARG_RETS_NOTORD";
          // Same in-place trimming to the first argument, followed by the summary rule, which
          // allows any number of returns.
          case "mysql_result": {
              ArrayList<Element> first = separatedArgumentList.get(0);
              separatedArgumentList.clear();
              separatedArgumentList.add(first);
              return "ARGS_RETS_NOTORD";
          }
          // The field description takes its taint from the result resource alone, after the same
          // in-place trimming.
          case "mysql_fetch_field": {
              ArrayList<Element> result = separatedArgumentList.get(0);
              separatedArgumentList.clear();
              separatedArgumentList.add(result);
              return "ARG_RETS_NOTORD";
          }
          case "mysql_errno":
          return "POSITIVE";
          case "mysql_error":
          return "POSITIVE";
          case "mysql_num_fields":
          return "POSITIVE";
          case "mysql_field_len":
          return "POSITIVE";
          case "mysql_field_flags":
          return "POSITIVE";
          case "mysql_close":
          return "POSITIVE";
          case "mysql_free_result":
          return "POSITIVE";
          case "mysql_num_rows":
          return "POSITIVE";
          case "mysql_affected_rows":
          return "POSITIVE";
          case "mysql_real_escape_string":
          return "ARGS_RET_NOTORD";
          
          //////////////////////////////////
          // FILE SYSTEM
          //////////////////////////////////
          case "file_exists":
          return "ARG_RET_NOTORD";
          case "file_get_contents":
          return "FILE";
          // filegroup has no return of its own and falls through to fileowner's POSITIVE.
          case "filegroup":
          case "fileowner":
          return "POSITIVE";
          case "filesize":
          return "POSITIVE";
          case "filemtime":
          return "POSITIVE";
          case "filetype":
          return "POSITIVE";
          case "opendir":
          return "POSITIVE";
          case "readdir":
          return "POSITIVE";
          case "closedir":
          return "NOTHING";
          case "fopen":
          // Only a resource result is checked against the file system whitelist; any other result
          // takes the summary rule.
          if (retElementList.get(0) instanceof ResourceElement) {
              return "FILE";
          }
          return "ARGS_RET_NOTORD";
          case "fread": {
              // Only the file handle argument is relevant
              ArrayList<Element> first = separatedArgumentList.get(0);
              separatedArgumentList.clear();
              separatedArgumentList.add(first);
              return "ARGS_RET_NOTORD";
          }
          case "fwrite":
          return "POSITIVE";
          case "fclose":
          return "POSITIVE";
          // Same handle-only trimming as fread.
          case "fgets": {
              ArrayList<Element> first = separatedArgumentList.get(0);
              separatedArgumentList.clear();
              separatedArgumentList.add(first);
              return "ARGS_RET_NOTORD";
          }
          case "getimagesize":
          return "POSITIVE";
          case "flock":
          return "POSITIVE";
          case "chmod":
          return "POSITIVE";
          case "chown":
          return "POSITIVE";
          case "chgrp":
          return "POSITIVE";
          case "chdir":
          return "ARG_RET_NOTORD";
          case "realpath":
          return "ARG_RET_NOTORD";
          case "file":
          return "FILE";
          case "feof":
          return "POSITIVE";
          case "umask":
          return "POSITIVE";
          case "rename":
          return "POSITIVE";
          case "unlink":
          return "POSITIVE";
          case "glob":
          return "ARGS_RETS_NOTORD";
          case "basename":
          return "ARGS_RET_NOTORD";
          case "clearstatcache":
          return "NOTHING";
          case "sys_get_temp_dir":
          return "ARGS_RET_NOTORD";
          case "is_readable":
          return "ARG_RET_NOTORD";
          case "is_file":
          return "POSITIVE";
          case "is_dir":
          return "ARG_RET_NOTORD";
          case "is_link":
          return "POSITIVE";
          case "is_writeable":
          return "POSITIVE";
          case "is_writable":
          return "POSITIVE";
          
          //////////////////////////////////
          // MEMORY
          //////////////////////////////////
          case "memory_get_peak_usage":
          return "POSITIVE";
          case "memory_get_usage":
          return "POSITIVE";
          
          //////////////////////////////////
          // OUTPUT CONTROL
          //////////////////////////////////
          case "ob_start":
          return "POSITIVE";
          case "ob_get_contents":
          return "ARGS_RETS_NOTORD";
          case "ob_end_clean":
          return "POSITIVE";
          case "ob_flush":
          return "POSITIVE";
          case "ob_get_clean":
          return "POSITIVE";
          case "ob_get_level":
          return "POSITIVE";
          
          //////////////////////////////////
          // MISC
          //////////////////////////////////
          case "ini_set":
          return "ARGS_RET_NOTORD";
          case "session_set_cookie_params":
          return "NOTHING";
          case "session_get_cookie_params":
          return "POSITIVE";
          case "session_write_close":
          return "NOTHING";
          case "getenv":
          return "POSITIVE";
          case "uniqid":
          return "ARGS_RET_NOTORD";
          case "session_start":
          return "ARGS_RET_NOTORD";
          case "register_shutdown_function":
          return "NOTHING";
          case "setlocale":
          return "ARGS_RET_NOTORD";
          case "setcookie":
          return "POSITIVE";
          case "headers_sent":
          return "POSITIVE";
          case "printf":
          return "POSITIVE";
          case "localeconv":
          return "POSITIVE";
          case "posix_getuid":
          return "POSITIVE";
          case "posix_times":
          return "POSITIVE";
          case "posix_getgroups":
          return "POSITIVE";
          
          /////////////////////////
          // NON TARGETS
          /////////////////////////
          case "function_exists":
          return "ARG_RET_NOTORD";
          case "class_exists":
          return "ARGS_RET_NOTORD";
          default:
          break;
        }
        
        // Only names without a case reach this point. Each enabled warning reports the bare
        // function name, on standard output or appended to the Main.jniLog file, and both can fire
        // for the same call.
        if (consoleWarning) {
            System.out.println(functionName);
        }
        
        if (fileWarning) {
            Utils.toFileAppend(Main.jniLog, functionName);
        }
        
        // Unknown functions get the unordered rule: return elements matching an argument copy its
        // taint, and the rest take the summary of all arguments.
        return "ARGS_RETS_NOTORD";
    }
}
