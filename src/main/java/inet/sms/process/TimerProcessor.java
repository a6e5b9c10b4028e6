package inet.sms.process;

import inet.util.Queue;

/**
 * TimerProcessor is super class of all Timer-Processor components
 * 
 */
public abstract class TimerProcessor extends Thread {
	private Queue responseQueue = null;
	
	abstract public void doJob();

    /**
     * @return responseQueue
     */
    public Queue getResponseQueue() {
        return responseQueue;
    }

    public void run() {
    	doJob();
    }
    
    /**
     * @param queue
     */
    public void setResponseQueue(Queue queue) {
        responseQueue = queue;
    }

}
