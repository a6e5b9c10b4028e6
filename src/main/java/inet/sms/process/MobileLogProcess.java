package inet.sms.process;

import inet.db.extra.MobileLogDAO;
import inet.db.message.Message;
import inet.db.message.MessageDAO;

import java.util.Collection;

public class MobileLogProcess
{
	private static MobileLogDAO mobileLogDao = new MobileLogDAO();

	private static MessageDAO messageDao = new MessageDAO(); 
	
	private static String getHelp(String serviceCode)
	{
		Collection rs = messageDao.findByCode("HELP", serviceCode);
		if ((rs != null) && (rs.size() != 0))
		{
			Message message = (Message)rs.iterator().next();
			return message.getInfo1();
		}
		return null;
	}
	
	/**
	 * True when the code string appears anywhere in the stored comma-joined list. Because this is
	 * a substring test, "DA" also matches inside a longer entry.
	 */
	public static boolean isExistedCode(String number, String code)
	{
	    String serviceCode = mobileLogDao.getServiceCode(number);
	    if ((serviceCode != null) && (serviceCode.indexOf(code) >= 0))
	    {
	        return true;
	    }
	    return false;	    
	}
	
	/**
	 * Returns true if the code was already logged. Otherwise it appends ",code" or inserts a new
	 * row, then returns false.
	 */
	public static boolean lookupExisted(String number, String code)
	{
	    String serviceCode = mobileLogDao.getServiceCode(number);
	    if (serviceCode != null)
	    {
	        if (serviceCode.indexOf(code) < 0)
	        {
	            mobileLogDao.updateServiceCode(number, serviceCode + "," + code);
	            return false;
	        }
	        else
	            return true;
	    }
	    mobileLogDao.insertRow(number, code);
	    return false;	    
	}
	
	/**
	 * The help text is returned only the first time a code is logged for the number. Later calls
	 * return null, and a missing HELP message also gives null.
	 */
	public static String lookupHelp(String number, String code)
	{
	    String serviceCode = mobileLogDao.getServiceCode(number);
	    if (serviceCode != null)
	    {
	        if (serviceCode.indexOf(code) < 0)
	        {
		        String help = getHelp(code);
	            mobileLogDao.updateServiceCode(number, serviceCode + "," + code);
	            return help;
	        }
	        else
	            return null;
	    }

		String help = getHelp(code);
		mobileLogDao.insertRow(number, code);
		return help;
	}
	
	public static void updateLog(String number, String code)
	{
	    String serviceCode = mobileLogDao.getServiceCode(number);
	    if (serviceCode != null)
	    {
	        if (serviceCode.indexOf(code) < 0)
	        {
	            mobileLogDao.updateServiceCode(number, serviceCode + "," + code);
	            return;
	        }
	        return;
	    }
	    mobileLogDao.insertRow(number, code);
	}
}
