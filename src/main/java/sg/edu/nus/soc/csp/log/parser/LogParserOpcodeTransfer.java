package sg.edu.nus.soc.csp.log.parser;

import java.util.ArrayList;

import org.apache.poi.xwpf.usermodel.XWPFRun;

import sg.edu.nus.soc.csp.log.parser.model.Element;
import sg.edu.nus.soc.csp.log.parser.model.StringElement;

/**
 * Applies taint propagation rules per opcode. Every method takes the first operand, second operand
 * and destination element lists. Operands are resolved through the parser's taint table, and an
 * operand with an unknown address is registered as negatively tainted. Results are written back
 * into the table under each destination address. Positive and negative tracking are switched
 * independently by the parser.
 */
public class LogParserOpcodeTransfer
{
    private LogParser logParser;
    private boolean consoleWarning;
    private boolean fileWarning;

    /**
     * The warning flags are read once here, so later changes to the parser's settings are not seen
     * by this instance.
     */
    public LogParserOpcodeTransfer(LogParser logParser)
    {
	this.logParser = logParser;
	consoleWarning = logParser.isConsoleWarning();
	fileWarning = logParser.isFileWarning();
    }

    /**
     * With one operand list the same length as the destination list, taint is copied pairwise by
     * position. On a length mismatch, the work is handed to the unordered merge instead.
     */
    public void taintOpcodeCompCompOrd(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	/**
	 * Either firstOperandList or secondOperandList has to be a non-empty
	 * list.
	 */
	assert (firstOperandList.size() == 0 && secondOperandList.size() != 0)
		|| (firstOperandList.size() != 0 && secondOperandList.size() == 0);

	/**
	 * If it is possible to check the ordered addresses, it is possible to
	 * get the operand directly.
	 */
	ArrayList<Element> operandList = new ArrayList<Element>();
	// Only one list is expected to be non-empty. If both were (with assertions disabled), the
	// second list wins.
	if (firstOperandList.size() != 0)
	{
	    operandList = firstOperandList;
	}
	if (secondOperandList.size() != 0)
	{
	    operandList = secondOperandList;
	}

	/**
	 * The operandList and destElementList have to have the same length;
	 * otherwise, taintOpcodeCompcompCompNotord is used instead.
	 */
	if (operandList.size() != destElementList.size())
	{
	    // The original lists are passed, not operandList, so the fallback sees both operand lists.
	    taintOpcodeCompcompCompNotord(firstOperandList, secondOperandList,
		    destElementList);
	    return;
	}

	/**
	 * Because the ordered addresses can be checked, the i-th element in the
	 * operandList corresponds to the i-th element in the destElementList.
	 */
	for (int i = 0; i < operandList.size(); i++)
	{
	    /** Reads the element directly from the opcode operand. */
	    Element e = operandList.get(i);
	    Element te = null;
	    try
	    {
		/**
		 * According the corresponding address of element e, get te
		 * from the taint table.
		 */
		te = logParser.getElementFromTaintTable(e);
	    } catch (LogErrorUndefined le)
	    {
		// Addresses, by default, are tainted negatively.
		e.setNegativeTainted();
		// An unknown operand is entered into the table so that later lookups of the same address
		// find it instead of failing again.
		logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
		te = e;
	    } catch (LogErrorDifferent le)
	    {
		/**
		 * If the element exists in the taint table; however,
		 * differences exist between the value of the parameter and the
		 * element in the table with the corresponding address,
		 * reassign the same taint mark to the parameter.
		 */
		Element tabEle = logParser.getTaintTable()
			.getTaintMap().get(e.getAddress());
		// Only the positive flag of the table entry is consulted. An entry that is not positively
		// tainted, including one that carries neither mark, makes the operand negatively tainted.
		if (tabEle.isPositiveTainted())
		{
		    e.setPositiveTainted();
		} else
		{
		    e.setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
		te = e;
	    }

	    Element de = destElementList.get(i);

	    if (logParser.isPositiveTaintTracking())
	    {
		de.copyPositiveTaintInfo(te);
	    }
	    if (logParser.isNegativeTaintTracking())
	    {
		de.copyNegativeTaintInfo(te);
	    }

	    // The destination replaces any earlier table entry at its address, so later opcodes read
	    // this taint.
	    logParser.getTaintTable().getTaintMap().put(de.getAddress(), de);
	}
    }
    
    /**
     * Operands are ignored. Every destination becomes positively tainted and not negatively
     * tainted, in whichever tracking modes are enabled. An empty destination list changes nothing.
     */
    public void taintOpcodeNew(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	for (Element e : destElementList)
	{
	    if (logParser.isPositiveTaintTracking())
	    {
		e.setPositiveTainted();
	    }
	    
	    if (logParser.isNegativeTaintTracking())
	    {
		e.setNotNegativeTainted();
	    }
			
	    logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
	}
    }

    /**
     * Copies the complete taint information of the single operand to the single destination,
     * rather than a single flag as the unordered variant does.
     */
    public void taintOpcodeOneOneOrd(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	/**
	 * Either firstOperandList or secondOperandList has to have the size of
	 * 1.
	 */
	assert (firstOperandList.size() == 0 && secondOperandList.size() == 1)
		|| (firstOperandList.size() == 1 && secondOperandList.size() == 0);

	/**
	 * destElementList's size has to be 1.
	 */
	assert (destElementList.size() == 1);

	/** The operand that needs to be processed. */
	Element oe = null;

	// Each operand lookup follows the same three outcomes: a known entry, an unknown address
	// registered as negative, or a differing entry whose mark is reassigned.
	if (firstOperandList.size() == 1)
	{
	    /** Reads the element directly from the opcode operand. */
	    try
	    {
		oe = logParser.getElementFromTaintTable(firstOperandList.get(0));
	    } catch (LogErrorUndefined le)
	    {
		// Addresses, by default, are tainted negatively.
		firstOperandList.get(0).setNegativeTainted();
		logParser.getTaintTable().getTaintMap()
			.put(firstOperandList.get(0).getAddress(),
				firstOperandList.get(0));
		oe = firstOperandList.get(0);
	    } catch (LogErrorDifferent le)
	    {
		/**
		 * If the element exists in the taint table; however,
		 * differences exist between the value of the parameter and the
		 * element in the table with the corresponding address,
		 * reassign the same taint mark to the parameter.
		 */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(firstOperandList.get(0).getAddress());
		if (tabEle.isPositiveTainted())
		{
		    firstOperandList.get(0).setPositiveTainted();
		} else
		{
		    firstOperandList.get(0).setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap()
			.put(firstOperandList.get(0).getAddress(),
				firstOperandList.get(0));
		oe = firstOperandList.get(0);
	    }
	}

	// If both lists held one element (with assertions disabled), this block runs after the first
	// one and the second operand wins.
	if (secondOperandList.size() == 1)
	{
	    /** Reads the element directly from the opcode operand. */
	    try
	    {
		oe = logParser
			.getElementFromTaintTable(secondOperandList.get(0));
	    } catch (LogErrorUndefined le)
	    {
		// Addresses, by default, are tainted negatively.
		secondOperandList.get(0).setNegativeTainted();
		logParser.getTaintTable().getTaintMap()
			.put(secondOperandList.get(0).getAddress(),
				secondOperandList.get(0));
		oe = secondOperandList.get(0);
	    } catch (LogErrorDifferent le)
	    {
		/**
		 * If the element exists in the taint table; however,
		 * differences exist between the value of the parameter and the
		 * element in the table with the corresponding address,
		 * reassign the same taint mark to the parameter.
		 */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(secondOperandList.get(0).getAddress());
		if (tabEle.isPositiveTainted())
		{
		    secondOperandList.get(0).setPositiveTainted();
		} else
		{
		    secondOperandList.get(0).setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap()
			.put(secondOperandList.get(0).getAddress(),
				secondOperandList.get(0));
		oe = secondOperandList.get(0);
	    }
	}

	Element de = destElementList.get(0);

	if (logParser.isPositiveTaintTracking())
	{
	    de.copyPositiveTaintInfo(oe);
	}

	if (logParser.isNegativeTaintTracking())
	{
	    de.copyNegativeTaintInfo(oe);
	}

	logParser.getTaintTable().getTaintMap().put(de.getAddress(), de);
    }

    /**
     * The destination takes only the operand's element-level flags. Each enabled mode sets the
     * mark if the operand has it and clears it otherwise.
     */
    public void taintOpcodeOneOneNotord(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	/**
	 * Either firstOperandList or secondOperandList has to have the size of
	 * 1.
	 */
	assert (firstOperandList.size() == 0 && secondOperandList.size() == 1)
		|| (firstOperandList.size() == 1 && secondOperandList.size() == 0);

	/**
	 * destElementList's size has to be 1.
	 */
	assert (destElementList.size() == 1);

	/** The operand that needs to be processed. */
	Element oe = null;

	if (firstOperandList.size() == 1)
	{
	    /** Reads the element directly from the opcode operand. */
	    try
	    {
		oe = logParser.getElementFromTaintTable(firstOperandList.get(0));
	    } catch (LogErrorUndefined le)
	    {
		// Addresses, by default, are tainted negatively.
		firstOperandList.get(0).setNegativeTainted();
		logParser.getTaintTable().getTaintMap()
			.put(firstOperandList.get(0).getAddress(),
				firstOperandList.get(0));
		oe = firstOperandList.get(0);
	    } catch (LogErrorDifferent le)
	    {
		/**
		 * If the element exists in the taint table; however,
		 * differences exist between the value of the parameter and the
		 * element in the table with the corresponding address,
		 * reassign the same taint mark to the parameter.
		 */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(firstOperandList.get(0).getAddress());
		if (tabEle.isPositiveTainted())
		{
		    firstOperandList.get(0).setPositiveTainted();
		} else
		{
		    firstOperandList.get(0).setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap()
			.put(firstOperandList.get(0).getAddress(),
				firstOperandList.get(0));
		oe = firstOperandList.get(0);
	    }
	}

	if (secondOperandList.size() == 1)
	{
	    /** Reads the element directly from the opcode operand. */
	    try
	    {
		oe = logParser
			.getElementFromTaintTable(secondOperandList.get(0));
	    } catch (LogErrorUndefined le)
	    {
		// Addresses, by default, are tainted negatively.
		secondOperandList.get(0).setNegativeTainted();
		logParser.getTaintTable().getTaintMap()
			.put(secondOperandList.get(0).getAddress(),
				secondOperandList.get(0));
		oe = secondOperandList.get(0);
	    } catch (LogErrorDifferent le)
	    {
		/**
		 * If the element exists in the taint table; however,
		 * differences exist between the value of the parameter and the
		 * element in the table with the corresponding address,
		 * reassign the same taint mark to the parameter.
		 */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(secondOperandList.get(0).getAddress());
		if (tabEle.isPositiveTainted())
		{
		    secondOperandList.get(0).setPositiveTainted();
		} else
		{
		    secondOperandList.get(0).setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap()
			.put(secondOperandList.get(0).getAddress(),
				secondOperandList.get(0));
		oe = secondOperandList.get(0);
	    }
	}

	// oe holds whichever operand was resolved last.
	Element de = destElementList.get(0);

	if (logParser.isPositiveTaintTracking())
	{
	    if (oe.isPositiveTainted())
	    {
		de.setPositiveTainted();
	    } else
	    {
		de.setNotPositiveTainted();
	    }
	}

	if (logParser.isNegativeTaintTracking())
	{
	    if (oe.isNegativeTainted())
	    {
		de.setNegativeTainted();
	    } else
	    {
		de.setNotNegativeTainted();
	    }
	}

	logParser.getTaintTable().getTaintMap().put(de.getAddress(), de);
    }

    /**
     * Combines two single-element operands. The destination is positive only if both operands are
     * positive, and negative if either is negative. For example, a positive first operand and a
     * negative second operand give a destination that is not positive and is negative.
     */
    public void taintOpcodeOneoneOneNotord(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	/**
	 * Both firstOperandList and secondOperandList have to have the size of
	 * 1.
	 */
	assert !(firstOperandList.size() == 0 || secondOperandList.size() == 0);

	/**
	 * These three lists have to share the same size.
	 */
	assert (firstOperandList.size() == destElementList.size() && secondOperandList
		.size() == destElementList.size());

	// This assertion implies the two before it. All three lists must hold exactly one element.
	assert (firstOperandList.size() == 1 && secondOperandList.size() == 1 && destElementList
		.size() == 1);

	/** The first operand that needs to be processed. */
	Element fe = null;

	/** Reads the first operand directly from the opcode operand. */
	try
	{
	    fe = logParser.getElementFromTaintTable(firstOperandList.get(0));
	} catch (LogErrorUndefined le)
	{
	    // Addresses, by default, are tainted negatively.
	    firstOperandList.get(0).setNegativeTainted();
	    logParser.getTaintTable().getTaintMap()
		    .put(firstOperandList.get(0).getAddress(),
			    firstOperandList.get(0));
	    fe = firstOperandList.get(0);
	} catch (LogErrorDifferent le)
	{
	    /**
	     * If the element exists in the taint table; however, differences
	     * exist between the value of the parameter and the element in the
	     * table with the corresponding address, reassign the same taint
	     * mark to the parameter.
	     */
	    Element tabEle = logParser.getTaintTable().getTaintMap()
		    .get(firstOperandList.get(0).getAddress());
	    if (tabEle.isPositiveTainted())
	    {
		firstOperandList.get(0).setPositiveTainted();
	    } else
	    {
		firstOperandList.get(0).setNegativeTainted();
	    }
	    logParser.getTaintTable().getTaintMap()
		    .put(firstOperandList.get(0).getAddress(),
			    firstOperandList.get(0));
	    fe = firstOperandList.get(0);
	}

	/** The second operand that needs to be processed. */
	Element se = null;

	/** Reads the second operand directly from the opcode operand. */
	try
	{
	    se = logParser.getElementFromTaintTable(secondOperandList.get(0));
	} catch (LogErrorUndefined le)
	{
	    // Addresses, by default, are tainted negatively.
	    secondOperandList.get(0).setNegativeTainted();
	    logParser.getTaintTable().getTaintMap()
		    .put(secondOperandList.get(0).getAddress(),
			    secondOperandList.get(0));
	    se = secondOperandList.get(0);
	} catch (LogErrorDifferent le)
	{
	    /**
	     * If the element exists in the taint table; however, differences
	     * exist between the value of the parameter and the element in the
	     * table with the corresponding address, reassign the same taint
	     * mark to the parameter.
	     */
	    Element tabEle = logParser.getTaintTable().getTaintMap()
		    .get(secondOperandList.get(0).getAddress());
	    if (tabEle.isPositiveTainted())
	    {
		secondOperandList.get(0).setPositiveTainted();
	    } else
	    {
		secondOperandList.get(0).setNegativeTainted();
	    }
	    logParser.getTaintTable().getTaintMap()
		    .put(secondOperandList.get(0).getAddress(),
			    secondOperandList.get(0));
	    se = secondOperandList.get(0);
	}

	Element de = destElementList.get(0);

	// Both operands must be positive for a positive result.
	if (logParser.isPositiveTaintTracking())
	{
	    if (fe.isPositiveTainted() && se.isPositiveTainted())
	    {
		de.setPositiveTainted();
	    } else
	    {
		de.setNotPositiveTainted();
	    }
	}

	if (logParser.isNegativeTaintTracking())
	{
	    // Either operand being negative makes the result negative.
	    if (!fe.isNegativeTainted() && !se.isNegativeTainted())
	    {
		de.setNotNegativeTainted();
	    } else
	    {
		de.setNegativeTainted();
	    }
	}

	logParser.getTaintTable().getTaintMap().put(de.getAddress(), de);
    }

    /**
     * Merges any number of operands into the destination elements. negativeTaintSummary becomes
     * true as soon as any operand from either list is negatively tainted.
     */
    public void taintOpcodeCompcompCompNotord(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {

	ArrayList<Element> uniqueArgumentList = new ArrayList<Element>();
	boolean negativeTaintSummary = false;
	for (Element e : firstOperandList)
	{
	    Element te;
	    try
	    {
		te = logParser.getElementFromTaintTable(e);
	    } catch (LogErrorUndefined le)
	    {
		// Addresses, by default, are tainted negatively.
		e.setNegativeTainted();
		logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
		te = e;
	    } catch (LogErrorDifferent le)
	    {
		/**
		 * If the element exists in the taint table; however,
		 * differences exist between the value of the parameter and the
		 * element in the table with the corresponding address,
		 * reassign the same taint mark to the parameter.
		 */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(e.getAddress());
		if (tabEle.isPositiveTainted())
		{
		    e.setPositiveTainted();
		} else
		{
		    e.setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
		te = e;
	    }
	    if (te.isNegativeTainted())
	    {
		negativeTaintSummary = true;
	    }
	    // Operands are deduplicated by address, and the first one seen is kept. A later duplicate
	    // still counts toward negativeTaintSummary but is never used for matching.
	    boolean found = false;
	    for (Element uale : uniqueArgumentList)
	    {
		if (uale.getAddress().equals(te.getAddress()))
		{
		    found = true;
		    break;
		}
	    }
	    if (!found)
	    {
		uniqueArgumentList.add(te);
	    }
	}

	// The second list is handled exactly like the first, so both lists add to the same summary and
	// the same unique list.
	for (Element e : secondOperandList)
	{
	    Element te;
	    try
	    {
		te = logParser.getElementFromTaintTable(e);
	    } catch (LogErrorUndefined le)
	    {
		// Addresses, by default, are tainted negatively.
		e.setNegativeTainted();
		logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
		te = e;
	    } catch (LogErrorDifferent le)
	    {
		/**
		 * If the element exists in the taint table; however,
		 * differences exist between the value of the parameter and the
		 * element in the table with the corresponding address,
		 * reassign the same taint mark to the parameter.
		 */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(e.getAddress());
		if (tabEle.isPositiveTainted())
		{
		    e.setPositiveTainted();
		} else
		{
		    e.setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap().put(e.getAddress(), e);
		te = e;
	    }
	    if (te.isNegativeTainted())
	    {
		negativeTaintSummary = true;
	    }
	    boolean found = false;
	    for (Element uale : uniqueArgumentList)
	    {
		if (uale.getAddress().equals(te.getAddress()))
		{
		    found = true;
		    break;
		}
	    }
	    if (!found)
	    {
		uniqueArgumentList.add(te);
	    }
	}

	/**
	 * In this kind of calculation, the tainted or not-tainted mark of every
	 * byte in the destination element is the same as that in the operands.
	 */
	for (Element del : destElementList)
	{
	    boolean taintApplied = false;
	    // A destination element that equals an operand in address, runtime class and string value
	    // inherits that operand's taint information.
	    for (Element uale : uniqueArgumentList)
	    {
		if (uale.getAddress().equals(del.getAddress())
			&& uale.getClass().toString()
				.equals(del.getClass().toString())
			&& uale.getStringValue().equals(del.getStringValue()))
		{
		    taintApplied = true;

		    if (logParser.isPositiveTaintTracking())
		    {
			del.copyPositiveTaintInfo(uale);
		    }

		    if (logParser.isNegativeTaintTracking())
		    {
			del.copyNegativeTaintInfo(uale);
		    }
		}
	    }

	    if (!taintApplied)
	    {
		if (logParser.isPositiveTaintTracking())
		{
		    if (negativeTaintSummary)
		    {
			del.setNotPositiveTainted();
		    } else
		    {
			del.setPositiveTainted();
		    }
		}
		if (logParser.isNegativeTaintTracking())
		{
		    if (negativeTaintSummary)
		    {
			del.setNegativeTainted();
		    } else
		    {
			del.setNotNegativeTainted();
		    }
		}
	    }

	    logParser.getTaintTable().getTaintMap().put(del.getAddress(), del);
	}
    }

    /**
     * Requires a single destination element, then applies the same unordered merge.
     */
    public void taintOpcodeCompcompOneNotord(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	assert (destElementList.size() == 1);
	taintOpcodeCompcompCompNotord(firstOperandList, secondOperandList,
		destElementList);
    }

    /**
     * Exactly one operand list may be non-empty, and there must be a single destination. The merge
     * then proceeds as in the general case.
     */
    public void taintOpcodeCompOneNotord(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	assert (firstOperandList.size() != 0 && secondOperandList.size() == 0)
		|| (firstOperandList.size() == 0 && secondOperandList.size() != 0);
	assert (destElementList.size() == 1);
	taintOpcodeCompcompCompNotord(firstOperandList, secondOperandList,
		destElementList);
    }

    /**
     * The destination's per-character taint is the first operand's per-string taint list followed
     * by the second operand's. For example, "ab" with [true, false] joined with "c" with [true]
     * gives [true, false, true].
     */
    public void taintOpcodeConcat(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	// We suppose that for a concatenation opcode, destElementList has only
	// one element.
	assert (destElementList.size() == 1);

	/** The first operand that needs to be processed. */
	Element fe = null;
	// fe stays null unless the list holds exactly one element. A missing operand contributes an
	// empty list, so the destination takes only the other operand's marks.
	if (firstOperandList.size() == 1)
	{
	    try
	    {
		/**
		 * Based on the address, the corresponding actual string element
		 * is retrieved from the taint table.
		 */
		fe = logParser
			.getElementFromTaintTable(firstOperandList.get(0));
	    } catch (LogErrorUndefined le)
	    {
		// Here an unknown operand is marked negative just as in the other opcodes.
		firstOperandList.get(0).setNegativeTainted();
		logParser.getTaintTable().getTaintMap()
			.put(firstOperandList.get(0).getAddress(),
				firstOperandList.get(0));
		fe = firstOperandList.get(0);
	    } catch (LogErrorDifferent le)
	    {
		/** Reassigns the taint mark of the table element to the operand. */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(firstOperandList.get(0).getAddress());
		if (tabEle.isPositiveTainted())
		{
		    firstOperandList.get(0).setPositiveTainted();
		} else
		{
		    firstOperandList.get(0).setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap()
			.put(firstOperandList.get(0).getAddress(),
				firstOperandList.get(0));
		fe = firstOperandList.get(0);
	    }
	}

	/** The second operand that needs to be processed. */
	Element se = null;
	if (secondOperandList.size() == 1)
	{
	    try
	    {
		/**
		 * Based on the address, the corresponding actual string element
		 * is retrieved from the taint table.
		 */
		se = logParser.getElementFromTaintTable(secondOperandList
			.get(0));
	    } catch (LogErrorUndefined le)
	    {
		secondOperandList.get(0).setNegativeTainted();
		logParser.getTaintTable().getTaintMap()
			.put(secondOperandList.get(0).getAddress(),
				secondOperandList.get(0));
		se = secondOperandList.get(0);
	    } catch (LogErrorDifferent le)
	    {
		/** Reassigns the taint mark of the table element to the operand. */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(secondOperandList.get(0).getAddress());
		if (tabEle.isPositiveTainted())
		{
		    secondOperandList.get(0).setPositiveTainted();
		} else
		{
		    secondOperandList.get(0).setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap()
			.put(secondOperandList.get(0).getAddress(),
				secondOperandList.get(0));
		se = secondOperandList.get(0);
	    }
	}

	/** The element corresponding to the destination operand. */
	Element de = destElementList.get(0);

	/**
	 * The position-preserving rule is applied.
	 */
	assert (de instanceof StringElement);
	// The destination must be a string element. With assertions disabled, any other type fails at
	// this cast.
	StringElement sde = (StringElement) de;
	// Positive and negative lists are built separately, each only when its tracking mode is
	// enabled.
	if (logParser.isPositiveTaintTracking())
	{
	    ArrayList<Boolean> sfePositiveTaintInfo = new ArrayList<Boolean>();
	    if (fe != null)
	    {
		sfePositiveTaintInfo = fe.getStringPositiveTaintInfo();
	    }
	    ArrayList<Boolean> ssePositiveTaintInfo = new ArrayList<Boolean>();
	    if (se != null)
	    {
		ssePositiveTaintInfo = se.getStringPositiveTaintInfo();
	    }
	    ArrayList<Boolean> positiveTaintInfo = new ArrayList<Boolean>();
	    for (Boolean b : sfePositiveTaintInfo)
	    {
		positiveTaintInfo.add(b);
	    }
	    for (Boolean b : ssePositiveTaintInfo)
	    {
		positiveTaintInfo.add(b);
	    }
	    sde.taintPositiveChars(positiveTaintInfo);
	}
	if (logParser.isNegativeTaintTracking())
	{
	    ArrayList<Boolean> sfeNegativeTaintInfo = new ArrayList<Boolean>();
	    if (fe != null)
	    {
		sfeNegativeTaintInfo = fe.getStringNegativeTaintInfo();
	    }
	    ArrayList<Boolean> sseNegativeTaintInfo = new ArrayList<Boolean>();
	    if (se != null)
	    {
		sseNegativeTaintInfo = se.getStringNegativeTaintInfo();
	    }
	    ArrayList<Boolean> negativeTaintInfo = new ArrayList<Boolean>();
	    for (Boolean b : sfeNegativeTaintInfo)
	    {
		negativeTaintInfo.add(b);
	    }
	    for (Boolean b : sseNegativeTaintInfo)
	    {
		negativeTaintInfo.add(b);
	    }
	    sde.taintNegativeChars(negativeTaintInfo);
	}

	// The destination is stored under its own address, replacing any earlier entry.
	logParser.getTaintTable().getTaintMap().put(sde.getAddress(), sde);
    }

    /**
     * Same as taintOpcodeConcat, except that operand taint is read through the per-character
     * accessors.
     */
    public void taintOpcodeConcatChar(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	// We suppose that for a concatenation opcode, destElementList has only
	// one element.
	assert (destElementList.size() == 1);

	/** The first operand that needs to be processed. */
	Element fe = null;
	if (firstOperandList.size() == 1)
	{
	    try
	    {
		/**
		 * Based on the address, the corresponding actual string element
		 * is retrieved from the taint table.
		 */
		fe = logParser
			.getElementFromTaintTable(firstOperandList.get(0));
	    } catch (LogErrorUndefined le)
	    {
		firstOperandList.get(0).setNegativeTainted();
		logParser.getTaintTable().getTaintMap()
			.put(firstOperandList.get(0).getAddress(),
				firstOperandList.get(0));
		fe = firstOperandList.get(0);
	    } catch (LogErrorDifferent le)
	    {
		/** Reassigns the taint mark of the table element to the operand. */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(firstOperandList.get(0).getAddress());
		if (tabEle.isPositiveTainted())
		{
		    firstOperandList.get(0).setPositiveTainted();
		} else
		{
		    firstOperandList.get(0).setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap()
			.put(firstOperandList.get(0).getAddress(),
				firstOperandList.get(0));
		fe = firstOperandList.get(0);
	    }
	}

	/** The second operand that needs to be processed. */
	Element se = null;
	if (secondOperandList.size() == 1)
	{
	    try
	    {
		/**
		 * Based on the address, the corresponding actual string element
		 * is retrieved from the taint table.
		 */
		se = logParser.getElementFromTaintTable(secondOperandList
			.get(0));
	    } catch (LogErrorUndefined le)
	    {
		secondOperandList.get(0).setNegativeTainted();
		logParser.getTaintTable().getTaintMap()
			.put(secondOperandList.get(0).getAddress(),
				secondOperandList.get(0));
		se = secondOperandList.get(0);
	    } catch (LogErrorDifferent le)
	    {
		/** Reassigns the taint mark of the table element to the operand. */
		Element tabEle = logParser.getTaintTable().getTaintMap()
			.get(secondOperandList.get(0).getAddress());
		if (tabEle.isPositiveTainted())
		{
		    secondOperandList.get(0).setPositiveTainted();
		} else
		{
		    secondOperandList.get(0).setNegativeTainted();
		}
		logParser.getTaintTable().getTaintMap()
			.put(secondOperandList.get(0).getAddress(),
				secondOperandList.get(0));
		se = secondOperandList.get(0);
	    }
	}

	/** The element corresponding to the destination operand. */
	Element de = destElementList.get(0);

	/**
	 * The position-preserving rule is applied.
	 */
	assert (de instanceof StringElement);
	StringElement sde = (StringElement) de;
	if (logParser.isPositiveTaintTracking())
	{
	    ArrayList<Boolean> sfePositiveTaintInfo = new ArrayList<Boolean>();
	    if (fe != null)
	    {
		sfePositiveTaintInfo = fe.getCharPositiveTaintInfo();
	    }
	    ArrayList<Boolean> ssePositiveTaintInfo = new ArrayList<Boolean>();
	    if (se != null)
	    {
		ssePositiveTaintInfo = se.getCharPositiveTaintInfo();
	    }
	    ArrayList<Boolean> positiveTaintInfo = new ArrayList<Boolean>();
	    for (Boolean b : sfePositiveTaintInfo)
	    {
		positiveTaintInfo.add(b);
	    }
	    for (Boolean b : ssePositiveTaintInfo)
	    {
		positiveTaintInfo.add(b);
	    }
	    sde.taintPositiveChars(positiveTaintInfo);
	}
	if (logParser.isNegativeTaintTracking())
	{
	    ArrayList<Boolean> sfeNegativeTaintInfo = new ArrayList<Boolean>();
	    if (fe != null)
	    {
		sfeNegativeTaintInfo = fe.getCharNegativeTaintInfo();
	    }
	    ArrayList<Boolean> sseNegativeTaintInfo = new ArrayList<Boolean>();
	    if (se != null)
	    {
		sseNegativeTaintInfo = se.getCharNegativeTaintInfo();
	    }
	    ArrayList<Boolean> negativeTaintInfo = new ArrayList<Boolean>();
	    for (Boolean b : sfeNegativeTaintInfo)
	    {
		negativeTaintInfo.add(b);
	    }
	    for (Boolean b : sseNegativeTaintInfo)
	    {
		negativeTaintInfo.add(b);
	    }
	    sde.taintNegativeChars(negativeTaintInfo);
	}

	logParser.getTaintTable().getTaintMap().put(sde.getAddress(), sde);
    }

    /**
     * This opcode propagates no taint. The table is left unchanged.
     */
    public void taintOpcodeNothing(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {

    }

    /**
     * Each character of the single output operand is recorded with its taint and address. When
     * docx output is enabled, it is also written as its own run coloured by taint.
     */
    @SuppressWarnings("deprecation")
    public void taintOpcodeOutput(
	    ArrayList<Element> firstOperandList,
	    ArrayList<Element> secondOperandList,
	    ArrayList<Element> destElementList)
    {
	// Output takes exactly one operand, in the first list.
	assert (secondOperandList.size() == 0);
	assert (firstOperandList.size() == 1);

	Element te = null;

	try
	{
	    /**
	     * The taint information is retrieved from the to-be-output string.
	     */
	    te = logParser.getElementFromTaintTable(firstOperandList.get(0));
	} catch (LogErrorUndefined le)
	{
	    firstOperandList.get(0).setNegativeTainted();
	    logParser.getTaintTable().getTaintMap()
		    .put(firstOperandList.get(0).getAddress(),
			    firstOperandList.get(0));
	    te = firstOperandList.get(0);
	} catch (LogErrorDifferent le)
	{
	    /**
	     * Reassigns the taint mark of the table element to the operand.
	     */
	    Element tabEle = logParser.getTaintTable().getTaintMap()
		    .get(firstOperandList.get(0).getAddress());
	    // The reassignment also updates the table, so later output of the same address sees this
	    // mark.
	    if (tabEle.isPositiveTainted())
	    {
		firstOperandList.get(0).setPositiveTainted();
	    } else
	    {
		firstOperandList.get(0).setNegativeTainted();
	    }
	    logParser.getTaintTable().getTaintMap()
		    .put(firstOperandList.get(0).getAddress(),
			    firstOperandList.get(0));
	    te = firstOperandList.get(0);
	}

	// te is never null here, because every catch branch assigns the operand itself.
	String value = te.getStringValue();
	ArrayList<Boolean> positiveTaintInfo = te.getStringPositiveTaintInfo();
	ArrayList<Boolean> negativeTaintInfo = te.getStringNegativeTaintInfo();
	// The per-character lists are indexed by character position below, so both must be exactly as
	// long as the string value.
	assert (value.length() == positiveTaintInfo.size());
	assert (value.length() == negativeTaintInfo.size());

	for (int i = 0; i < value.length(); i++)
	{
	    // Positive taint takes priority, so a character marked both positive and negative is
	    // emitted as positive. Only positive characters write '1'. Negative and unmarked
	    // characters both write '0' and differ only in the docx colour (red or blue).
	    if (positiveTaintInfo.get(i))
	    {
		if (logParser.isCreateDocx())
		{
		    // "000000" is black, used for positive characters.
		    XWPFRun run = logParser.getParagraph().createRun();
		    run.setColor("000000");
		    run.setText(value.charAt(i) + "");
		}
		logParser.getOutputStringValue().append(value.charAt(i));
		logParser.getOutputTaintValue().append('1');
		// Each character adds one address entry, so the string, taint and address outputs grow in
		// step. For example, a 3-character value appends 3 characters, 3 taint digits and the same
		// address 3 times.
		logParser.getOutputAddressValue().add(te.getAddress());
	    } else if (negativeTaintInfo.get(i))
	    {
		if (logParser.isCreateDocx())
		{
		    XWPFRun run = logParser.getParagraph().createRun();
		    // "FF0000" is red, used for negative characters.
		    run.setColor("FF0000");
		    run.setText(value.charAt(i) + "");
		}
		logParser.getOutputStringValue().append(value.charAt(i));
		logParser.getOutputTaintValue().append('0');
		logParser.getOutputAddressValue().add(te.getAddress());
	    } else
	    {
		if (logParser.isCreateDocx())
		{
		    XWPFRun run = logParser.getParagraph().createRun();
		    // "0000FF" is blue, used for characters carrying neither mark.
		    run.setColor("0000FF");
		    run.setText(value.charAt(i) + "");
		}
		logParser.getOutputStringValue().append(value.charAt(i));
		logParser.getOutputTaintValue().append('0');
		logParser.getOutputAddressValue().add(te.getAddress());
	    }
	}
    }
}
