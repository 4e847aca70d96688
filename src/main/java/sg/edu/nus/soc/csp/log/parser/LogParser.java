/*
 * Replays a taint log line by line and keeps a taint table keyed by memory address. parseFromFile
 * groups FUNC and CALL blocks and sends user-input, server-variable and leftover operand lines to
 * their handlers. handleOpcode sorts a block's tagged lines and runs the seeding and copying
 * handlers before handleSrcDst picks a propagation rule and passes it to the opcode transfer
 * helper; handleCall does the same for calls through separateArguments and the call transfer
 * helper. Each operand line becomes an Element through stringToElement, and taint copies depend on
 * getElementFromTaintTable finding an earlier entry with the same value at the same address. Calls
 * seen without a return value are parked until processPendingCall finishes them, and counters,
 * timestamps and the output string feed logStats and create.
 */
package sg.edu.nus.soc.csp.log.parser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;

import sg.edu.nus.soc.csp.html.util.StringUtils;
import sg.edu.nus.soc.csp.html.util.Utils;
import sg.edu.nus.soc.csp.log.parser.model.ArrayElement;
import sg.edu.nus.soc.csp.log.parser.model.BoolElement;
import sg.edu.nus.soc.csp.log.parser.model.Call;
import sg.edu.nus.soc.csp.log.parser.model.CompoundElement;
import sg.edu.nus.soc.csp.log.parser.model.DB;
import sg.edu.nus.soc.csp.log.parser.model.DoubleElement;
import sg.edu.nus.soc.csp.log.parser.model.Element;
import sg.edu.nus.soc.csp.log.parser.model.FileSystem;
import sg.edu.nus.soc.csp.log.parser.model.LongElement;
import sg.edu.nus.soc.csp.log.parser.model.NullElement;
import sg.edu.nus.soc.csp.log.parser.model.ObjectElement;
import sg.edu.nus.soc.csp.log.parser.model.ResourceElement;
import sg.edu.nus.soc.csp.log.parser.model.StringElement;
import sg.edu.nus.soc.csp.log.parser.model.TaintTable;
import sg.edu.nus.soc.csp.main.Main;

/**
 * The log parser receives the opcodes and function calls one by one, and parses them according to opcode and call rules to analyze the taints.
 */
public class LogParser {
    // Opcode and call transfer helper functions
    private LogParserOpcodeTransfer opcodeTransfer;
    private LogParserCallTransfer callTransfer;
    
    // The white database
    private DB whiteDB;
    // The white file system
    private FileSystem whiteFS;
    
    // The map containing all the taint information
    private TaintTable taintTable;
    
    // The string part of the output
    private StringBuilder outputStringValue;
    // The taint part of the output
    private StringBuilder outputTaintValue;
    // The address part of the output
    private ArrayList<String> outputAddressValue;
    
    // Whether positive taint tracking is enabled
    private boolean positiveTaintTracking;
    // Whether negative taint tracking is enabled
    private boolean negativeTaintTracking;
    
    // Whether the .docx output should be created or not
    private boolean createDocx;
    
    // Whether compound elements should be stored or not
    private boolean storeCompound;
    
    // Whether warnings should be printed out to the console
    private boolean consoleWarning;
    // Whether warnings should be printed out to a .txt file
    private boolean fileWarning;
    
    // The list of pending calls
    private ArrayList<Call> waitingCallList;
    
    // The list of opcodes that were output
    private ArrayList<LogOpcode> outputOpcodeList;
    
    /**
     * Only built when createDocx is true in the constructor; otherwise both stay null, so
     * getParagraph returns null.
     */
    private XWPFDocument document;
    private XWPFParagraph paragraph;
    
    // Used to refer to the different counters
    private long startTaintAnalysis = 0;
    /**
     * Both timestamps hold wall-clock milliseconds and stay 0 until startTime and endTime run, so
     * a run that calls neither reports a time of 0 in logStats.
     */
    private long endTaintAnalysis = 0;
    
    /**
     * Counted on entry to handleOpcode and handleCall, including calls parked for having no
     * return value yet. Calls finished through processPendingCall are not counted again.
     */
    private long numOpcode = 0;
    private long numCall = 0;
    
    /**
     * Sets up one parser per run: warnings are off, both tracking modes are on, compound elements
     * are not stored and no .docx is made, and each of these settings has only a getter.
     */
    public LogParser(){
        this.consoleWarning = false;
        this.fileWarning = false;
        // Both transfer helpers are given this parser before the white database, white file system
        // and taint table below have been created.
        this.opcodeTransfer = new LogParserOpcodeTransfer(this);
        this.callTransfer = new LogParserCallTransfer(this);
        // The white database and file system are filled once here and are reached afterwards only
        // through getWhiteDB and getWhiteFS.
        this.whiteDB = new DB();
        this.whiteDB.fill();
        this.whiteFS = new FileSystem();
        this.whiteFS.fill();
        this.taintTable = new TaintTable();
        this.outputStringValue = new StringBuilder();
        this.outputTaintValue = new StringBuilder();
        this.outputAddressValue = new ArrayList<String>();
        // Always enable positive taint tracking
        this.positiveTaintTracking = true;
        // Negative taint tracking changes which rules are used during the taint analysis.
        this.negativeTaintTracking = true;
        // The current policy is to not store compound elements.
        this.storeCompound = false;
        // Works as a stack: handleCall appends a parked call at the end and processPendingCall
        // always takes the last one.
        this.waitingCallList = new ArrayList<Call>();
        this.outputOpcodeList = new ArrayList<LogOpcode>();
        // Allows it to disable or not disable .docx
        this.createDocx = false;
        // With createDocx set to false just above, this branch is skipped, so printDocx and the
        // end of parseFromFile never write a document.
        if (this.createDocx){
            this.document = new XWPFDocument();
            this.paragraph = this.document.createParagraph();
        }
    }
    /**
     * Used to start the time calculation.
     */
    public void startTime(){
        this.startTaintAnalysis = System.currentTimeMillis();
    }
    /**
     * Used to finish the time calculation.
     */
    public void endTime(){
        this.endTaintAnalysis = System.currentTimeMillis();
        
    }
    
    /**
     * Logs the statistics in a file.
     */
    public void logStats(){
    	// Appends four "Name:value" lines; for example a start of 1000 ms and an end of 1450 ms
    	// give "TaintAnalysisTime:450", so startTime must run before the parse and endTime after
    	// it.
    	Utils.toFileAppend(Main.statsLog, "TaintAnalysisTime:" + (this.endTaintAnalysis - this.startTaintAnalysis));
    	Utils.toFileAppend(Main.statsLog, "ProcessedOpcodeNumber:" + this.numOpcode);
    	Utils.toFileAppend(Main.statsLog, "ProcessedCallNumber:" + this.numCall);
    	// Counts distinct addresses, since every store into the taint map is a put keyed by
    	// address that replaces any earlier entry at that address.
    	Utils.toFileAppend(Main.statsLog, "MemoryLocationNumber:" + this.taintTable.getTaintMap().size());
    }
    
    /**
     * Writes the Word document to Main.docx only when createDocx is set; any failure is printed
     * and swallowed, so the caller never sees an exception from here.
     */
    public void printDocx(){
        try {
            if (this.createDocx){
                FileOutputStream out = new FileOutputStream(Main.docx);
                this.document.write(out);
                out.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    
    /**
     * Handles the opcodes going through one by one.
     * Processes them depending on the taint parsing rules over time.
     */
    public void handleOpcode(String opcode){
        // Counted before the block is parsed, so a block that later throws is still counted.
        this.numOpcode++;
        ArrayList<String> newList = new ArrayList<String>();
        ArrayList<String> zvoList = new ArrayList<String>();
        ArrayList<String> zvnList = new ArrayList<String>();
        ArrayList<String> nadList = new ArrayList<String>();
        ArrayList<String> strList = new ArrayList<String>();
        ArrayList<String> tbdList = new ArrayList<String>();
        ArrayList<String> nbhList = new ArrayList<String>();
        ArrayList<String> srcList = new ArrayList<String>();
        ArrayList<String> dstList = new ArrayList<String>();
        ArrayList<String> ahoList = new ArrayList<String>();
        ArrayList<String> ahnList = new ArrayList<String>();
        // The opcode has all the information inside for it be processed
        // It is divided into one line that starts with "FUNC", followed by a bunch of lines like "NEW", "ZVO", "ZVN", etc.
        String[] opcodeArray = opcode.split("\n");
        ArrayList<String> opcodeList = new ArrayList<String>();
        for (String oa:opcodeArray){
            opcodeList.add(oa);
        }
        // The first line of the block is the FUNC line; it is kept apart and later split on ':' by
        // handleSrcDst for the function name and the two operand kind codes.
        String line = opcodeList.remove(0);
        // Each remaining line goes to the list of its three-letter tag; lines with any other tag
        // are dropped without a warning.
        for (String ol:opcodeList){
            if (ol.startsWith("NEW")){
                newList.add(ol);
            } else if (ol.startsWith("ZVO")){
                zvoList.add(ol);
            } else if (ol.startsWith("ZVN")){
                zvnList.add(ol);
            } else if (ol.startsWith("NAD")){
                nadList.add(ol);
            } else if (ol.startsWith("STR")){
                strList.add(ol);
            } else if (ol.startsWith("TBD")){
                tbdList.add(ol);
            } else if (ol.startsWith("NBH")){
                nbhList.add(ol);
            } else if (ol.startsWith("SRC")){
                srcList.add(ol);
            } else if (ol.startsWith("DST")){
                dstList.add(ol);
            } else if (ol.startsWith("AHO")){
                ahoList.add(ol);
            } else if (ol.startsWith("AHN")){
                ahnList.add(ol);
            }
        }
        
        // The order matters: ZVO/ZVN and STR copy taint from entries already in the table, so they
        // run after NEW has stored new entries, and the AHO/AHN pairs are copied only after the
        // opcode rule in handleSrcDst has been applied.
        this.handleNew(newList, this.taintTable);
        this.handleZvoZvn(zvoList, zvnList, this.taintTable);
        this.handleNad(nadList, this.taintTable);
        this.handleStr(strList, this.taintTable);
        this.handleTbd(tbdList, this.taintTable);
        this.handleNbh(nbhList, this.taintTable);
        this.handleSrcDst(line, srcList, dstList);
        this.handleZvoZvn(ahoList, ahnList, this.taintTable);
    }
    
    /**
     * Handles the function calls one by one.
     * Makes sure their rules are processed to determine the effect on the taint table.
     */
    public void handleCall(String call){
        this.numCall++;
        ArrayList<String> argList = new ArrayList<String>();
        ArrayList<String> retList = new ArrayList<String>();
        ArrayList<String> dstList = new ArrayList<String>();
        ArrayList<String> ahoList = new ArrayList<String>();
        ArrayList<String> ahnList = new ArrayList<String>();
        // The call has all the information needed to parse the function
        // It is divided into one line that starts with "CALL", followed by a bunch of lines like "ARG", "RET", etc.
        String[] callArray = call.split("\n");
        ArrayList<String> callList = new ArrayList<String>();
        for (String ca:callArray){
            callList.add(ca);
        }
        // The CALL line is kept apart; handleArgRet splits it on ':' for the function name and the
        // argument count.
        String line = callList.remove(0);
        for (String cl:callList){
            if (cl.startsWith("ARG")){
                argList.add(cl);
            } else if (cl.startsWith("RET")){
                retList.add(cl);
            } else if (cl.startsWith("DST")){
                dstList.add(cl);
            } else if (cl.startsWith("AHO")){
                ahoList.add(cl);
            } else if (cl.startsWith("AHN")){
                ahnList.add(cl);
            }
        }
        // A call without a return value yet is parked; processPendingCall finishes it when the
        // rest of its operands follow in the log.
        if (retList.size() == 0){
            // The parked Call holds these same list objects, so processPendingCall appends the
            // later operand lines straight into them.
            this.waitingCallList.add(new Call(line, argList, retList, dstList, ahoList, ahnList));
            return;
        }
        
        // The call rule runs on arguments and return values before the AHO/AHN pairs are copied,
        // so those copies follow the rule's effect.
        handleArgRet(line, argList, retList, dstList);
        handleZvoZvn(ahoList, ahnList, this.taintTable);
    }
    
    /**
     * Handles the user input by storing it in the taint table.
     */
    public void handleUserInput(String userInput){
        // parseFromFile passes one line at a time, so the split normally yields one entry; empty
        // entries are skipped because stringToElement would fail on them.
        String[] userInputArray = userInput.split("\n");
        ArrayList<String> userInputList = new ArrayList<String>();
        for (String uia:userInputArray){
            if (!uia.equals("")){
                userInputList.add(uia);
            }
        }
        for (String uil:userInputList){
            Element ie = stringToElement(uil);
            // Compound elements are skipped while storeCompound is off, and null comes back for
            // unknown type codes; && binds tighter than ||, so the null check applies in either
            // setting.
            if (!storeCompound && ((ie instanceof ArrayElement) || (ie instanceof ObjectElement)) || (ie == null)){
                continue;
            }
            // This is the only place in the parser that marks an element negative tainted; the put
            // replaces any entry already stored at the same address.
            ie.setNegativeTainted();
            this.taintTable.getTaintMap().put(ie.getAddress(), ie);
        }
    }
    
    /**
     * Handles the server variables information by storing it in the taint table.
     */
    public void handleServerVars(String serverVars){
        String[] serverVarsArray = serverVars.split("\n");
        ArrayList<String> serverVarsList = new ArrayList<String>();
        for (String sva:serverVarsArray){
            if (!sva.equals("")){
                serverVarsList.add(sva);
            }
        }
        for (String svl:serverVarsList){
            Element sv = stringToElement(svl);
            if (!storeCompound && ((sv instanceof ArrayElement) || (sv instanceof ObjectElement)) || (sv == null)){
                continue;
            }
            // Server variables are only marked positive tainted; unlike NEW, NAD, NBH and TBD
            // lines they are not also marked as not negative tainted.
            sv.setPositiveTainted();
            this.taintTable.getTaintMap().put(sv.getAddress(), sv);
        }
    }
    
    /**
     * Adds the line to the last pending call, reads the rest of its operands and processes it.
     */
    public void processPendingCall(String line, BufferedReader br) throws Exception {
        // Reached when an ARG, RET, DST, AHO or AHN line appears outside a block; with no parked
        // call the line is ignored.
        if (this.waitingCallList.size() > 0){
            // The last parked call is removed before anything else, so on every early return below
            // it is gone for good and never parked again.
            Call c = this.waitingCallList.remove(this.waitingCallList.size() - 1);
            // The tags cannot overlap, so at most one of these checks adds the line, to the same
            // list that handleCall would have used.
            if (line.startsWith("ARG")){
                c.getArgList().add(line);
            }
            if (line.startsWith("RET")){
                c.getRetList().add(line);
            }
            if (line.startsWith("DST")){
                c.getDstList().add(line);
            }
            if (line.startsWith("AHO")){
                c.getAhoList().add(line);
            }
            if (line.startsWith("AHN")){
                c.getAhnList().add(line);
            }
            if (line.startsWith("END")){
                return;
            }
            // Reads further lines from the shared reader up to the next END, so the main loop in
            // parseFromFile resumes after that END.
            completeCallOperands(c.getArgList(), c.getRetList(), c.getDstList(), c.getAhoList(), c.getAhnList(), br);
            if (c.getRetList().size() == 0){
                // Calls without return values are not processed.
                return;
            }
            // The stored CALL line supplies the function name and argument count, just as in
            // handleCall.
            handleArgRet(c.getCall(), c.getArgList(), c.getRetList(), c.getDstList());
            handleZvoZvn(c.getAhoList(), c.getAhnList(), this.taintTable);
        } 
    }
    
    /**
     * This creates the output as .html file next to the request path, using the string information of the output.
     */
    public void create(){
        // Replaces the request path's extension with .html, for example "/site/page.php" becomes
        // "/site/page.html"; a path with no '.' gives lastIndexOf -1 and substring throws.
        Utils.toFile(Main.requestPath.substring(0, Main.requestPath.lastIndexOf('.')) + ".html", StringUtils.replaceNonBreakingSpace(this.getOutputStringValue().toString()));
    }
    
    /**
     * Handles the source and destination elements of an opcode.
     * Constant and null source operands are stored as positively tainted, then the taint rule of the opcode is applied.
     */
    private void handleSrcDst(String opcodeLine, ArrayList<String> srcList, ArrayList<String> dstList) {
        // Some information about the opcode is stored in opcode line that contains a bunch of data separated by colon character.
        String[] opcodeLineElements = opcodeLine.split(":");
        // Field 1 of the FUNC line is the function name, and fields 2 and 3 are kind codes for the
        // two sources, where 1 marks a constant and 8 an unused source; a non-numeric code makes
        // parseInt throw.
        String functionName = opcodeLineElements[1];
        boolean isFirstSrcConstant = (Integer.parseInt(opcodeLineElements[2]) == 1);
        boolean isSecondSrcConstant = (Integer.parseInt(opcodeLineElements[3]) == 1);
        boolean isFirstSrcNotUsed = (Integer.parseInt(opcodeLineElements[2]) == 8);
        boolean isSecondSrcNotUsed = (Integer.parseInt(opcodeLineElements[3]) == 8);
        ArrayList<Element> srcElementList = new ArrayList<Element>();
        // Sources keep their compound elements at this point because separateOperands needs their
        // member counts to find where the first operand ends; only unknown types are dropped.
        for (String srcString:srcList){
            Element e = stringToElement(srcString);
            if (e != null){
                srcElementList.add(e);
            }
        }
        ArrayList<Element> dstElementList = new ArrayList<Element>();
        for (String dstString:dstList){
            Element e = stringToElement(dstString);
            // Destinations lose compound elements at once, since no operand split depends on them.
            if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement))) || (e == null)){
                continue;
            }
            dstElementList.add(e);
        }
        ArrayList<Element> firstOperandList = new ArrayList<Element>();
        ArrayList<Element> secondOperandList = new ArrayList<Element>();

        // With both sources used the list is split; with one unused every source element goes to
        // the other operand; with both unused both lists stay empty and updateTaintInfoOpcode
        // falls back to the NEW transfer.
        if (!isFirstSrcNotUsed && !isSecondSrcNotUsed){
        	separateOperands(firstOperandList, secondOperandList, srcElementList);
        } else if (!isFirstSrcNotUsed){
            for (Element e:srcElementList){
                if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement)))){
                    continue;
                }
                firstOperandList.add(e);
            }
        } else if (!isSecondSrcNotUsed){
            for (Element e:srcElementList){
                if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement)))){
                    continue;
                }
                secondOperandList.add(e);
            }
        }

        // For example, codes 1 and 8 put every source into the first operand and mark each one
        // positive tainted; the element is stored even when positive tracking is off, so later
        // table lookups still find its address.
        if (isFirstSrcConstant){
            for (Element e:firstOperandList){
                if (positiveTaintTracking){
                    e.setPositiveTainted();
                }
                this.taintTable.getTaintMap().put(e.getAddress(), e);
            }
        }
        if (isSecondSrcConstant){
            for (Element e:secondOperandList){
                if (positiveTaintTracking){
                    e.setPositiveTainted();
                }
                this.taintTable.getTaintMap().put(e.getAddress(), e);
            }
        }
        // If the operand is null then it is like a constant that is being used (so true for taint tracking purposes).
        for (Element e:firstOperandList){
            if (e instanceof NullElement){
                if (positiveTaintTracking){
                    e.setPositiveTainted();
                }
                this.taintTable.getTaintMap().put(e.getAddress(), e);
            }
        }
        for (Element e:secondOperandList){
            if (e instanceof NullElement){
                if (positiveTaintTracking){
                    e.setPositiveTainted();
                }
                this.taintTable.getTaintMap().put(e.getAddress(), e);
            }
        }
        
        // Updates the taints in the taint table and according to the derived rules given the opcode function and the source and destination elements.
        updateTaintInfoOpcode(opcodeLine, functionName, firstOperandList, secondOperandList, dstElementList);
    }
    
    /**
     * Picks and applies the transfer rule for one opcode, and records output opcodes so they can
     * be reported later.
     */
    private void updateTaintInfoOpcode(String opcodeLine, String functionName, ArrayList<Element> firstOperandList, ArrayList<Element> secondOperandList, ArrayList<Element> destElementList) {
        // An opcode with no destination left after filtering changes no taint, so no rule runs and
        // no output opcode is recorded.
        if (destElementList.size() == 0){
            return;
        }
        // With no source operands the NEW transfer runs whatever the function name is, before
        // getOpcodeRule is consulted.
        if (firstOperandList.size() == 0 && secondOperandList.size() == 0){
            this.opcodeTransfer.taintOpcodeNew(firstOperandList, secondOperandList, destElementList);
            return;
        }
        String taintRule = this.getOpcodeRule(functionName, firstOperandList, secondOperandList, destElementList);
        switch(taintRule){
            case "ONE_ONE_ORD":
                this.opcodeTransfer.taintOpcodeOneOneOrd(firstOperandList, secondOperandList, destElementList);
                break;
            case "COMP_COMP_ORD":
                this.opcodeTransfer.taintOpcodeCompCompOrd(firstOperandList, secondOperandList, destElementList);
                break;
            case "OUTPUT":
                // The recorded output keeps the opcode line plus the address and string value of
                // the first element of the first operand and of the first destination, taken
                // before the transfer runs.
                LogOpcode lo = new LogOpcode(opcodeLine, firstOperandList.get(0).getAddress(), firstOperandList.get(0).getStringValue(), destElementList.get(0).getAddress(), destElementList.get(0).getStringValue());
                this.outputOpcodeList.add(lo);
                this.opcodeTransfer.taintOpcodeOutput(firstOperandList, secondOperandList, destElementList);
                break;
            case "NEW":
                this.opcodeTransfer.taintOpcodeNew(firstOperandList, secondOperandList, destElementList);
                break;
            case "NOTHING":
                this.opcodeTransfer.taintOpcodeNothing(firstOperandList, secondOperandList, destElementList);
                break;
            case "ONE_ONE_NOTORD":
                this.opcodeTransfer.taintOpcodeOneOneNotord(firstOperandList, secondOperandList, destElementList);
                break;
            case "COMPCOMP_COMP_NOTORD":
                this.opcodeTransfer.taintOpcodeCompcompCompNotord(firstOperandList, secondOperandList, destElementList);
                break;
            case "COMPCOMP_ONE_NOTORD":
                this.opcodeTransfer.taintOpcodeCompcompOneNotord(firstOperandList, secondOperandList, destElementList);
                break;
            case "COMP_ONE_NOTORD":
                this.opcodeTransfer.taintOpcodeCompOneNotord(firstOperandList, secondOperandList, destElementList);
                break;
            case "CONCAT_CHAR":
                this.opcodeTransfer.taintOpcodeConcatChar(firstOperandList, secondOperandList, destElementList);
                break;
            case "CONCAT":
                this.opcodeTransfer.taintOpcodeConcat(firstOperandList, secondOperandList, destElementList);
                break;
            case "ONEONE_ONE_NOTORD":
                this.opcodeTransfer.taintOpcodeOneoneOneNotord(firstOperandList, secondOperandList, destElementList);
                break;
            // Falls back to the same rule getOpcodeRule returns for unknown names, so every opcode
            // still gets some transfer.
            default:
                if (this.consoleWarning){
            		System.out.println("UpdateTaintInfoOpcode:" + functionName);
                }
                this.opcodeTransfer.taintOpcodeCompcompCompNotord(firstOperandList, secondOperandList, destElementList);
                break;
        }        
        return;
    }
    /**
     * Gets the opcode propagation rule depending on the opcode operation. 
     */
    private String getOpcodeRule(String functionName, ArrayList<Element> firstOperandList, ArrayList<Element> secondOperandList, ArrayList<Element> destElementList) {
        // Any function name with the USER_ prefix gets NOTHING, checked before the fixed table
        // below.
        if (functionName.startsWith("USER_")){
            // User functions get the nothing rule.
            return "NOTHING";
        }
        switch(functionName){
            case "ZEND_ADD":
                // Both operands present gives COMPCOMP_COMP_NOTORD, for example one element on
                // each side; a single present operand gives COMP_COMP_ORD whichever side it is on.
                if (firstOperandList.size() > 0 && secondOperandList.size() > 0){
                    return "COMPCOMP_COMP_NOTORD";
                }
                else if (firstOperandList.size() > 0 && secondOperandList.size() == 0){
                    return "COMP_COMP_ORD";
                }
                else if (firstOperandList.size() == 0 && secondOperandList.size() > 0){
                    return "COMP_COMP_ORD";
                } else {
                    return "ONEONE_ONE_NOTORD";
                }
            case "ZEND_SUB":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_NEW":
                return "NOTHING";
            case "ZEND_SEND_VAL":
                return "COMP_COMP_ORD";
            case "ZEND_DO_FCALL_BY_NAME":
                return "NOTHING";
            case "ZEND_BOOL_NOT":
                return "COMP_ONE_NOTORD";
            case "ZEND_INIT_FCALL_BY_NAME":
                return "NOTHING";
            case "ZEND_JMPZNZ":
                return "NOTHING";
            case "ZEND_SEND_VAR":
                return "COMP_COMP_ORD";
            case "ZEND_ISSET_ISEMPTY_PROP_OBJ":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_POST_DEC":
                return "ONE_ONE_ORD";
            case "ZEND_FETCH_OBJ_IS":
                return "NOTHING";
            case "ZEND_FETCH_DIM_RW":
                return "NOTHING";
            case "ZEND_ADD_CHAR":
                return "CONCAT_CHAR";
            case "ZEND_ASSIGN_OBJ":
                return "COMP_COMP_ORD";
            case "ZEND_IS_EQUAL":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_BOOL_XOR":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_IS_SMALLER_OR_EQUAL":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_FE_RESET":
                return "COMP_COMP_ORD";
            case "ZEND_FETCH_OBJ_RW":
                return "NOTHING";
            case "ZEND_IS_NOT_EQUAL":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_FETCH_CONSTANT":
                return "COMP_COMP_ORD";
            case "ZEND_ISSET_ISEMPTY_DIM_OBJ":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_IS_SMALLER":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_ECHO":
                // ZEND_ECHO and ZEND_PRINT are the only names mapped to OUTPUT, so only they add
                // entries to outputOpcodeList.
                return "OUTPUT";
            case "ZEND_ADD_VAR":
                return "CONCAT";
            case "ZEND_FETCH_W":
                return "NOTHING";
            case "ZEND_POST_INC":
                return "ONE_ONE_ORD";
            case "ZEND_ADD_STRING":
                return "CONCAT";
            case "ZEND_FETCH_OBJ_UNSET":
                return "NOTHING";
            case "ZEND_FETCH_DIM_UNSET":
                return "NOTHING";
            case "ZEND_END_SILENCE":
                return "NOTHING";
            case "ZEND_INIT_ARRAY":
                // An empty first operand means an array created without an initial element, so it
                // gets the NEW transfer instead of an ordered copy.
                if (firstOperandList.size() == 0){
                    return "NEW";
                } else {
                    return "COMP_COMP_ORD";
                }
            case "ZEND_ADD_ARRAY_ELEMENT":
                return "COMP_COMP_ORD";
            case "ZEND_SEND_VAR_NO_REF":
                return "COMP_COMP_ORD";
            case "ZEND_EXT_NOP":
                return "NOTHING";
            case "ZEND_ASSIGN_REF":
                return "COMP_COMP_ORD";
            case "ZEND_ASSIGN_DIM":
                return "COMP_COMP_ORD";
            case "ZEND_EXT_STMT":
                return "NOTHING";
            case "ZEND_BOOL":
                return "COMP_ONE_NOTORD";
            case "ZEND_FREE":
                return "NOTHING";
            case "ZEND_BIND_TRAIT":
                return "NOTHING";
            case "ZEND_CONCAT":
                return "CONCAT";
            case "ZEND_INIT_NS_FCALL_BY_NAME":
                return "NOTHING";
            case "ZEND_ASSIGN_SUB":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_FETCH_FUNC_ARG":
                return "NOTHING";
            case "ZEND_SR":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_ADD_INTERFACE":
                return "NOTHING";
            case "ZEND_FETCH_DIM_FUNC_ARG":
                return "NOTHING";
            case "ZEND_FE_FETCH":
                return "NOTHING";
            case "ZEND_POST_DEC_OBJ":
                return "ONE_ONE_ORD";
            case "ZEND_INIT_METHOD_CALL":
                return "NOTHING";
            case "ZEND_MOD":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_DECLARE_CONST":
                return "NOTHING";
            case "ZEND_CAST":
                return "COMPCOMP_COMP_NOTORD";
            case "ZEND_ASSIGN":
                return "COMP_COMP_ORD";
            case "ZEND_DIV":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_BRK":
                return "NOTHING";
            case "ZEND_SWITCH_FREE":
                return "NOTHING";
            case "ZEND_UNSET_DIM":
                return "NOTHING";
            case "ZEND_EXT_FCALL_BEGIN":
                return "NOTHING";
            case "ZEND_SL":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_BW_AND":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_DO_FCALL":
                return "NOTHING";
            case "ZEND_BW_OR":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_MUL":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_UNSET_OBJ":
                return "NOTHING";
            case "ZEND_CLONE":
                return "COMP_COMP_ORD";
            case "ZEND_RECV_INIT":
                return "COMP_COMP_ORD";
            case "ZEND_JMPZ":
                return "NOTHING";
            case "ZEND_ASSIGN_SL":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_ASSIGN_BW_AND":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_RETURN_BY_REF":
                return "COMP_COMP_ORD";
            case "ZEND_ASSIGN_BW_XOR":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_THROW":
                return "NOTHING";
            case "ZEND_GOTO":
                return "NOTHING";
            case "ZEND_FETCH_R":
                return "NOTHING";
            case "ZEND_RECV":
                return "NOTHING";
            case "ZEND_QM_ASSIGN":
                return "ONE_ONE_ORD";
            case "ZEND_POST_INC_OBJ":
                return "ONE_ONE_ORD";
            case "ZEND_DECLARE_CLASS":
                return "NOTHING";
            case "ZEND_JMPNZ_EX":
                return "COMP_ONE_NOTORD";
            case "ZEND_FETCH_CLASS":
                return "NOTHING";
            case "ZEND_VERIFY_ABSTRACT_CLASS":
                return "NOTHING";
            case "ZEND_ASSIGN_DIV":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_FETCH_DIM_IS":
                return "NOTHING";
            case "ZEND_UNSET_VAR":
                return "NOTHING";
            case "ZEND_INCLUDE_OR_EVAL":
                return "NOTHING";
            case "ZEND_ASSIGN_BW_OR":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_IS_NOT_IDENTICAL":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_FETCH_OBJ_FUNC_ARG":
                return "NOTHING";
            case "ZEND_JMPNZ":
                return "NOTHING";
            case "ZEND_HANDLE_EXCEPTION":
                return "NOTHING";
            case "ZEND_PRE_DEC_OBJ":
                return "ONE_ONE_ORD";
            case "ZEND_CONT":
                return "NOTHING";
            case "ZEND_PRINT":
                return "OUTPUT";
            case "ZEND_SEND_REF":
                return "COMP_COMP_ORD";
            case "ZEND_BEGIN_SILENCE":
                return "NOTHING";
            case "ZEND_DECLARE_INHERITED_CLASS":
                return "NOTHING";
            case "ZEND_RAISE_ABSTRACT_ERROR":
                return "NOTHING";
            case "ZEND_DECLARE_FUNCTION":
                return "NOTHING";
            case "ZEND_CATCH":
                return "NOTHING";
            case "ZEND_RETURN":
                return "COMP_COMP_ORD";
            case "ZEND_BW_XOR":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_ZEND_JMP_SET":
                return "NOTHING";
            case "ZEND_QM_ASSIGN_VAR":
                return "COMP_COMP_ORD";
            case "ZEND_IS_IDENTICAL":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_JMP":
                return "NOTHING";
            case "ZEND_ADD_TRAIT":
                return "NOTHING";
            case "ZEND_EXT_FCALL_END":
                return "NOTHING";
            case "ZEND_ASSIGN_SR":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_TICK":
                return "NOTHING";
            case "ZEND_FETCH_RW":
                return "NOTHING";
            case "ZEND_JMPZ_EX":
                return "COMP_ONE_NOTORD";
            case "ZEND_FETCH_DIM_TMP_VAR":
                return "NOTHING";
            case "ZEND_INSTANCEOF":
                return "COMP_ONE_NOTORD";
            case "ZEND_BW_NOT":
                return "ONE_ONE_ORD";
            case "ZEND_DECLARE_INHERITED_CLASS_DELAYED":
                return "NOTHING";
            case "ZEND_DECLARE_LAMBDA_FUNCTION":
                return "NOTHING";
            case "ZEND_INIT_STATIC_METHOD_CALL":
                return "NOTHING";
            case "ZEND_FETCH_OBJ_R":
                return "NOTHING";
            case "ZEND_FETCH_UNSET":
                return "NOTHING";
            case "ZEND_ISSET_ISEMPTY_VAR":
                return "COMPCOMP_ONE_NOTORD";
            case "ZEND_USER_OPCODE":
                return "NOTHING";
            case "ZEND_CASE":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_EXIT":
                return "NOTHING";
            case "ZEND_ASSIGN_ADD":
                // Exactly one element in each operand and in the destination gives
                // ONEONE_ONE_NOTORD; one operand empty and the other not gives COMP_COMP_ORD;
                // anything else, such as two first elements with one second element, gives
                // COMPCOMP_COMP_NOTORD.
                if (firstOperandList.size() == 1 && secondOperandList.size() == 1 && destElementList.size() == 1){
                    return "ONEONE_ONE_NOTORD";
                }
                else if ((firstOperandList.size() != 0 && secondOperandList.size() == 0) || (firstOperandList.size() == 0 && secondOperandList.size() != 0)){
                    return "COMP_COMP_ORD";
                } else {
                    return "COMPCOMP_COMP_NOTORD";
                }
            case "ZEND_ASSIGN_MOD":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_ASSIGN_MUL":
                return "ONEONE_ONE_NOTORD";
            case "ZEND_INIT_STRING":
                return "NOTHING";
            case "ZEND_ASSIGN_CONCAT":
                return "CONCAT";
            case "ZEND_PRE_DEC":
                return "ONE_ONE_ORD";
            case "ZEND_PRE_INC":
                return "ONE_ONE_ORD";
            case "ZEND_NOP":
                return "NOTHING";
            case "ZEND_PRE_INC_OBJ":
                return "ONE_ONE_ORD";
            case "ZEND_FETCH_IS":
                return "NOTHING";
            case "ZEND_FETCH_DIM_R":
                return "NOTHING";
            case "ZEND_FETCH_DIM_W":
                return "NOTHING";
            case "ZEND_FETCH_OBJ_W":
                return "NOTHING";
        }
        // Names missing from the table are reported only when console warnings are on and fall
        // back to COMPCOMP_COMP_NOTORD.
        if (this.consoleWarning){
    		System.out.println("GetOpcodeRule:" + functionName);
        }
        return "COMPCOMP_COMP_NOTORD";
    }
    
    /**
     * Separates a source list of elements into two operands.
     * A compound element at the start takes the elements it contains into the first operand, the remaining elements go to the second operand.
     */
    private void separateOperands(ArrayList<Element> firstOperand, ArrayList<Element> secondOperand, ArrayList<Element> srcElementList) {
    	// An empty source list leaves both operands empty.
    	if (srcElementList.size() == 0){
    		return;
    	}
    	// separationIndex is the position of the last element of the first operand: a compound
    	// element moves it forward by its member count, and the loop stops once i reaches it. For
    	// [array of 2, a, b, c] it becomes 2 at i=0 and matches at i=2, so the first operand is
    	// the array with a and b, and c is the second.
    	int separationIndex = 0;
    	for (int i = 0; i < srcElementList.size(); i++){
    		Element e = srcElementList.get(i);
    		if ((e instanceof ArrayElement) || (e instanceof ObjectElement)){
    			CompoundElement ce = (CompoundElement)e;
    			separationIndex += ce.getElementNum();
    		}
    		// For a scalar at the start, such as [x, y], the index is already 0 at i=0, so x alone
    		// is the first operand.
    		if (separationIndex == i){
    			break;
    		}
    	}
		// Checked only when assertions are enabled; otherwise a first operand that reaches the end
		// of the list simply leaves the second operand empty.
		assert separationIndex < (srcElementList.size() - 1);
		for (int i = 0; i < separationIndex + 1; i++){
			firstOperand.add(srcElementList.get(i));
		}
		for (int i = separationIndex + 1; i < srcElementList.size(); i++){
			secondOperand.add(srcElementList.get(i));
		}
		// Compound elements are removed after the split so their member counts could still shape
		// it; i-- keeps the next element from being skipped after a removal.
		if (!this.storeCompound){
			for (int i = 0; i < firstOperand.size(); i++){
				Element e = firstOperand.get(i);
				if ((e instanceof ArrayElement) || (e instanceof ObjectElement)){
					firstOperand.remove(i);
					i--;
				}
			}
			for (int i = 0; i < secondOperand.size(); i++){
				Element e = secondOperand.get(i);
				if ((e instanceof ArrayElement) || (e instanceof ObjectElement)){
					secondOperand.remove(i);
					i--;
				}
			}
		}
    }

    /**
     * Marks each NBH element positive tainted and not negative tainted, according to the tracking
     * switches, and stores it under its address, replacing any earlier entry.
     */
    private void handleNbh(ArrayList<String> nbhList, TaintTable taintTable) {
        for (String nbhString:nbhList){
            Element e = stringToElement(nbhString);
            if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement))) || (e == null)){
                continue;
            }
            if (this.positiveTaintTracking){
                e.setPositiveTainted();
            }
            if (this.negativeTaintTracking){
                e.setNotNegativeTainted();
            }
            taintTable.getTaintMap().put(e.getAddress(), e);
        }
    }

    /**
     * Handles NAD lines the same way as NBH and NEW lines: positive taint on, negative taint off,
     * stored by address.
     */
    private void handleNad(ArrayList<String> nadList, TaintTable taintTable) {
        for (String nadString:nadList){
            Element e = stringToElement(nadString);
            if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement))) || (e == null)){
                continue;
            }
            if (this.positiveTaintTracking){
                e.setPositiveTainted();
            }
            if (this.negativeTaintTracking){
                e.setNotNegativeTainted();
            }
            taintTable.getTaintMap().put(e.getAddress(), e);
        }
        
    }

    /**
     * Seeds each newly created value as positive tainted and not negative tainted before any
     * copying handler of the same opcode reads the table.
     */
    private void handleNew(ArrayList<String> newList, TaintTable taintTable) {
        for (String newString:newList){
            Element e = stringToElement(newString);
            if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement))) || (e == null)){
                continue;
            }
            if (this.positiveTaintTracking){
                e.setPositiveTainted();
            }
            if (this.negativeTaintTracking){
                e.setNotNegativeTainted();
            }
            taintTable.getTaintMap().put(e.getAddress(), e);
        }
    }

    /**
     * Copies the taint of each old value (ZVO or AHO line) to the matching new value (ZVN or AHN
     * line) and stores the new value under its own address.
     */
    private void handleZvoZvn(ArrayList<String> zvoList, ArrayList<String> zvnList, TaintTable taintTable) {
    	// Checked only with assertions enabled; both lists are filtered separately below, and
    	// pairs are then matched by position in the filtered lists.
    	assert zvoList.size() == zvnList.size();
    	ArrayList<Element> zvoElementList = new ArrayList<Element>();
    	for (String zvoString:zvoList){
    		Element e = stringToElement(zvoString);
            if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement))) || (e == null)){
                continue;
            }
    		zvoElementList.add(e);
    	}
    	ArrayList<Element> zvnElementList = new ArrayList<Element>();
    	for (String zvnString:zvnList){
    		Element e = stringToElement(zvnString);
            if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement))) || (e == null)){
                continue;
            }
    		zvnElementList.add(e);
    	}
    	// Iterates over the old elements only, so pair i is old element i with new element i.
    	for (int i = 0; i < zvoElementList.size(); i++){
    		Element zvoEle = zvoElementList.get(i);
    		Element zvnEle = zvnElementList.get(i);
    		try {
				// The old value must already be in the table with the same string value and class;
				// otherwise the pair is skipped and the new address keeps whatever it held before.
				Element tableElement = getElementFromTaintTable(zvoEle);
	    		if (this.positiveTaintTracking){
	    			zvnEle.copyPositiveTaintInfo(tableElement);
	    		}
	    		if (this.negativeTaintTracking){
	    			zvnEle.copyNegativeTaintInfo(tableElement);
	    		}
	            taintTable.getTaintMap().put(zvnEle.getAddress(), zvnEle);
			} catch (LogError le) {
                if (this.consoleWarning){
                	System.out.println("HandleZvoZvn:" + le.toString());
                }
			}
    	}
    }

    /**
     * STR lines come in groups of three: the source string, the index as a long, and the resulting
     * one-position string; for six STR lines the loop runs with i=0 and i=3.
     */
    private void handleStr(ArrayList<String> strList, TaintTable taintTable) {
    	for (int i = 0; i < strList.size(); i += 3){
    		try {
				Element parsedSource = stringToElement(strList.get(i));
				// The source must already be in the table with the same value; a missing or
				// changed entry raises a LogError and the whole group is skipped.
				Element tableSource = getElementFromTaintTable(parsedSource);
	    		assert tableSource instanceof StringElement;
	    		StringElement stringElement = (StringElement)tableSource;
	    		Element parsedIndex = stringToElement(strList.get(i + 1));
	    		assert parsedIndex instanceof LongElement;
	    		LongElement indexElement = (LongElement)parsedIndex;
	    		// The index is read through getValue as an int and is used to take the source's
	    		// taint at that position.
	    		int index = indexElement.getValue();
	    		Element parsedResult = stringToElement(strList.get(i + 2));
	    		assert parsedResult instanceof StringElement;
	    		StringElement resultElement = (StringElement)parsedResult;
	            if (this.positiveTaintTracking){
	            	// The taint list for the position replaces the result element's taint, so a
	            	// read of one position inherits only that position's taint.
	            	ArrayList<Boolean> positiveTaint = stringElement.getPositiveTainting(index);
	            	resultElement.setPositiveTainting(positiveTaint);
	            }
	            if (this.negativeTaintTracking){
	            	ArrayList<Boolean> negativeTaint = stringElement.getNegativeTainting(index);
	            	resultElement.setNegativeTainting(negativeTaint);
	            }
	            taintTable.getTaintMap().put(resultElement.getAddress(), resultElement);
			} catch (LogError le) {
                if (this.consoleWarning){
                	System.out.println("HandleStr:" + le.toString());
                }
			}
    	}
		
    }

    /**
     * Seeds TBD elements like NEW lines, but without the compound and null checks, so compound TBD
     * elements are stored even while storeCompound is off.
     */
    private void handleTbd(ArrayList<String> tbdList, TaintTable taintTable) {
    	for (String tbdString:tbdList){
    		Element e = stringToElement(tbdString);
            if (this.positiveTaintTracking){
                e.setPositiveTainted();
            }
            if (this.negativeTaintTracking){
                e.setNotNegativeTainted();
            }
            taintTable.getTaintMap().put(e.getAddress(), e);
		}
	}
    

    /**
     * Turns the call's operand lines into elements, groups the arguments, applies the function's
     * rule to the return values and then taints the destinations from the arguments.
     */
    private void handleArgRet(String callLine, ArrayList<String> argList, ArrayList<String> retList, ArrayList<String> dstList) {
        // Some information about the call is stored in call line that contains a bunch of data separated by colon character.
        String[] callLineElements = callLine.split(":");
        String functionName = callLineElements[1];
        // Field 2 of the CALL line is the argument count, which separateArguments uses to know how
        // many groups to build.
        int argNum = Integer.parseInt(callLineElements[2]);
        ArrayList<Element> argElementList = new ArrayList<Element>();
        // Arguments keep their compound elements so separateArguments can count their members;
        // returns and destinations drop them at once.
        for (String argString:argList){
            Element e = stringToElement(argString);
            if (e != null){
                argElementList.add(e);
            }
        }
        ArrayList<Element> retElementList = new ArrayList<Element>();
        for (String retString:retList){
            Element e = stringToElement(retString);
            if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement))) || (e == null)){
                continue;
            }
            retElementList.add(e);
        }
        ArrayList<Element> dstElementList = new ArrayList<Element>();
        for (String dstString:dstList){
            Element e = stringToElement(dstString);
            if ((!this.storeCompound && ((e instanceof ArrayElement) || (e instanceof ObjectElement))) || (e == null)){
                continue;
            }
            dstElementList.add(e);
        }
        
        ArrayList<ArrayList<Element>> separatedArgumentList = new ArrayList<ArrayList<Element>>();
        separateArguments(argElementList, argNum, separatedArgumentList);
        // Responsible for finding out the correct rule to determine how to propagate the taint information.
        updateTaintInfoCall(callLine, functionName, separatedArgumentList, retElementList);
        // Responsible for defining the way the destination elements receive their taint information from the arguments.
        this.callTransfer.taintCallArgsRetsNotord(separatedArgumentList, dstElementList);
	}
    
    /**
     * Looks up the call rule by function name and argument and return shape through the call
     * transfer helper, then runs the matching transfer on the return values.
     */
    private void updateTaintInfoCall(String callLine, String functionName, ArrayList<ArrayList<Element>> separatedArgumentList, ArrayList<Element> retElementList) {
        String taintRule = this.callTransfer.getCallRuleOptimized(functionName, separatedArgumentList, retElementList);
        switch(taintRule){
            case "ARGS_RET_NOTORD":
                this.callTransfer.taintCallArgsRetNotord(separatedArgumentList, retElementList);
                break;
            case "ARG_RET_NOTORD":
                this.callTransfer.taintCallArgRetNotord(separatedArgumentList, retElementList);
                break;
            case "ARG_RET_ORD":
                this.callTransfer.taintCallArgRetOrd(separatedArgumentList, retElementList);
                break;
            case "ARG_RET_SUB":
                this.callTransfer.taintCallArgRetSub(separatedArgumentList, retElementList);
                break;
            case "ARG_RETS_SUB":
                this.callTransfer.taintCallArgRetsSub(separatedArgumentList, retElementList);
                break;
            case "ARG_RETS_NOTORD":
                this.callTransfer.taintCallArgRetsNotord(separatedArgumentList, retElementList);
                break;
            case "MYSQLI_TO_BOOL":
                this.callTransfer.taintCallMysqliToBool(separatedArgumentList, retElementList);
                break;
            case "MYSQLI_FROM_BOOL":
                this.callTransfer.taintCallMysqliFromBool(separatedArgumentList, retElementList);
                break;
            case "STR_REPLACE":
                this.callTransfer.taintCallStrReplace(separatedArgumentList, retElementList);
                break;
            case "FILE":
                this.callTransfer.taintCallFile(separatedArgumentList, retElementList);
                break;
            case "QUERY":
                this.callTransfer.taintCallQuery(separatedArgumentList, retElementList);
                break;
            case "NOTHING":
                this.callTransfer.taintCallNothing(separatedArgumentList, retElementList);
                break;
            case "ARGS_RETS_NOTORD":
                this.callTransfer.taintCallArgsRetsNotord(separatedArgumentList, retElementList);
                break;
            case "NEGATIVE":
                this.callTransfer.taintCallNegative(separatedArgumentList, retElementList);
                break;
            case "POSITIVE":
                this.callTransfer.taintCallPositive(separatedArgumentList, retElementList);
                break;
            case "SPRINTF":
                this.callTransfer.taintCallSprintf(separatedArgumentList, retElementList);
                break;
            case "ARGS_RETS_ORD":
                this.callTransfer.taintCallArgsRetsOrd(separatedArgumentList, retElementList);
                break;
            // An unmatched rule name is printed only with console warnings on, and the return
            // values get the ARGS_RETS_NOTORD transfer.
            default:
                if (this.consoleWarning){
                	System.out.println(functionName);
                }
                this.callTransfer.taintCallArgsRetsNotord(separatedArgumentList, retElementList);
                break;
        }
        return;
	}
	/**
     * Separates the argument elements into one list per argument.
     * A compound element is kept in the same list as the elements it contains.
     */
    private void separateArguments(ArrayList<Element> argElementList, int argNum, ArrayList<ArrayList<Element>> separatedArgumentList) {
    	// With no arguments declared, the result stays empty even if argument lines exist.
    	if (argNum == 0){
    		return;
    	}
    	ArrayList<Integer> indexList = new ArrayList<Integer>();
    	// Records the position where each argument ends. For [s, array of 2, a, b, t] with three
    	// arguments: s ends at 0, the array moves the mark to 3 so b ends the second argument, and
    	// t ends at 4, giving [0, 3, 4].
    	int separationIndex = 0;
    	for (int i = 0; i < argElementList.size(); i++){
    		Element e = argElementList.get(i);
    		if ((e instanceof ArrayElement) || (e instanceof ObjectElement)){
    			CompoundElement ce = (CompoundElement)e;
    			if (ce.getElementNum() > 0){
        			separationIndex += ce.getElementNum();
    			} else {
    	    		// A compound with no members takes one position by itself, like a scalar.
    	    		if (separationIndex == i){
    	    			indexList.add(new Integer(separationIndex));
    	    			separationIndex++;
    	    		}
    			}
    		} else {
	    		if (separationIndex == i){
	    			indexList.add(new Integer(separationIndex));
	    			separationIndex++;
	    		}
    		}
    	}
    	// Checked only when assertions are enabled; the end positions are expected to match the
    	// declared argument count.
    	assert indexList.size() == argNum;
		int indexListIndex = 0;
		// Cuts the list at each recorded end, so the example above becomes [s], [array, a, b] and
		// [t].
		int currentIndex = indexList.get(indexListIndex);
		ArrayList<Element> currentArgList = new ArrayList<Element>();
    	for (int i = 0; i < argElementList.size(); i++){
			currentArgList.add(argElementList.get(i));
			if (i == currentIndex){
				separatedArgumentList.add(currentArgList);
				currentArgList = new ArrayList<Element>();
				indexListIndex++;
				// Stops once the declared number of arguments has been built, so elements after
				// the last end position are dropped.
				if (indexListIndex == argNum){
					break;
				}
				currentIndex = indexList.get(indexListIndex);
			}
    	}

		// Compound elements are removed only after grouping, so [array, a, b] becomes [a, b]; j--
		// keeps the next element from being skipped after a removal.
		if (!this.storeCompound){
			for (int i = 0; i < separatedArgumentList.size(); i++){
				ArrayList<Element> al = separatedArgumentList.get(i);
				for (int j = 0; j < al.size(); j++){
					Element e = al.get(j);
					if ((e instanceof ArrayElement) || (e instanceof ObjectElement)){
						al.remove(j);
						j--;
					}
				}
			}
		}
    }

	/**
	 * Reads lines from the shared reader into the matching lists until an END line, which is
	 * consumed and not stored.
	 */
	private void completeCallOperands(ArrayList<String> argList, ArrayList<String> retList, ArrayList<String> dstList, ArrayList<String> ahoList, ArrayList<String> ahnList, BufferedReader br) throws IOException {
        // The goal of this function is to go through the lines until the end of the function has been reached
		while (true) {
			String newLine = br.readLine();
	        if (newLine.startsWith("ARG")){
	            argList.add(newLine);
	        } else if (newLine.startsWith("RET")){
	            retList.add(newLine);
	        } else if (newLine.startsWith("DST")){
	            dstList.add(newLine);
	        } else if (newLine.startsWith("AHO")){
	            ahoList.add(newLine);
	        } else if (newLine.startsWith("AHN")){
	            ahnList.add(newLine);
	        } else if (newLine.startsWith("END")){
	        	return;
	        } else {
	    		if (this.consoleWarning){
	    			System.out.println(newLine);
	    		}
	    		// This is not in the format that the parser expects
	    		System.out.println("Parsing error");
	    		System.exit(1);
	        }
	    }
	}

	/**
	 * Splits the line on ':' into at most six fields: tag, type code, address, start index or
	 * member count, end index, and value info. The value is the third '#'-separated part of the
	 * sixth field; for "SRC:1:a1:::x#y#42" this gives a long 42 at a1 with no sub-element range.
	 * The limits keep any ':' or '#' inside the value.
	 */
	private Element stringToElement(String elementString) {
        String[] elements = elementString.split(":", 6);
        int type = Integer.parseInt(elements[1]);
        String address = elements[2];
    	switch (type) {
    		case 0:
    			// type is null
    			return new NullElement(address);
    		case 1:
    			// type is long
    			String[] valueInfo = elements[5].split("#", 3);
    			// The value is parsed as an int, so a number outside the int range throws, and
    			// parseFromFile turns that into a RuntimeException.
    			int value = Integer.parseInt(valueInfo[2]);
    			LongElement longElement = new LongElement(address, value);
    	        String startIndexStr = elements[3];
    	        String endIndexStr = elements[4];
    	        // Only when both index fields are non-empty is the element marked as a sub-element
    	        // with that start and end range.
    	        if ((startIndexStr != null) && !startIndexStr.equals("") && (endIndexStr != null) && !endIndexStr.equals("")){
    	            int startIndex = Integer.parseInt(startIndexStr);
    	            int endIndex = Integer.parseInt(endIndexStr);
        			longElement.setSubElement(true);
    	            longElement.setStartIndex(startIndex);
    	            longElement.setEndIndex(endIndex);
    	        }
    			return longElement;
    		case 2:
    			// type is double
    			valueInfo = elements[5].split("#", 3);
    			// INF and NAN are mapped to the Java constants by name before any other text is
    			// parsed as a double.
    			if (valueInfo[2].equals("INF")){
    				return new DoubleElement(address, Double.POSITIVE_INFINITY);
    			} else if (valueInfo[2].equals("NAN")){
    				return new DoubleElement(address, Double.NaN);
    			} else {
    				return new DoubleElement(address, Double.parseDouble(valueInfo[2]));
    			}
    		case 3:
    			// type is boolean
    			valueInfo = elements[5].split("#", 3);
    			// parseBoolean gives true only for "true" in any letter case, and false for any
    			// other text.
    			return new BoolElement(address, Boolean.parseBoolean(valueInfo[2]));
    		case 4:
    			// type is array
    			int elementNum = Integer.parseInt(elements[3]);
    			return new ArrayElement(address, elementNum);
    		case 5:
    			// type is object
    			elementNum = Integer.parseInt(elements[3]);
    			return new ObjectElement(address, elementNum);
    		case 6:
    			// type is str
				valueInfo = elements[5].split("#", 3);
    			String stringValue = valueInfo[2];
	            // Undoes the log's escapes: "$-$" becomes a newline, "*-*" a carriage return, and
	            // "+-+" is removed.
	            stringValue = stringValue.replace("$-$", "\n");
	            stringValue = stringValue.replace("*-*", "\r");
	            stringValue = stringValue.replace("+-+", "");
    			StringElement stringElement = new StringElement(address, stringValue);
    	        startIndexStr = elements[3];
    	        endIndexStr = elements[4];
    	        if ((startIndexStr != null) && !startIndexStr.equals("") && (endIndexStr != null) && !endIndexStr.equals("")){
    	            int startIndex = Integer.parseInt(startIndexStr);
    	            int endIndex = Integer.parseInt(endIndexStr);
    	            stringElement.setSubElement(true);
    	            stringElement.setStartIndex(startIndex);
    	            stringElement.setEndIndex(endIndex);
    	        }
    			return stringElement;
    		case 7:
    			// type is resource
    			valueInfo = elements[5].split("#", 3);
    			String info = valueInfo[2];
    			return new ResourceElement(address, info);
    	}
    	// Unknown type codes give null, which most callers skip.
    	return null;
	}
	

    /**
     * Returns the stored element at the same address only when its string value and its runtime
     * class both match the parsed one; for example a stored LongElement "5" and a parsed
     * StringElement "5" throw LogErrorDifferent.
     */
    public Element getElementFromTaintTable(Element e) throws LogErrorUndefined, LogErrorDifferent{
    	Element te = this.taintTable.getTaintMap().get(e.getAddress());
    	if (te == null){
    		throw new LogErrorUndefined("First time I have this:" + e.getAddress() + ":" + e.getStringValue() + ":" + e.getType());
    	}
    	if (te.getStringValue().equals(e.getStringValue()) && (te.getClass().toString().equals(e.getClass().toString()))){
        	return te;
    	} else {
    		throw new LogErrorDifferent("Same address but different value:(prev)" + te.getAddress() + ":" + te.getStringValue() + ":" + te.getType() + "(curr)" + e.getAddress() + ":" + e.getStringValue() + ":" + e.getType());
    	}
    }
    
    
    /**
     * The getters return the parser's own objects, so changes through them by the transfer helpers
     * or callers are seen by this parser.
     */
    public StringBuilder getOutputStringValue() {
        return this.outputStringValue;
    }
    public StringBuilder getOutputTaintValue() {
        return this.outputTaintValue;
    }
    public ArrayList<String> getOutputAddressValue() {
        return this.outputAddressValue;
    }
    public boolean isStoreCompound() {
        return this.storeCompound;
    }
    public boolean isPositiveTaintTracking() {
        return this.positiveTaintTracking;
    }
    public boolean isNegativeTaintTracking() {
        return this.negativeTaintTracking;
    }
    public TaintTable getTaintTable() {
        return this.taintTable;
    }
    public DB getWhiteDB() {
        return this.whiteDB;
    }
    public FileSystem getWhiteFS() {
        return this.whiteFS;
    }
    public boolean isCreateDocx() {
        return this.createDocx;
    }
    public XWPFParagraph getParagraph() {
        return this.paragraph;
    }
    public ArrayList<LogOpcode> getOutputOpcodeList() {
        return this.outputOpcodeList;
    }
    public boolean isConsoleWarning() {
        return this.consoleWarning;
    }
    public boolean isFileWarning() {
        return this.fileWarning;
    }
    
    /**
     * The main function for parsing the log file
     * Goes through each opcode, call and input line by determining what type of line it is and how to process it.
     */
    public void parseFromFile(String fileName) {
        // FUNC and CALL blocks run from the tag line up to a line that is exactly "END", which is
        // not included. POST, GET, COOKIE and FILES lines are user input, and SESSION, SERVER and
        // ENV lines are server variables. Any exception closes the file and stops the run, so no
        // page is written from a part of the log.
        try (FileInputStream fstream = new FileInputStream(fileName))
        {
            // The reader uses the platform default charset and is shared with processPendingCall,
            // which can read ahead inside the loop.
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = br.readLine()) != null)   {
                if (line.startsWith("FUNC")){
                	String block = line;
                	String subline = "";
                	// A block also ends at end of file, so a missing END closes it without an
                	// error.
                	while (((subline = br.readLine()) != null) && !subline.equals("END")){
                		block += "\n" + subline;
                	}
                	handleOpcode(block);
                } else if (line.startsWith("CALL")){
                	String block = line;
                	String subline = "";
                	while (((subline = br.readLine()) != null) && !subline.equals("END")){
                		block += "\n" + subline;
                	}
                	handleCall(block);
                } else if (line.startsWith("POST") || line.startsWith("GET") || line.startsWith("COOKIE") || line.startsWith("FILES")){
                	handleUserInput(line);
                } else if (line.startsWith("SESSION") || line.startsWith("SERVER") || line.startsWith("ENV")){
                	handleServerVars(line);
                } else if (line.startsWith("ARG") || line.startsWith("RET") || line.startsWith("DST") || line.startsWith("AHO") || line.startsWith("AHN")){
                	// The rest of a parked call, up to its END
                	processPendingCall(line, br);
                } else {
                	// Any other line is skipped
                    if (this.consoleWarning){
                    	System.out.println("Skipped line:" + line);
                    }
                }
            }
        }catch (Exception e){
            // Wrapping in a RuntimeException stops the run and the caller gets the original cause.
            throw new RuntimeException(e);
        }
        // Checked only with assertions enabled; the output string, taint string and address list
        // are expected to hold one entry per character.
        assert outputStringValue.length() == outputTaintValue.length();
        assert outputStringValue.length() == outputAddressValue.size();
        try {
            if (this.createDocx){
                // Unlike printDocx, which uses Main.docx, this path is fixed; it is written only
                // when createDocx is set, and failures are only printed.
                FileOutputStream out = new FileOutputStream("/var/www/tmp/html.docx");
                this.document.write(out);
                out.close();
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
}
