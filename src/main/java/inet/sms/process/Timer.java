/*
 * Runs a polling thread that starts scheduled jobs and daily tasks. loadSchedule reads "hh:mm =
 * class" lines from ./conf/timer.conf into waitingServices, with each class created through
 * reflection as a TimerProcessor. Every 30 seconds run takes a fresh clock reading and starts the
 * statistics jobs or the evening sender at most once a day. It also removes and starts the
 * processor whose key matches the current hour and minute. On a day change run resets the daily
 * flags and reloads the schedule, so each entry runs at most once per day. The static getters read
 * the latest clock snapshot taken by run.
 */
package inet.sms.process;

import inet.app.thongke.SMSThongkeDaily;
import inet.app.thongke.SMSThongkeTelco;
import inet.util.DateTime;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Timer extends Thread {
	/**
	 * Keys are "hour:minute" without leading zeros; values are processor instances that have not
	 * yet been started.
	 */
	public static Map waitingServices = new Hashtable();
	private static DateTime clock = DateTime.getInstance();
	/**
	 * Set once the statistics jobs run, and cleared on the next day change.
	 */
	private boolean dailyStatsDone = false;
	private boolean eveningStarted = false;
	private int currentDay = 0;
	private TimerProcessor currentProcessor = null;
	
	public Timer() {
		super();
		
		try {
			// If the file cannot be read, the error is printed and the schedule stays as it was
			// until the next day's reload.
			loadSchedule();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static int getDay(){
		return clock.getDay();
	}
	
	public static int getDayOfWeek(){
		return clock.getCalendar().get(Calendar.DAY_OF_WEEK);
	}
	
	public static int getHour(){
		return clock.getHour();
	}
	
	public static int getMinute(){
		return clock.getMinute();
	}
	
	public static int getMonth(){
		return clock.getMonth();
	}
	
	public static int getSecond(){
		return clock.getSecond();
	}
	
	public static int getYear(){
		return clock.getYear();
	}
	
	/**
	 * Reloads the waiting services from the timer configuration file.
	 * @throws java.io.IOException
	 */
	private static void loadSchedule() throws IOException {
		BufferedReader in;

		in = new BufferedReader(
						new FileReader("./conf/timer.conf"));
		/* ./conf/timer.conf
		
		hh:mm = class name
		*/
		
		waitingServices.clear();
		
		String line, time, className;
		int sepIdx, clockIdx;
		Class timerClass;
		TimerProcessor processor;

		// Blank lines and lines starting with # are skipped. A line whose "=" or ":" is missing or
		// at index 0, or whose hour or minute is longer than two characters, is reported and
		// ignored.
		line = in.readLine();
		while (line != null) {
			try {
				line = line.trim();
				
				// String1 = time
				// String2 = className
				if(!"".equals(line) && !line.startsWith("#")) {
					sepIdx = line.indexOf("=");
					// Separetor isn't found
					if (sepIdx <= 0) {
						System.out.println("   Seperator '=' is NOT found: " + line);
					} else {
						time = line.substring(0, sepIdx).trim();
						className = line.substring(sepIdx + 1).trim();

						if ((time != null) && (!time.equals("")) && (className != null)
								&& (!className.equals(""))) {
							clockIdx = time.indexOf(":");
							if (clockIdx <= 0) {
								System.out.println("   Invalid time format (hh:mm)  " + time);
							} else {
								String hour = time.substring(0, clockIdx).trim();
								String min = time.substring(clockIdx + 1).trim();
								
								if(hour.length()>2 || min.length()>2) {
									System.out.println("   Invalid time format, hour= " + hour + ":min=" + min);
								} else {
									try {
										timerClass = Class.forName(className);
										// The class needs a public no-argument constructor and
										// must extend TimerProcessor; otherwise the exception is
										// caught below and only that line is lost.
										processor = (TimerProcessor) timerClass.newInstance();
										// Parsing through int drops leading zeros, so "08:05" is
										// stored as "8:5", which matches the key that run builds.
										// A later line with the same time replaces the earlier
										// one.
										waitingServices.put((Integer.parseInt(hour) + ":" + Integer
												.parseInt(min)), processor);
									} catch (ClassNotFoundException e) {
										System.out.println("   Class not found " + className);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The next line is read in finally, so a bad line does not stop the rest of the
				// file from loading.
				line = in.readLine();
			}
		}
		in.close();
	}
	
	public static void print() {
		System.out.println("Timers wait to run\n");
		Object processor;
		String time;
		for(Iterator i = waitingServices.keySet().iterator(); i.hasNext(); ) {
			time = (String) i.next();
			processor= waitingServices.get(time);
			
			System.out.println(time + "=" + processor.getClass().getName());
		}
	}
	
	public final void run(){
		// loop until service stop
		while(Server.isRunning()){
			try{
				clock  = DateTime.getInstance();
				if(currentDay ==0){
					currentDay = clock.getDay();
				}
				System.out.println(">Timer: "+clock.toString()+" ["+waitingServices.size()+"]");
				// The statistics run once inside minutes 1 to 9 of hour 1. At a 30-second poll
				// this window is seen many times, and the flag stops repeats.
				if(clock.getHour()==1 && clock.getMinute()>0 && clock.getMinute()<10 && ServiceConfig.statsEnabled && !dailyStatsDone){
					SMSThongkeDaily.doThongke();
					SMSThongkeTelco.doThongke();
					dailyStatsDone = true;
				}
				else if(clock.getHour()>=16 && clock.getHour()<=19 && !eveningStarted){
					new XSDKnCHOSender().start();
					eveningStarted = true;
				}
				
				// Removing the entry means the same Thread instance is started only once; a new
				// instance comes with the next reload.
				currentProcessor = (TimerProcessor) waitingServices.remove(clock.getHour()+":"+clock.getMinute());
				
				if(currentProcessor != null){
					System.out.println("   "+clock.getHour()+":"+clock.getMinute()+" --> start "+currentProcessor.getClass().getName());
					currentProcessor.start();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				// wait 30 seconds
				try {Thread.sleep(30 * 1000);} 
				catch (Exception e) {}
				
				// Compares against the clock read before the sleep. The new day is seen on the
				// first pass after midnight, which clears the flags and reloads the schedule.
				if(currentDay!=clock.getDay()){
					currentDay = clock.getDay();
					dailyStatsDone = false;
					eveningStarted = false;
					try {
						loadSchedule();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
