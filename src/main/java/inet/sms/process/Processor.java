package inet.sms.process;

import inet.util.Queue;

import java.util.Collection;
import java.util.Vector;

/**
 * Base thread for request processors: holds the keyword list and the request and response queues
 * that subclasses read from and write to.
 */
public abstract class Processor extends Thread {
	private Vector codes = null;
	private Queue requestQueue = null;
	private Queue responseQueue = null;
	
	public Processor()
	{
		codes = new Vector();
	}
	
	/**
	 * Add new keywords to the code list
	 * @param c Collection of code String 
	 */
	public void addCodes(Collection c)
	{
		codes.addAll(c);
	}
	
	/**
	 * Get all keywords
	 * @return Vector collection of code
	 */
	public Vector getCodes(Collection c)
	{
		// The argument is not used; the method returns the processor's own list.
		return codes;
	}
	
	/**
	 * Get Queue request queue
	 * @return Queue request queue
	 */
	public Queue getRequestQueue()
	{
		return requestQueue;
	}
	
	/**
	 * Get Queue response queue
	 * @return Queue response queue
	 */
	public Queue getResponseQueue()
	{
		return responseQueue;
	}
	
	/**
	 * Set Queue request queue
	 * @param rq request Queue
	 */
	public void setRequestQueue(Queue rq)
	{
		this.requestQueue = rq;
	}
	
	/**
	 * Set Queue response queue
	 * @param rp response Queue
	 */
	public void setResponseQueue(Queue rp)
	{
		this.responseQueue = rp;
	}
}
