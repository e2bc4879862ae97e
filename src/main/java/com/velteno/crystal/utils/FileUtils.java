package com.velteno.crystal.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Static helpers for file names, whole-file reads and writes, and loading JSON from disk.
 */
public class FileUtils 
{	
	public static int NO_MATCH = -1;
	
	/**
	 * A null file gives "". Otherwise only the last path component is examined, so dots in
	 * directory names are ignored.
	 */
	public static String fileExtension(File file)
	{
		String strRet = "";
		if (file != null)
		{
			strRet = fileExtension(file.getAbsoluteFile().getName());
		}
		return strRet;
	}

	/**
	 * Returns the text after the last dot, so "archive.tar.gz" gives "gz". A name with no dot
	 * comes back whole ("README" gives "README"). Null or empty input gives "".
	 */
	public static String fileExtension(String filename)
	{
		String strRet = "";
		if (filename != null)
		{
			String[] components = filename.split("\\.");
			if (components.length > 0)
			{
				strRet = components[components.length - 1];
			}
		}
		return strRet;
	}
	
	/**
	 * Returns all all of the files matching the given set of extensions within the given directory.
	 * 
	 * @param directory The directory to scan.
	 * @param extensions An array of all of the required file extensions. 
	 * @return Returns a list of matching files.
	 */
	public static List<File> filesWithExtensions(File directory, String[] extensions)
	{
		File[] files = directory.listFiles();
		List<File> outputList = new ArrayList<File>();
		
		for (int n = 0; n < files.length; ++n)
		{
			File file = files[n];

			// Each directory entry is kept if its extension matches any entry in the array.
			boolean bAcceptFile = (hasExtension(file, extensions) != FileUtils.NO_MATCH);
			
			if (bAcceptFile)
			{
				outputList.add(file);
			}
		}
		return outputList;
	}
	
	/**
	 * Returns the index of the extension in the array that matches, or FileUtils.NO_MATCH is non of the 
	 * extensions match. You must check for the FileUtils.NO_MATCH return value.
	 */
	public static int hasExtension(File file, String[] extensions)
	{
		int nRet = FileUtils.NO_MATCH;
		
		for(int n = 0; n < extensions.length; ++n)
		{
			String strExt = extensions[n];
			
			boolean bMatch = (FileUtils.fileExtension(file).compareTo(strExt) == 0);
			
			if (bMatch)
			{
				nRet = n;
				break;
			}
		}
		return nRet;
	}
	
	/**
	 * Returns the index of the extension in the array that matches, or FileUtils.NO_MATCH is non of the 
	 * extensions match. You must check for the the FileUtils.NO_MATCH return value.
	 */
	public static int hasExtension(String filename, String[] extensions)
	{
		int nRet = FileUtils.NO_MATCH;
		
		for(int n = 0; n < extensions.length; ++n)
		{
			String strExt = extensions[n];
			
			boolean bMatch = (FileUtils.fileExtension(filename).compareTo(strExt) == 0);
			
			if (bMatch)
			{
				nRet = n;
				break;
			}
		}
		return nRet;
	}
	
    /**
     * Any existing file is deleted and recreated, so the old content is replaced rather than
     * appended to.
     */
    public static void overWriteFile(String filePath, String fileContents) throws IOException 
    {
        File file = new File(filePath);
        if (file.exists())
        {
        	file.delete();
        }
        file.createNewFile();
        
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(fileContents);
            writer.flush();
        } finally {
            writer.close();
        }
    }
    
    /**
     * Sizes the buffer from the file length and reads it in a single call. Returns null if
     * anything throws.
     */
    public static String readEntireFileIntoString(String filepath)
    {
    	byte[] buffer = new byte[(int)new File(filepath).length()];
    	BufferedInputStream f = null;
    	
    	try 
    	{
    		f = new BufferedInputStream( new FileInputStream( filepath ) );
    		f.read(buffer);
    		return new String(buffer);
    	}
    	catch (Exception e)
    	{
    	}
    	finally {
    		StreamUtils.closeInPutStreamIgnoringErrors(f);
    	}
    	return null;
    }
    
    public static String readFromFile(String filePath) throws IOException
    {
    	return readFromFile(filePath, 256);
    }
    
    /**
     * At most bufferSize characters are read, in one read call. Null is returned when the file is
     * missing or nothing was read.
     */
    public static String readFromFile(String filePath, int bufferSize) throws IOException
    {
    	String strRet = null;
        File file = new File(filePath);
        
        if (file.exists())
        {
			FileReader reader = new FileReader(file);
			char[] buffer = new char[bufferSize];
			int nRead = reader.read(buffer);
			reader.close();
			if (nRead > 0)
			{
				strRet = new String(buffer, 0, nRead);
			}
        }
        return strRet;
    }
    
	/**
	 * Returns a json object with the contents of the json file.
	 */
	public static JSONObject readJsonFromFile(String filePath) 
	{
		if (DLog.isInfoLoggingEnabled()) {
			DLog.info("FileUtils", "FileUtils::readJsonFromFile - Attempting to read JSON from: \"" + filePath + "\"");
		}
		
		JSONObject jObject = new JSONObject();
    
	    try {
	        File file = new File(filePath);
	        
	        if (file.exists())
	        {
		        StringBuilder fileContents = new StringBuilder();
		        BufferedReader reader = new BufferedReader(new FileReader(file));
		        String strReadBuffer = reader.readLine();
		    
			    while (strReadBuffer != null) {
			    	// readLine strips line terminators and the lines are joined with no separator,
			    	// so line breaks inside JSON string values are lost.
			    	fileContents.append(strReadBuffer);
			        strReadBuffer = reader.readLine();
			    }
			    reader.close();
			    jObject =  JSONUtils.ParseJson(new String(fileContents));
	        }
	    }
	    catch(IOException e) {
	    	if (DLog.isInfoLoggingEnabled()) {
	    		DLog.info("FileUtils", "FileUtils::readJsonFromFile - error reading file: \"" + filePath + "\"");
	    	}
	        e.printStackTrace();
	    }	    
	    return jObject;
	}
}
