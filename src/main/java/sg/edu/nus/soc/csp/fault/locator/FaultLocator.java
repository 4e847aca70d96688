package sg.edu.nus.soc.csp.fault.locator;

import java.util.ArrayList;
import java.util.Iterator;

import sg.edu.nus.soc.csp.html.transformer.HtmlTransformer;
import sg.edu.nus.soc.csp.html.util.Utils;
import sg.edu.nus.soc.csp.log.parser.LogOpcode;
import sg.edu.nus.soc.csp.main.Main;

public class FaultLocator {
	private ArrayList<LogOpcode> outputList;
	private ArrayList<String> locationList;
	private long numReported = 0;
	private long numMissed = 0;
	
	public FaultLocator(ArrayList<LogOpcode> outputList){
		// The list is kept by reference, not copied.
		this.outputList = outputList;
		this.locationList = new ArrayList<String>();
	}
	
	/**
	 * Record the statistical data. 
	 */
	public void logStats(){
		Utils.toFileAppend(Main.statsLog, "FaultReported:"+this.numReported);
		Utils.toFileAppend(Main.statsLog, "FaultMissed:"+this.numMissed);
	}
	
	/**
	 * Find the fault with the most common address.
	 * @param prefix
	 * @param htmlValue
	 * @param addresses
	 */
	public void findFault(String prefix, String htmlValue, ArrayList<String> addresses){
		//Search for the most frequent address
		String address = HtmlTransformer.constantAddress;
		int addressCount = 0;
		for(String a: addresses){
			if(a.equals(HtmlTransformer.constantAddress))
				continue;
			int count = 0;
			for(String other: addresses)
				if(a.equals(other))
					count++;
			// The strict comparison keeps the first address to reach the top count on ties. For
			// example, [A,B,A] with "xyz" picks A and builds "xz".
			if(count > addressCount){
				address = a;
				addressCount = count;
			}
		}
		//Repackage the value based on the most frequent address
		StringBuilder value = new StringBuilder();
		// Each character of htmlValue must have exactly one address at the same index.
		assert(addresses.size() == htmlValue.length());
		for(int i=0; i<addresses.size(); i++){
			if(addresses.get(i).equals(address))
				value.append(htmlValue.charAt(i));
		}
		
		//Find the original location of the output value
		try {
			String result = findOutputLocation(address, value.toString());
			locationList.add(prefix+":"+result);
			numReported++;
		} catch (FaultLocatorError fle) {
			numMissed++;
		}
	}
	
	/**
	 * Find the original location of the input phrases in the HTML.
	 * @param prefix
	 * @param htmlValue
	 * @param addresses
	 */
	public void findFaults(String prefix, String htmlValue, ArrayList<String> addresses){
		ArrayList<String> uniqueAddresses = new ArrayList<String> ();
		for(String a: addresses){
			if(!a.equals(HtmlTransformer.constantAddress)){
				if(!uniqueAddresses.contains(a))
					uniqueAddresses.add(a);
			}
		}		
		for(String ua: uniqueAddresses){
			StringBuilder value = new StringBuilder();
			assert(addresses.size() == htmlValue.length());
			for(int i=0; i<addresses.size(); i++){
				if(addresses.get(i).equals(ua))
					value.append(htmlValue.charAt(i));
			}
			
			//Find the original location of the output value
			try {
				String result = findOutputLocation(ua, value.toString());
				locationList.add(prefix+":"+result);
			} catch (FaultLocatorError fle) {
				System.out.println("Location not found.");
			}
		}
	}
	
	/**
	 * Retrieve the line number of the opcode that initialized the value based on the address and partial value.
	 * @param address
	 * @param value
	 * @return
	 * @throws FaultLocatorError 
	 */
	private String findOutputLocation(String address, String value) throws FaultLocatorError{
		Iterator<LogOpcode> iterator = this.outputList.iterator();
		while(iterator.hasNext()){
			// The first opcode in log order with this address whose value contains the partial
			// value wins.
			LogOpcode lo = iterator.next();
			if(lo.getSrcAddress().equals(address)){
				if(contains(lo.getSrcValue(), value)){
					return lo.getOpcodeLine();
				}
			}
		}
		throw new FaultLocatorError();
	}		
	
	/**
	 * Check if the value has been mutated, such as through a sanitization function. 
	 * @param container
	 * @param content
	 * @return
	 */
	private boolean contains(String container, String content){
		// Tests whether content is a subsequence of container: each content character must appear
		// in order, and other container characters may be skipped. For example, container "a<b>c"
		// holds content "abc", but "ca" does not hold "ac". Empty content always matches.
		boolean result = true;
		int containerIndex = 0;
		for(int i=0; i<content.length(); i++){
			// The container ran out before every content character was matched.
			if(containerIndex == container.length()){
				result=false;
				break;
			}			
			char current = content.charAt(i);
			if(current == container.charAt(containerIndex))
				containerIndex++;
			else{
				//Check from the next character
				i--;
				containerIndex++;
			}
		}		
		return result;
	}
	
	/**
	 * Record fault locations.
	 */
	public void create(){
		// requestPath must contain a '.', or substring throws. For example, "req.txt" is written
		// to "req.report".
		Utils.toFile(Main.requestPath.substring(0, Main.requestPath.lastIndexOf('.'))+".report", this.locationList);
	}
}
