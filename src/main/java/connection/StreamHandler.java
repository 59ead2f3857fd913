package connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reader state lives in fields, so one instance must not convert two streams at once.
 */
public class StreamHandler {

	BufferedReader mReader;
	StringBuilder mStringBuilder;
	String mLine;
	
	
	public String convertStreamToString(InputStream is) {
		
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method.
		 * We iterate until the BufferedReader return null
		 * which means there's no more data to read.
		 */
		
		mReader = new BufferedReader(new InputStreamReader(is));
		mStringBuilder = new StringBuilder();
		mLine = null;
		
		try {
			// readLine drops line endings and each line gets "\n", so "a\r\nb" becomes "a\nb\n".
			while ((mLine = mReader.readLine()) != null) {
				mStringBuilder.append(mLine + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			
		} finally {
			
			try {
				// The input stream is closed here even after a read error.
				is.close();
				
			} catch (IOException e) {
				e.printStackTrace();
				
			} 
		}
		
		return mStringBuilder.toString();
	}
}
