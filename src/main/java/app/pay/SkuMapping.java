package app.pay;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Two-way map between store keys and their lower-cased mapped values, built from a flat JSON
 * object.
 */
public class SkuMapping
{
	protected Map<String, String> keyByLowerCase;
	protected Map<String, String> lowerCaseByKey;


	public SkuMapping(String mappingJson)
			throws JSONException
	{
		lowerCaseByKey = new HashMap<String, String>();
		keyByLowerCase = new HashMap<String, String>();
		JSONObject jo = new JSONObject(mappingJson);

		for (Iterator<String> i = jo.keys(); i.hasNext(); )
		{
			String key = i.next();
			String lowerCaseKey = jo.getString(key).toLowerCase();
			lowerCaseByKey.put(key, lowerCaseKey);
			// If two keys map to the same lower-cased value, the later key wins in keyByLowerCase.
			keyByLowerCase.put(lowerCaseKey, key);
		}
	}


	public String toOriginalKey(String key)
	{
		String res = keyByLowerCase.get(key);

		return ((res == null) ? key : res);
	}


	public String toLowerCaseKey(String key)
	{
		String res = lowerCaseByKey.get(key);

		// Unmapped keys are still lower-cased, so the result is always lower case; a null key
		// throws.
		return ((res == null) ? key.toLowerCase() : res);
	}
}
