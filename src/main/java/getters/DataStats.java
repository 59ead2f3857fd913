/*
 * Reads per-UID traffic counters from the /proc/uid_stat directory: received bytes from tcp_rcv,
 * sent bytes from tcp_snd, or the sum of both. Each static method first lists the directory and
 * returns 0 if it cannot be listed or has no entry named after the UID. It then reads only the
 * first line of the counter file and parses it as a long. A failed open or read is silently
 * swallowed, so the text keeps its "0" default and the method returns 0.
 */
package getters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public class DataStats {
	
	public static Long getUidRxBytes(int uid) {
        File uidFileDir = new File("/proc/uid_stat/");    
		String [] children = uidFileDir.list();
        
		Long result;

		// list() gives null when the directory can't be read. The name match is exact on the
		// decimal string, so uid 10045 matches only an entry named "10045".
		if(children == null || !Arrays.asList(children).contains(String.valueOf(uid))) {
           	return 0L;	
        }

		String textReceived = "0";
		BufferedReader brReceived = null;

		uidFileDir = new File("/proc/uid_stat/" + String.valueOf(uid));

		File uidActualFileReceived = new File(uidFileDir, "tcp_rcv");
		
		try {
			brReceived = new BufferedReader(new FileReader(uidActualFileReceived));
			String receivedLine;
			if ((receivedLine = brReceived.readLine()) != null) {
				textReceived = receivedLine;
			}	

		} catch (IOException e) {
		} finally {
			if (brReceived != null) {
				try {
					brReceived.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// If the file could not be opened or was empty, readLine never set textReceived, so "0" is
		// parsed and the result is 0.
		result = Long.valueOf(textReceived).longValue();
		
		return result;

	}

	public static Long getUidTxBytes(int uid) {
        File uidFileDir = new File("/proc/uid_stat/");    
		String [] children = uidFileDir.list();
        
		Long result;

		// Same guard as getUidRxBytes: an unreadable directory or a missing UID entry gives 0
		// before any file is opened.
		if(children == null || !Arrays.asList(children).contains(String.valueOf(uid))) {
           	return 0L;	
        }

		String textSent = "0";
		BufferedReader brSent = null;

		uidFileDir = new File("/proc/uid_stat/" + String.valueOf(uid));

		File uidActualFileSent = new File(uidFileDir, "tcp_snd");

		try {
			brSent = new BufferedReader(new FileReader(uidActualFileSent));
			
			String sentLine;
			if ((sentLine = brSent.readLine()) != null) {
				textSent = sentLine;
			}

		} catch (IOException e) {
		} finally {
			if (brSent != null) {
				try {
					brSent.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		result = Long.valueOf(textSent).longValue();
		
		return result;

	}

	/**
	 * Takes the UID as a long, but matches it the same way, through its decimal string.
	 */
	public static Long getUIDTotalBytes(long localUid) {

        File uidFileDir = new File("/proc/uid_stat/");    
		String [] children = uidFileDir.list();
        
		Long result;

		if(children == null || !Arrays.asList(children).contains(String.valueOf(localUid))) {
           	return 0L;	
        }

		String textReceived = "0";
		String textSent = "0";
		BufferedReader brReceived = null,brSent = null;

		uidFileDir = new File("/proc/uid_stat/" + String.valueOf(localUid));

		File uidActualFileReceived = new File(uidFileDir, "tcp_rcv");
		File uidActualFileSent = new File(uidFileDir, "tcp_snd");
		
		try {
			brReceived = new BufferedReader(new FileReader(uidActualFileReceived));
			// Both readers are opened in one try. If tcp_rcv opens but tcp_snd fails, neither line
			// is read, so the sum is 0 rather than the received count alone.
			brSent = new BufferedReader(new FileReader(uidActualFileSent));

			String receivedLine;
			if ((receivedLine = brReceived.readLine()) != null) {
				textReceived = receivedLine;
			}	
			
			String sentLine;
			if ((sentLine = brSent.readLine()) != null) {
				textSent = sentLine;
			}	
			
			
		} catch (IOException e) {
		} finally {
			try {
				if (brReceived != null) {
					brReceived.close();
				}
				if (brSent != null) {
					brSent.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Example: a tcp_rcv line of "1500" and a tcp_snd line of "300" give 1800.
		result = Long.valueOf(textReceived)+Long.valueOf(textSent);
		
		return result;
	}

}
