/*
 * Keeps an id-to-string map of config items that can be loaded from and saved to a file. saveFile
 * concatenates each item's toString text and XORs every byte with a fixed constant. loadFile
 * reverses the XOR and reads one line per item: an integer id, a comma, then a Base64 field that
 * is decoded into the item's data. loadFile clears the map before reading, so a failed read can
 * leave it empty or partly filled.
 */
package rc.letshow.api.model.config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rc.letshow.common.base64.Base64;
import rc.letshow.common.utils.Utils;
import rc.letshow.util.ExceptionLogUtil;

public class LocalConfigData {
	HashMap<Integer, ConfigItemData> mLocalConfigList = new HashMap<Integer, ConfigItemData>();
	
	public boolean loadFile(String strFileName)
	{
		if (Utils.isEmptyStr(strFileName))
		{
			return false;
		}
		
		File file = new File(strFileName);
		if (!file.exists())
		{
			return false;
		}
		
		int nFileLen = (int)file.length();
		if (nFileLen <= 0)
		{
			return false;
		}
		
		// The map is cleared only after the path and length checks pass, so a missing or empty
		// file leaves the current items in place.
		reset();
		try {
			byte[] bytData = new byte[nFileLen];
			FileInputStream in = new FileInputStream(file);
			in.read(bytData);
			in.close();
			
			decrypt(bytData);
			
			ByteArrayInputStream is = new ByteArrayInputStream(bytData);
			InputStreamReader reader = new InputStreamReader(is);
			BufferedReader bufReader = new BufferedReader(reader);
			String strLine = null;

			while((strLine=bufReader.readLine())!=null){
				// A line with no comma or a non-numeric id throws an unchecked exception out of
				// loadFile, because only file and IO exceptions are caught.
				String[] text = strLine.split(",");
				ConfigItemData itemData = new ConfigItemData();
				itemData.id = Integer.parseInt(text[0]);
				itemData.data = Base64.decode(text[1]);
				
				// A later line with the same id replaces the earlier item.
				mLocalConfigList.put(itemData.id, itemData);
			}
			bufReader.close();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
            ExceptionLogUtil.logException(e);
		} catch (IOException e) {
			e.printStackTrace();
            ExceptionLogUtil.logException(e);
		}
		return false;
	}
	
	/**
	 * Returns an empty string for an unknown id, so callers cannot tell a missing item from one
	 * whose data is empty.
	 */
	public String getDataById(int id)
	{
		if (mLocalConfigList.containsKey(id))
		{
			return mLocalConfigList.get(id).data;
		}
		return "";
	}
	
	public void addData(int id, String data)
	{
		mLocalConfigList.put(id, new ConfigItemData(id, data));
	}
	
	public boolean saveFile(String strFileName)
	{
		if (Utils.isEmptyStr(strFileName))
		{
			return false;
		}
		
		int nCount = mLocalConfigList.size();
		// An empty map writes nothing and returns false, so any existing file is left untouched.
		if (nCount <= 0)
		{
			return false;
		}
		
		// Takes the directory part before the last slash; a name with no slash makes lastIndexOf
		// return -1 and substring throw.
		String strPath = strFileName.substring(0, strFileName.lastIndexOf("/"));  
		File dir=new File(strPath);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		String strText = "";
		Iterator<Map.Entry<Integer, ConfigItemData>> iter = mLocalConfigList.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, ConfigItemData> entry = iter.next();
			ConfigItemData itemData = entry.getValue();
			if (itemData != null)
			{
				strText += itemData.toString();
			}
		}
		
		byte[] bytData = strText.getBytes();
		encrypt(bytData);
		
		try
        {   
			FileOutputStream os = new FileOutputStream(strFileName);
			os.write(bytData);
			os.close(); 
			return true;
        } catch (Exception e) {   
            e.printStackTrace();
            ExceptionLogUtil.logException(e);
        }   
		return false;
	}
	
	public void reset()
	{
		mLocalConfigList.clear();
	}
	
	/**
	 * XOR with the same constant undoes itself, so decrypt simply calls this; both change the
	 * array in place.
	 */
	private void encrypt(byte[] bytData)
	{
		for (int i = 0; i < bytData.length; i++)
		{
			bytData[i] ^=0x88;
		}
	}
	
	private void decrypt(byte[] bytData)
	{
		//和加密的处理一样
		encrypt(bytData);
	}
	
}
